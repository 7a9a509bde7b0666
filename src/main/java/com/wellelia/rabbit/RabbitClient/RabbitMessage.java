package com.wellelia.rabbit.RabbitClient;

import java.nio.ByteBuffer;

/**
 * RabbitMessege class structures the messages which to be sent on the queue
 */
public class RabbitMessage {

    /**
     * rabbitMessage contains message details like exchange, queue, message, routing key
     */

    public String exchange;
    public String queue;
    public String sourceAppID;
    public String destAppID;
    public String msgType;
    /**
     * When published, it is read from position 0 to its limit, whatever the current position.
     */
    public ByteBuffer messageBytes;
    public boolean isPersistent;
    public String routingKey;
    public String expireTime;

}
