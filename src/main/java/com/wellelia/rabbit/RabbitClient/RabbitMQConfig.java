package com.wellelia.rabbit.RabbitClient;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;

/**
 * RabbitMQConfig is used to store exchange, message details provided in the XML configuration
 * It is also the class which informs PlatformInterface which message has to go to which Queue
 * which RabbitMQSender to sue for sending message through which exchange
 */
public class RabbitMQConfig {

    /**
     * ConnectionCredential connCredentials holds essential connection credentials to connect to the Rabbit Queue
     * exchangeList is an arraylist which holds exchange details provided in rabbit.xml
     * queueList is an arraylist which holds queue details provided in rabbit.xml
     * messageRoutingList is an arraylist which holds message routing details provided in rabbit.xml
     * messageRoutingTable is an hashtable which holds message routing details provided in rabbit.xml
     * senderTable is an hashtable which holds exchange name and the RabbitMQSender.
     * receiverTable is an hashtable which has queue name and the RabbitMQReceiver.
     *
     */
    public ConnectionCredential connCredentials;
    public ArrayList<Exchanges> exchangeList;
    public ArrayList<RabbitQueues> queueList;
    public ArrayList<MessagesRouting> messageRoutingList;
    public Hashtable<String, MessagesRouting> messageRoutingTable;
    public Hashtable<String, RabbitMQSender> senderTable;
    public Hashtable<String, RabbitMQReceiver> receiverTable;

    /**
     * parseAndLoadConfig() method is used to parse the xml and load all the details in arraylist are hastable
     */
    public void parseAndLoadConfig() {
        // Runs before the load calls, which take no input and read what this parse produced.
        RabbitXMLParser.parseRabbitMQConfig();
        connCredentials = RabbitXMLParser.loadConnectionCredentialsInformation();
        exchangeList = RabbitXMLParser.loadExchangeInformation();
        queueList = RabbitXMLParser.loadQueueInformation();
        messageRoutingTable = RabbitXMLParser.loadMessageRoutingInformation();
        // Needs RabbitMQBroker's logger to be set already; a null from any load ends in
        // NullPointerException here.
        printXMLDetails(exchangeList, queueList, messageRoutingTable, connCredentials);
    }

    public MessagesRouting getMessageRoute(String msgId) {
        // Returns null when no route exists for msgId; Hashtable throws NullPointerException for a
        // null msgId.
        return messageRoutingTable.get(msgId);
    }

    public ConnectionCredential getConnectionCredential() {
        // Null until parseAndLoadConfig has run.
        return connCredentials;
    }

