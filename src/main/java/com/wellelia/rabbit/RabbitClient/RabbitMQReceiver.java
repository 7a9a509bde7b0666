package com.wellelia.rabbit.RabbitClient;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.QueueingConsumer;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.logging.Level;

/**
 * RabbitMQReceiver is the class which is used to receive messages in a separate thread.
 * Messages consumed from the rabbit queue are placed in the receiving SharedQueue, if one is set
 */
public class RabbitMQReceiver implements Runnable {
    /**
     * Rabbit queue to which this PFT listens
     */
    private RabbitQueues currQueue;
    /**
     * conection handle to Rabbit Queue
     */
    private Connection consumerConnection;

    private Channel consumerChannel;

    private QueueingConsumer consumer;

    private byte[] receivedBytes;

    private RabbitMessage rabbitMessage;

    /**
     * receiveQueue is shared queue between rabbit mq interface PFT and main PFT
     */
    private SharedQueue receiveQueue;

    /**
     * Connects during construction, so RabbitMQBroker.connectionFactory must already be set.
     */
    public RabbitMQReceiver(RabbitQueues currQueue) {
        this.currQueue = currQueue;
        createChannels();
    }

    /**
     * createChannels method is used to create connection and channel to the rabbitmq server
     */
    private void createChannels() {
        try {
            // On reconnect the old connection is closed first, and close errors are ignored since
            // it is being replaced.
            if (consumerConnection != null) {
                try {
                    consumerConnection.close();
                } catch (Exception e) {

                } finally {
                    consumerConnection = null;
                }
            }
            consumerConnection = RabbitMQBroker.connectionFactory.newConnection();
            consumerChannel = consumerConnection.createChannel();
            // A prefetch count of 0 puts no limit on unacknowledged deliveries.
            consumerChannel.basicQos(0);
            // A fresh consumer goes with each new channel; deliveries buffered in the old one are
            // lost with it.
            consumer = new QueueingConsumer(consumerChannel);
            // exclusive is false, so other connections may consume this queue too.
            consumerChannel.queueDeclare(currQueue.queueName, currQueue.durability, false, currQueue.autoDelete, null);
            for (Map.Entry<String, String> entry : currQueue.bindingKey.entrySet()) {
                // Each entry binds the queue: the key is the exchange name, the value the binding
                // key.
                consumerChannel.queueBind(currQueue.queueName, entry.getKey(), entry.getValue());
            }
            // With ack true, deliveries are auto-acknowledged; with false, performTask acknowledges
            // each one once it is queued or dropped, and unacknowledged ones return to the queue
            // when the channel closes.
            consumerChannel.basicConsume(currQueue.queueName, currQueue.ack, consumer);
            RabbitMQBroker.getLogger().log(Level.SEVERE, "Connection lost new connection established");
        } catch (Exception e) {
            // A failed connect is only logged; performTask's channel check then sleeps and tries
            // again.
            RabbitMQBroker.getLogger().log(Level.SEVERE, "Exception : " + RabbitMQBroker.getStackTrace(e));
        }
    }

    /**
     * run method will be invoked as a seperate Thread
     * in this thread messages from rabbit mQ will be read and performs a task on it
     */
    @Override
    public void run() {
        while (true) {
            performTask();
        }
    }

    /**
     * private void performTask() method gets message from rabbitMQ, send it to be added to the receivequeues.
     * if reconnections needed it does so.
     */
    private void performTask() {
        try {
            if (consumerChannel != null && consumerChannel.isOpen()) {
                // Blocks until a delivery arrives; a closed channel surfaces as an exception
                // handled below.
                QueueingConsumer.Delivery delivery = consumer.nextDelivery();
                receivedBytes = delivery.getBody();
                rabbitMessage = new RabbitMessage();
                rabbitMessage.messageBytes = ByteBuffer.wrap(receivedBytes);
                rabbitMessage.routingKey = delivery.getEnvelope().getRoutingKey();
                // The routing key must have at least three dot-separated parts: "a.b.c" gives
                // source a, destination b and type c. Extra parts are ignored, and fewer throw,
                // causing a sleep and a reconnect.
                String[] routingKeyDetails = delivery.getEnvelope().getRoutingKey().split("\\.");
                rabbitMessage.sourceAppID = routingKeyDetails[0];
                rabbitMessage.destAppID = routingKeyDetails[1];
                rabbitMessage.msgType = routingKeyDetails[2];
                if (receiveQueue != null) {
                    // Added at the head of the shared queue; with no receiving queue set, the
                    // message is dropped after logging.
                    receiveQueue.addMessageAtFirst(rabbitMessage);
                }
                if (!currQueue.ack) {
                    consumerChannel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
                }
                RabbitMQBroker.getLogger().log(Level.SEVERE, "Recieved a Rabbit Message with routing key : " + rabbitMessage.routingKey);
            } else {
                RabbitMQBroker.getLogger().log(Level.SEVERE, "Channel closed");
                Thread.sleep(Long.parseLong(RabbitMQBroker.getRabbitMQConfig().getConnectionCredential().sleepTime));
                createChannels();
            }
        } catch (Exception e) {
            RabbitMQBroker.getLogger().log(Level.SEVERE, "Exception : " + e.getMessage());
            try {
                // A non-numeric sleepTime throws NumberFormatException here; it escapes
                // performTask and ends the run loop.
                Thread.sleep(Long.parseLong(RabbitMQBroker.getRabbitMQConfig().getConnectionCredential().sleepTime));
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            createChannels();
        }
    }

    /**
     * setReceivingQueue method sets receive queue, this receive queue will be utilised by rabbimMQ interface pft
     * to share with main pft.
     *
     * @param  receiveQueue the SharedQueue received messages are added to
     */
    public void setReceivingQueue(SharedQueue receiveQueue) {
        this.receiveQueue = receiveQueue;
        RabbitMQBroker.getLogger().log(Level.SEVERE, "RabbitMQReceiver-inside setReceivingQueue");
    }

}
