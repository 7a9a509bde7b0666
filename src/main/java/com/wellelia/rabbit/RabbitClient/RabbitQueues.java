package com.wellelia.rabbit.RabbitClient;

import java.util.Hashtable;

/**
 * RabbitQueues class stores details of queue provided in rabbit.xml
 */
class RabbitQueues {
    String queueName;
    boolean durability;
    /**
     * Maps exchange name to binding key, with one queueBind per entry.
     */
    Hashtable<String, String> bindingKey = new Hashtable<String, String>();
    boolean autoDelete;
    boolean ack;
}
