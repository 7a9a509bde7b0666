/*
 * Integration tests that need a RabbitMQ server reachable as rabbit.xml describes, rabbit.xml in
 * the working directory, and rabbitmqctl on the path for two of them. One broker is built once and
 * bound to platformQueue; each test sends through it and then polls the shared receiveQueue, or a
 * queue of its own, until its messages arrive. Each test takes off exactly as many messages as it
 * sent to platformQueue.
 */
package com.wellelia.rabbit.RabbitClient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs against the RabbitMQ server of rabbit.xml. The library's threads never end and a second
 * broker's receivers would share its queues, so all these tests share one broker.
 */
class RabbitMQBrokerTest {

    private static RabbitMQBroker broker;
    /**
     * Filled by the broker's receiver for platformQueue; tests read it from the tail, oldest
     * first.
     */
    private static SharedQueue receiveQueue = new SharedQueue();

    /**
     * Runs once before all tests, which is why init and the fields it sets are static.
     */
    @BeforeAll
    static void init() {
        broker = new RabbitMQBroker(Logger.getLogger("RabbitMQBrokerTest"));
        broker.init();
        broker.setReceivingQueue("platformQueue", receiveQueue);
    }

    @Test
    void initLoadsTheShippedRabbitXml() {
        RabbitMQConfig config = RabbitMQBroker.getRabbitMQConfig();
        ConnectionCredential connCredentials = config.getConnectionCredential();
        assertEquals("localhost", connCredentials.hostName);
        assertEquals(5672, connCredentials.port);
        assertEquals("guest", connCredentials.userName);
        assertEquals("guest", connCredentials.passWord);
        assertEquals("/", connCredentials.virtualHost);
        assertEquals("2000", connCredentials.sleepTime);

        // The shipped file is expected to declare exactly two exchanges, with platformExchange
        // first.
        assertEquals(2, config.exchangeList.size());
        assertEquals("platformExchange", config.exchangeList.get(0).exchangeName);
        assertTrue(config.exchangeList.get(0).durability);
        assertEquals("platformQueue", config.queueList.get(0).queueName);
        assertTrue(config.queueList.get(0).ack);
        // Map.equals compares entries only, so this holds whatever Map type bindingKey is; both
        // exchanges bind the same key.
        assertEquals(Map.of("platformExchange", "*.platform.*", "deviceExchange", "*.platform.*"),
                config.queueList.get(0).bindingKey);

        MessagesRouting reading = config.getMessageRoute("READING");
        assertEquals("deviceExchange", reading.exchangeName);
        assertEquals("device.platform.READING", reading.routingKey);
        assertEquals("60000", reading.expiration);
        // COMMAND's route has no expiration element, so getValue left it null.
        assertNull(config.getMessageRoute("COMMAND").expiration);
    }

    @Test
    void sendMessageArrivesInOrderSplitFromTheRoutingKey() throws InterruptedException {
        // The READING route supplies the key device.platform.READING; the received source,
        // destination and type are its three dot-separated parts.
        broker.sendMessage(message("READING", "first"));
        broker.sendMessage(message("READING", "second"));

        RabbitMessage first = receive();
        assertEquals("device.platform.READING", first.routingKey);
        assertEquals("device", first.sourceAppID);
        assertEquals("platform", first.destAppID);
        assertEquals("READING", first.msgType);
        assertEquals("first", text(first));
        // Sent second, received second: the queue hands messages on oldest first.
        assertEquals("second", text(receive()));
    }

    @Test
    void sendMessageWithRoutingKeyKeepsTheCallersKey() throws InterruptedException {
        RabbitMessage rabbitMessage = message("COMMAND", "kept");
        // The caller's key replaces the route's; the message still arrives because the key fits
        // the platformQueue binding *.platform.*.
        rabbitMessage.routingKey = "tester.platform.CHECK";
        broker.sendMessageWithRoutingKey(rabbitMessage);

        RabbitMessage received = receive();
        assertEquals("tester.platform.CHECK", received.routingKey);
        assertEquals("tester", received.sourceAppID);
        // The type comes from the key's third part, CHECK, not from the COMMAND set before
        // sending.
        assertEquals("CHECK", received.msgType);
        assertEquals("kept", text(received));
    }

    @Test
    void senderAndReceiverConnectAgainAfterTheConnectionsAreClosed() throws Exception {
        // Drops every client connection on the server, with the last argument as the explanation;
        // exit code 0 means the command succeeded.
        Process close = new ProcessBuilder("rabbitmqctl", "close_all_connections", "RabbitMQBrokerTest")
                .inheritIO().start();
        assertEquals(0, close.waitFor());

        // Passes only if sender and receiver both reconnect within receive's 30-second limit.
        broker.sendMessage(message("COMMAND", "after reconnect"));
        assertEquals("after reconnect", text(receive()));
    }

    @Test
    void aQueueReadWithAckFalseAcknowledgesWhatItHandsOn() throws Exception {
        RabbitQueues manualAckQueue = new RabbitQueues();
        manualAckQueue.queueName = "manualAckQueue";
        manualAckQueue.autoDelete = true;
        // tester.ack.CHECK matches this binding but not *.platform.*, so the message reaches only
        // this queue and leaves the shared receiveQueue untouched.
        manualAckQueue.bindingKey.put("platformExchange", "tester.ack.*");
        RabbitMQReceiver receiver = new RabbitMQReceiver(manualAckQueue);
        SharedQueue ackedQueue = new SharedQueue();
        receiver.setReceivingQueue(ackedQueue);
        new Thread(receiver).start();

        RabbitMessage rabbitMessage = message("COMMAND", "acked");
        rabbitMessage.routingKey = "tester.ack.CHECK";
        broker.sendMessageWithRoutingKey(rabbitMessage);
        assertEquals("acked", text(receive(ackedQueue)));

        // -q drops the headers, so each output line is a queue name, a tab and its unacknowledged
        // count.
        Process list = new ProcessBuilder("rabbitmqctl", "list_queues", "-q", "name", "messages_unacknowledged")
                .start();
        String unacknowledged = new String(list.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A count of 0 after the message was handed on means the receiver acknowledged it; the raw
        // output becomes the failure message.
        assertTrue(unacknowledged.contains("manualAckQueue\t0\n"), unacknowledged);
    }

    private static RabbitMessage message(String msgType, String text) {
        RabbitMessage rabbitMessage = new RabbitMessage();
        rabbitMessage.msgType = msgType;
        rabbitMessage.messageBytes = ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
        return rabbitMessage;
    }

    private static RabbitMessage receive() throws InterruptedException {
        return receive(receiveQueue);
    }

    private static RabbitMessage receive(SharedQueue sharedQueue) throws InterruptedException {
        // Polls every 100 ms and fails once 30000 ms have passed, that is after 300 empty checks.
        for (int waited = 0; sharedQueue.isEmpty(); waited += 100) {
            assertTrue(waited < 30000, "no message arrived");
            Thread.sleep(100);
        }
        // pop leaves the message in place, so remove must follow to take it off.
        RabbitMessage received = sharedQueue.pop();
        sharedQueue.remove();
        return received;
    }

    private static String text(RabbitMessage rabbitMessage) {
        return new String(rabbitMessage.messageBytes.array(), StandardCharsets.UTF_8);
    }
}
