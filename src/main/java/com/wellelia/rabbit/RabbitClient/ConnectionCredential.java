package com.wellelia.rabbit.RabbitClient;

/**
 * ConnectionCredential class stores essential connection credentials to connect to the Rabbit Queue
 */
class ConnectionCredential {
    String hostName;
    int port;
    String userName;
    String passWord;
    String virtualHost;
    /**
     * Kept as text and parsed with Long.parseLong as milliseconds before every reconnect.
     */
    String sleepTime;
}