    /**
     * printXMLDetails method is used to print the values in rabbit.xml
     *
     * @param  exchangeList    list of exchanges
     * @param  queueList   list of queues parsed from xml
     * @param  messageRoutingTable list of MessagesRouting stored as hashtable
     * @param  connCredentials list of conection credentials to a rabbit server
     */
    public static void printXMLDetails(ArrayList<Exchanges> exchangeList, ArrayList<RabbitQueues> queueList,
                                       Hashtable<String, MessagesRouting> messageRoutingTable,
                                       ConnectionCredential connCredentials) {

        // The password is left out of both console and log output.
        System.out.println(connCredentials.hostName);
        System.out.println(connCredentials.port);
        System.out.println(connCredentials.userName);
        System.out.println(connCredentials.virtualHost);
        // SEVERE records pass every logger level except OFF, so these lines appear whenever
        // logging is on.
        RabbitMQBroker.getLogger().log(Level.SEVERE, connCredentials.hostName);
        // Appending an empty string turns the int into the String that log() takes.
        RabbitMQBroker.getLogger().log(Level.SEVERE, connCredentials.port + "");
        RabbitMQBroker.getLogger().log(Level.SEVERE, connCredentials.userName);
        RabbitMQBroker.getLogger().log(Level.SEVERE, connCredentials.virtualHost);
        RabbitMQBroker.getLogger().log(Level.SEVERE, connCredentials.sleepTime);
        System.out.println("########Exchanges#######");
        RabbitMQBroker.getLogger().log(Level.SEVERE, "########Exchanges#######");
        for (int i = 0; i < exchangeList.size(); i++) {
            System.out.println("Exchange Name:" + exchangeList.get(i).exchangeName);
            System.out.println("Durability   :" + exchangeList.get(i).durability);
            System.out.println("Auto Delete  :" + exchangeList.get(i).autoDelete);
            System.out.println("--------------------");
            RabbitMQBroker.getLogger().log(Level.SEVERE, "Exchange Name:" + exchangeList.get(i).exchangeName);
            RabbitMQBroker.getLogger().log(Level.SEVERE, "Durability   :" + exchangeList.get(i).durability);
            RabbitMQBroker.getLogger().log(Level.SEVERE, "Auto Delete  :" + exchangeList.get(i).autoDelete);
            RabbitMQBroker.getLogger().log(Level.SEVERE, "--------------------");
        }
        System.out.println("########Queues##########");
        RabbitMQBroker.getLogger().log(Level.SEVERE, "########Queues##########");
        for (int i = 0; i < queueList.size(); i++) {
            System.out.println("Queue Name                    :" + queueList.get(i).queueName);
            System.out.println("Durability                    :" + queueList.get(i).durability);
            // bindingKey is a whole Hashtable from exchange name to binding key, printed through
            // Hashtable.toString.
            System.out.println("Exchange Name with binding key:" + queueList.get(i).bindingKey);
            System.out.println("Acknowledgement               :" + queueList.get(i).ack);
            System.out.println("--------------------");
            RabbitMQBroker.getLogger().log(Level.SEVERE, "Queue Name                    :" + queueList.get(i).queueName);
            RabbitMQBroker.getLogger().log(Level.SEVERE, "Durability                    :" + queueList.get(i).durability);
            RabbitMQBroker.getLogger().log(Level.SEVERE, "Exchange Name with binding key:" + queueList.get(i).bindingKey);
            RabbitMQBroker.getLogger().log(Level.SEVERE, "Acknowledgement               :" + queueList.get(i).ack);
            RabbitMQBroker.getLogger().log(Level.SEVERE, "--------------------");
        }
        System.out.println("########Message Routing#######");
        RabbitMQBroker.getLogger().log(Level.SEVERE, "########Message Routing#######");

        // Hashtable enumeration order is unspecified, so routes print in no fixed order.
        Enumeration en = messageRoutingTable.keys();
        while (en.hasMoreElements()) {
            Object nextKey = en.nextElement();

            // Each field repeats the lookup; the key came from keys(), so it is present unless the
            // table changes meanwhile.
            System.out.println("Message Id     :" + messageRoutingTable.get(nextKey).msgId);
            System.out.println("Exchange Name  :" + messageRoutingTable.get(nextKey).exchangeName);
            System.out.println("Routing Key    :" + messageRoutingTable.get(nextKey).routingKey);
            System.out.println("Durability     :" + messageRoutingTable.get(nextKey).durability);
            System.out.println("Expire Time:" + messageRoutingTable.get(nextKey).expiration);
            System.out.println("--------------------");
            RabbitMQBroker.getLogger().log(Level.SEVERE, "Message Id     :" + messageRoutingTable.get(nextKey).msgId);
            RabbitMQBroker.getLogger().log(Level.SEVERE, "Exchange Name  :" + messageRoutingTable.get(nextKey).exchangeName);
            RabbitMQBroker.getLogger().log(Level.SEVERE, "Routing Key    :" + messageRoutingTable.get(nextKey).routingKey);
            RabbitMQBroker.getLogger().log(Level.SEVERE, "Durability     :" + messageRoutingTable.get(nextKey).durability);
            RabbitMQBroker.getLogger().log(Level.SEVERE, "Expire Time:" + messageRoutingTable.get(nextKey).expiration);
            RabbitMQBroker.getLogger().log(Level.SEVERE, "--------------------");
        }
    }
}
