package vc.bjn.catalyst.listenerservice.listener.delivery;

import java.io.IOException;

/**
 * Handles the messages that arrive for one topic.
 */
public interface DeliveryHandler {

    /**
     * @param consumerTag the consumer the message came to, if known
     * @param messageType the name of the destination the message came from
     * @param deliveryTag the broker's tag of the delivery, if known
     * @param replyTo the queue the reply goes to
     * @param correlationId the id the reply carries
     * @throws IOException if the message could not be handled and should be returned to the broker
     */
    void onDelivery(String consumerTag, String messageType, long deliveryTag, String replyTo, String correlationId, byte[] body)
            throws IOException;

    /**
     * Must be set before the first delivery, because each delivery's reply is sent through it.
     */
    void setReplyProvider(ReplyProvider replyProvider);

    /**
     * @return when the last message arrived, in milliseconds since the epoch
     */
    long getLastDeliveryTime();
}
