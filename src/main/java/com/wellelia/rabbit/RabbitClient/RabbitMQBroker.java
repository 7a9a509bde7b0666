package com.wellelia.rabbit.RabbitClient;

import com.rabbitmq.client.ConnectionFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * RabbitMQBroker is written to initialize rabbitMessageQueue from the information provided in
 * the RabbitMQConfig file through rabbit.xml,connecting to RabbitMessageQueue
 * via ConnectionFactory and creating RabbitQSend and RabbitQReceive threads to
 * send and recieve messages.
 */
public class RabbitMQBroker {
    /**
     * Logger is used to write the progress of this Broker
     */
    private static Logger logger;

    /**
     * ConnectionFactory to connect to rabbitMQ server
     */
    public static ConnectionFactory connectionFactory;

    /**
     * rabbitMQSendThread and rabbitMQReceiveThread are threads, any sent and
     * received messages are handled by these threads
     */
    private ArrayList<RabbitMQSender> rabbitMQSendThread = new ArrayList<RabbitMQSender>();
    private ArrayList<RabbitMQReceiver> rabbitMQReceiveThread = new ArrayList<RabbitMQReceiver>();

    public Hashtable<String, RabbitMQSender> senderTable = new Hashtable<String, RabbitMQSender>();
    public Hashtable<String, RabbitMQReceiver> receiverTable = new Hashtable<String, RabbitMQReceiver>();

    /**
     * rabbitMQConfig holds the rabbitMQ configuration which is essential to create
     * rabbitMQSend and rabbitMQReceive threads
     */
    private static RabbitMQConfig rabbitMQConfig;

    private RabbitMQSender rabbitMQSender;
    private RabbitMQReceiver rabbitMQReceiver;

    /**
     * The logger and config are static, so a second broker replaces those of the first.
     */
    public RabbitMQBroker(Logger logger) {
        RabbitMQBroker.logger = logger;
        rabbitMQConfig = new RabbitMQConfig();
    }

    /**
     * It is used to run the threads which receive and send messages through rabbitmq
     */
    public void init() {
        rabbitMQConfig.parseAndLoadConfig();
        // This must run before transActionThreads: each sender and receiver constructor connects
        // at once through the static connectionFactory.
        setConnectionFactoryCredentials();
        transActionThreads(rabbitMQConfig.exchangeList, rabbitMQConfig.queueList);

        // Every sender and receiver gets its own thread, and none is kept, so they cannot be
        // joined or stopped from here.
        for (RabbitMQSender sender : rabbitMQSendThread) {
            new Thread(sender).start();
        }

        for (RabbitMQReceiver receiver : rabbitMQReceiveThread) {
            new Thread(receiver).start();
        }
    }

    /**
     * sendMessage method is used to send RabbitMessage
     *
     * @param  rabbitMessage rabbitMessage contains message details like exchange, queue, message, routing key
     */
    public void sendMessage(RabbitMessage rabbitMessage) {
        // An unknown msgType yields a null route, and the next line then throws
        // NullPointerException.
        MessagesRouting messageRoute = rabbitMQConfig.getMessageRoute(rabbitMessage.msgType);
        rabbitMessage.exchange = messageRoute.exchangeName;
        rabbitMessage.routingKey = messageRoute.routingKey;
        rabbitMessage.expireTime = messageRoute.expiration;
        // This only queues the message on the exchange's sender; that sender's thread publishes
        // it.
        senderTable.get(rabbitMessage.exchange).sendMessage(rabbitMessage);
    }

    /**
     * Sends the message keeping the routing key already set on it
     */
    public void sendMessageWithRoutingKey(RabbitMessage rabbitMessage) {
        // Same as sendMessage, but the routingKey the caller set is kept.
        MessagesRouting messageRoute = rabbitMQConfig.getMessageRoute(rabbitMessage.msgType);
        rabbitMessage.exchange = messageRoute.exchangeName;
        rabbitMessage.expireTime = messageRoute.expiration;
        senderTable.get(rabbitMessage.exchange).sendMessage(rabbitMessage);
    }

    /**
     * setReceivingQueue method is used to set which
     * SharedQueue the RabbitMQReceiver of the given queue passes its received messages to
     *
     * @param  queueName name of the rabbit queue whose receiver is configured
     * @param  receiveQueue is the SharedQueue which received messages are placed in
     */
    public void setReceivingQueue(String queueName, SharedQueue receiveQueue) {
        // Throws NullPointerException if no receiver exists for queueName; messages consumed
        // before this call are not queued anywhere.
        receiverTable.get(queueName).setReceivingQueue(receiveQueue);
        logger.log(Level.SEVERE, "Recieving queue is set for " + queueName);
    }

    /**
     * transActionThreads method creates RabbitMQSender and RabbitMQReceiver
     *
     * @param  exchangeList    list of exchanges
     * @param  queueList   list of queues parsed from xml
     */
    private void transActionThreads(ArrayList<Exchanges> exchangeList, ArrayList<RabbitQueues> queueList) {
        for (int senderThreadNo = 0; senderThreadNo < exchangeList.size(); senderThreadNo++) {
            // Constructing a sender opens its connection immediately.
            rabbitMQSender = new RabbitMQSender(exchangeList.get(senderThreadNo));
            rabbitMQSendThread.add(rabbitMQSender);
            // A duplicate exchange name replaces the earlier table entry, but both senders stay in
            // the list and both get threads.
            senderTable.put(exchangeList.get(senderThreadNo).exchangeName, rabbitMQSender);
        }

        for (int receiverThreadNo = 0; receiverThreadNo < queueList.size(); receiverThreadNo++) {
            rabbitMQReceiver = new RabbitMQReceiver(queueList.get(receiverThreadNo));
            rabbitMQReceiveThread.add(rabbitMQReceiver);
            // Duplicate queue names behave the same way: the last receiver wins the table entry,
            // and every receiver still runs.
            receiverTable.put(queueList.get(receiverThreadNo).queueName, rabbitMQReceiver);
        }
    }

    /**
     * setConnectionFactoryCredentials method is used to set the connection details
     */

    private void setConnectionFactoryCredentials() {
        ConnectionCredential connCred = rabbitMQConfig.getConnectionCredential();
        // sleepTime is not a factory setting; senders and receivers read it from the config
        // instead.
        connectionFactory = new ConnectionFactory();

        connectionFactory.setHost(connCred.hostName);
        connectionFactory.setPort(connCred.port);
        connectionFactory.setUsername(connCred.userName);
        connectionFactory.setPassword(connCred.passWord);
        connectionFactory.setVirtualHost(connCred.virtualHost);
    }

    public static Logger getLogger() {
        return logger;
    }

    public static RabbitMQConfig getRabbitMQConfig() {
        return rabbitMQConfig;
    }

    /**
     * Renders the full trace as one string so it fits in a single log record.
     */
    public static String getStackTrace(Exception e) {
        StringWriter strWriter = new StringWriter();
        PrintWriter printer = new PrintWriter(strWriter, true);
        e.printStackTrace(printer);
        printer.flush();
        strWriter.flush();
        return strWriter.toString();
    }
}
