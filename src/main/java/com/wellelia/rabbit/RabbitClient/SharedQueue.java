package com.wellelia.rabbit.RabbitClient;

import java.util.LinkedList;

/**
 * SharedQueue is a queue of RabbitMessage shared between threads: messages are added at the head
 * and leave from the tail, oldest first. Adding notifies the threads waiting on the queue.
 */
public class SharedQueue {

    private LinkedList<RabbitMessage> messages = new LinkedList<RabbitMessage>();

    public synchronized void addMessageAtFirst(RabbitMessage rabbitMessage) {
        messages.addFirst(rabbitMessage);
        notifyAll();
    }

    public synchronized boolean isEmpty() {
        return messages.isEmpty();
    }

    /**
     * Returns the oldest message and leaves it in the queue until remove() is called.
     */
    public synchronized RabbitMessage pop() {
        return messages.getLast();
    }

    /**
     * Takes the oldest message off the queue.
     */
    public synchronized void remove() {
        messages.removeLast();
    }
}
