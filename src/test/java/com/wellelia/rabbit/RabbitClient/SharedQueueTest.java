/*
 * Checks SharedQueue's order: two messages added at the head leave from the tail, the first added
 * leaving first.
 */
package com.wellelia.rabbit.RabbitClient;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SharedQueueTest {

    @Test
    void messagesLeaveOldestFirstAndPopKeepsThemUntilRemove() {
        SharedQueue queue = new SharedQueue();
        RabbitMessage first = new RabbitMessage();
        RabbitMessage second = new RabbitMessage();
        queue.addMessageAtFirst(first);
        queue.addMessageAtFirst(second);

        // Popping twice returns the same message, since pop keeps it until remove.
        assertSame(first, queue.pop());
        assertSame(first, queue.pop());
        queue.remove();
        assertSame(second, queue.pop());
        queue.remove();
        assertTrue(queue.isEmpty());
    }
}
