/*
 * Reads rabbit.xml once into a static DOM document, then builds connection settings, exchange and
 * queue lists and a routing table keyed by message type from it on demand. parseRabbitMQConfig
 * must run first: until a parse succeeds the shared document is null and every load method returns
 * null instead of reading. Each load walks elements by tag name, reads child text through getValue
 * and turns booleans with Boolean.parseBoolean and the port with Integer.parseInt.
 */
package com.wellelia.rabbit.RabbitClient;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;

/**
 * RabbitXMLParser reads rabbit.xml from the working directory, and each load method takes its part
 * of what was read. When rabbit.xml could not be read, every load gives null.
 */
class RabbitXMLParser {

    /**
     * Shared by all load methods; stays null until a parse succeeds.
     */
    private static Document rabbitXML;

    static void parseRabbitMQConfig() {
        try {
            // The path is relative, so the file is looked up in the process's working directory; a
            // missing file or malformed XML throws here.
            rabbitXML = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("rabbit.xml"));
        } catch (Exception e) {
            // Cleared on failure so a failed re-parse never leaves an earlier document in use.
            rabbitXML = null;
            RabbitMQBroker.getLogger().log(Level.SEVERE, "Failed to read rabbit.xml : " + RabbitMQBroker.getStackTrace(e));
        }
    }

    static ConnectionCredential loadConnectionCredentialsInformation() {
        if (rabbitXML == null) {
            return null;
        }
        // Only the first connection element is read; any later ones are ignored.
        Element connection = (Element) rabbitXML.getElementsByTagName("connection").item(0);
        ConnectionCredential connCredentials = new ConnectionCredential();
        connCredentials.hostName = getValue(connection, "hostName");
        // Integer.parseInt throws NumberFormatException when port is absent (null) or not a whole
        // number; "5672" gives 5672.
        connCredentials.port = Integer.parseInt(getValue(connection, "port"));
        connCredentials.userName = getValue(connection, "userName");
        connCredentials.passWord = getValue(connection, "passWord");
        connCredentials.virtualHost = getValue(connection, "virtualHost");
        // sleepTime stays text, for example "2000"; nothing here converts it.
        connCredentials.sleepTime = getValue(connection, "sleepTime");
        return connCredentials;
    }

    static ArrayList<Exchanges> loadExchangeInformation() {
        if (rabbitXML == null) {
            return null;
        }
        ArrayList<Exchanges> exchangeList = new ArrayList<Exchanges>();
        // Matches exchange elements at any depth in document order, so the list keeps the file's
        // order.
        NodeList exchanges = rabbitXML.getElementsByTagName("exchange");
        for (int i = 0; i < exchanges.getLength(); i++) {
            Element exchange = (Element) exchanges.item(i);
            Exchanges currExchange = new Exchanges();
            currExchange.exchangeName = getValue(exchange, "exchangeName");
            // Boolean.parseBoolean gives true only for "true" in any letter case; a missing or
            // misspelt value becomes false.
            currExchange.durability = Boolean.parseBoolean(getValue(exchange, "durability"));
            currExchange.autoDelete = Boolean.parseBoolean(getValue(exchange, "autoDelete"));
            exchangeList.add(currExchange);
        }
        return exchangeList;
    }

    static ArrayList<RabbitQueues> loadQueueInformation() {
        if (rabbitXML == null) {
            return null;
        }
        ArrayList<RabbitQueues> queueList = new ArrayList<RabbitQueues>();
        NodeList queues = rabbitXML.getElementsByTagName("queue");
        for (int i = 0; i < queues.getLength(); i++) {
            Element queue = (Element) queues.item(i);
            RabbitQueues currQueue = new RabbitQueues();
            currQueue.queueName = getValue(queue, "queueName");
            currQueue.durability = Boolean.parseBoolean(getValue(queue, "durability"));
            currQueue.autoDelete = Boolean.parseBoolean(getValue(queue, "autoDelete"));
            currQueue.ack = Boolean.parseBoolean(getValue(queue, "ack"));
            // Searches only inside this queue element, so bindings of other queues are not mixed
            // in.
            NodeList bindings = queue.getElementsByTagName("binding");
            for (int j = 0; j < bindings.getLength(); j++) {
                Element binding = (Element) bindings.item(j);
                // Keyed by exchange name: two bindings to the same exchange leave only the later
                // binding key.
                currQueue.bindingKey.put(getValue(binding, "exchangeName"), getValue(binding, "bindingKey"));
            }
            queueList.add(currQueue);
        }
        return queueList;
    }

    static Hashtable<String, MessagesRouting> loadMessageRoutingInformation() {
        if (rabbitXML == null) {
            return null;
        }
        Hashtable<String, MessagesRouting> messageRoutingTable = new Hashtable<String, MessagesRouting>();
        NodeList messages = rabbitXML.getElementsByTagName("message");
        for (int i = 0; i < messages.getLength(); i++) {
            Element message = (Element) messages.item(i);
            MessagesRouting messageRoute = new MessagesRouting();
            messageRoute.msgId = getValue(message, "msgId");
            messageRoute.exchangeName = getValue(message, "exchangeName");
            messageRoute.routingKey = getValue(message, "routingKey");
            messageRoute.durability = Boolean.parseBoolean(getValue(message, "durability"));
            // Left out, the expiration stays null: the broker refuses an empty one.
            messageRoute.expiration = getValue(message, "expiration");
            // A repeated msgId replaces the earlier route; a missing msgId is a null key, which
            // Hashtable.put rejects with NullPointerException.
            messageRoutingTable.put(messageRoute.msgId, messageRoute);
        }
        return messageRoutingTable;
    }

    /**
     * Gives the trimmed text of the first tagName element inside element, or null when there is none.
     */
    private static String getValue(Element element, String tagName) {
        // Searches all descendants, not only direct children, so a deeper element with the same
        // tag can be the one found; trim drops surrounding whitespace, so " localhost " gives
        // "localhost".
        NodeList values = element.getElementsByTagName(tagName);
        return values.getLength() == 0 ? null : values.item(0).getTextContent().trim();
    }
}
