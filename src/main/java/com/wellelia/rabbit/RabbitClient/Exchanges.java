package com.wellelia.rabbit.RabbitClient;

/**
 * Exchanges class stores Exchanges details in rabbit.xml
 */
class Exchanges {
    /**
     * Key of the broker's senderTable, so one RabbitMQSender serves each exchange.
     */
    String exchangeName;
    boolean durability;
    boolean autoDelete;

}
