package com.wellelia.rabbit.RabbitClient;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.util.logging.Level;

/**
 * RabbitMQSender is the class which is used to send messages in a separate thread.
 * Message given from platform interface will be placed in the send queue and this thread
 * will pick messages from the send queue and sends through rabbitmq
 */

public class RabbitMQSender implements Runnable {

    /**
     * Rabbit exchange to which this PFT posts messages
     */
    private Exchanges currExchange;
    /**
     *
     * connection to rabbit server
     *
     */
    private Connection producerConnection;
    /**
     *
     * channel of type exchange
     *
     */
    private Channel producerChannel;
    /**
     * sendqueue shared memory between rabbit mq interface pft and main pft
     */
    private SharedQueue sendQueue = new SharedQueue();


    /**
     * Connects during construction, so RabbitMQBroker.connectionFactory must be set first.
     */
    public RabbitMQSender(Exchanges currExchange) {
        this.currExchange = currExchange;
        createChannels();
    }

    /**
     * createChannels method is used to create connection and channel to the rabbitmq server
     */

    private void createChannels() {
        try {
            if (producerConnection != null) {
                try {
                    producerConnection.close();
                } catch (Exception e) {

                } finally {
                    producerConnection = null;
                }
            }
            producerConnection = RabbitMQBroker.connectionFactory.newConnection();
            producerChannel = producerConnection.createChannel();
            // Always declared as a topic exchange, which fits the dot-separated routing keys the
            // receiver splits.
            producerChannel.exchangeDeclare(currExchange.exchangeName, "topic", currExchange.durability,
                    currExchange.autoDelete, null);
            // Publisher confirms must be on, or waitForConfirms in performTask throws.
            producerChannel.confirmSelect();
        } catch (Exception e) {
            RabbitMQBroker.getLogger().log(Level.SEVERE, "Failed to connect");
            RabbitMQBroker.getLogger().log(Level.SEVERE, RabbitMQBroker.getStackTrace(e));
        }
    }

    /**
     * run method will be invoked as a seperate Thread
     * in this thread messages from the send queue will be sent to rabbit MQ
     */
    @Override
    public void run() {
        while (true) {
            try {
                performTask();
                // wait() needs sendQueue's monitor, and the thread resumes only when something
                // notifies on sendQueue.
                synchronized (sendQueue) {
                    if (sendQueue.isEmpty()) {
                        sendQueue.wait();
                    }
                }
            } catch (Exception exc) {
                exc.printStackTrace();
                RabbitMQBroker.getLogger().log(Level.SEVERE, exc.getMessage());
            }
        }
    }

    /**
     * performTask() is used to publish messages to the exchange
     */
    private void performTask() {
        while (!sendQueue.isEmpty()) {
            RabbitMessage rabbitMessage = sendQueue.pop();
            // position(0) rewinds the buffer, so the whole message is copied even if it was read
            // before; a limit of 10 gives 10 bytes.
            byte[] messageToPublish = new byte[rabbitMessage.messageBytes.position(0).remaining()];
            rabbitMessage.messageBytes.get(messageToPublish);
            try {
                producerChannel.basicPublish(rabbitMessage.exchange, rabbitMessage.routingKey,
                        new AMQP.BasicProperties.Builder().expiration(rabbitMessage.expireTime).build(),
                                messageToPublish);
                // remove() runs only after the broker confirms; a nack skips it and the loop goes
                // on.
                if (producerChannel.waitForConfirms()) {
                    sendQueue.remove();
                    // Decoded with the platform default charset, for the log text only.
                    String packet = new String(messageToPublish);
                    RabbitMQBroker.getLogger().log(Level.INFO, "pft published message " + rabbitMessage.exchange + " "
                            + rabbitMessage.routingKey + " " + packet);
                }
            } catch (Exception e) {
                RabbitMQBroker.getLogger().log(Level.SEVERE, e.getMessage());
                try {
                    // After a publish failure, waits sleepTime milliseconds and reconnects; the
                    // loop then retries what is still queued.
                    Thread.sleep(Long.parseLong(RabbitMQBroker.getRabbitMQConfig().getConnectionCredential().sleepTime));
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                createChannels();
            }
        }
    }

    /**
     * sendMessage method receives messages from platform interface and then places it into the send queue
     *
     * @param  rabbitMessage is a message in rabbitmessage format received from platform
     */

    public void sendMessage(RabbitMessage rabbitMessage) {
        // Only queues the message; publishing happens on this sender's own thread.
        sendQueue.addMessageAtFirst(rabbitMessage);
    }
}
