package com.wellelia.rabbit.RabbitClient;

/**
 * MessagesRouting class stores Routing details of each message in rabbit.xml
 */
class MessagesRouting {
    String msgId;
    String exchangeName;
    String routingKey;
    boolean durability;
    /**
     * Copied into RabbitMessage.expireTime and published as the AMQP per-message expiration.
     */
    String expiration;
}
