import com.wellelia.rabbit.RabbitClient.RabbitMQBroker;
import com.wellelia.rabbit.RabbitClient.RabbitMessage;
import com.wellelia.rabbit.RabbitClient.SharedQueue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * An example caller of the library, run from the project's root where rabbit.xml is (see README.md):
 * sends each text after the message type given first as one RabbitMessage of that type, and prints
 * what arrives on platformQueue. The library's threads never end, so it exits by itself once every
 * message has come, or after five seconds.
 */
public class RabbitExample {

    public static void main(String[] args) throws InterruptedException {
        RabbitMQBroker broker = new RabbitMQBroker(Logger.getLogger("RabbitExample"));
        broker.init();
        SharedQueue receiveQueue = new SharedQueue();
        broker.setReceivingQueue("platformQueue", receiveQueue);

        for (int i = 1; i < args.length; i++) {
            RabbitMessage rabbitMessage = new RabbitMessage();
            rabbitMessage.msgType = args[0];
            rabbitMessage.messageBytes = ByteBuffer.wrap(args[i].getBytes(StandardCharsets.UTF_8));
            broker.sendMessage(rabbitMessage);
        }

        int printed = 0;
        for (int waited = 0; printed < args.length - 1 && waited < 5000; waited += 100) {
            Thread.sleep(100);
            while (!receiveQueue.isEmpty()) {
                RabbitMessage rabbitMessage = receiveQueue.pop();
                receiveQueue.remove();
                System.out.println("received " + rabbitMessage.routingKey + ": source " + rabbitMessage.sourceAppID
                        + ", destination " + rabbitMessage.destAppID + ", type " + rabbitMessage.msgType + ", body "
                        + new String(rabbitMessage.messageBytes.array(), StandardCharsets.UTF_8));
                printed++;
            }
        }
        System.exit(0);
    }
}
