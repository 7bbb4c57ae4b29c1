package vc.bjn.catalyst.listenerservice.listener.delivery;

/**
 * Sends replies back through the connection a message came on.
 */
public interface ReplyProvider {

    /**
     * correlationId is passed through unchanged, so the requester can match the response to its
     * request.
     */
    void reply(String queueName, String correlationId, byte[] response);
}
