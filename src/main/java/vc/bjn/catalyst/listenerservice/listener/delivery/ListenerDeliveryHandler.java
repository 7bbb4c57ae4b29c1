/*
 * Turns each delivery into a reply. The body is read as a RemoteCommand and run through Handlers,
 * and the result or the failure goes back as a RemoteCommandReply to the delivery's reply-to queue
 * under its correlation id. setReplyProvider must be called before the first delivery, because
 * onDelivery uses the provider on every call.
 */
package vc.bjn.catalyst.listenerservice.listener.delivery;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.message.command.RemoteCommand;
import vc.bjn.catalyst.data.message.command.RemoteCommandReply;
import vc.bjn.catalyst.listenerservice.handler.Handlers;

/**
 * Reads each delivery as a {@link RemoteCommand}, carries it out and replies with its result or
 * with the exception that ended it.
 */
public class ListenerDeliveryHandler implements DeliveryHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ListenerDeliveryHandler.class);

    private final ObjectMapper objectMapper;
    private final Handlers handlers;
    private volatile ReplyProvider replyProvider;
    /**
     * Set at construction, so a handler with no delivery yet reports when it was made. It is
     * volatile so that a read on another thread sees the latest delivery's write.
     */
    private volatile long lastDeliveryTime = System.currentTimeMillis();

    public ListenerDeliveryHandler(ObjectMapper objectMapper, Handlers handlers) {
        this.objectMapper = objectMapper;
        this.handlers = handlers;
    }

    @Override
    public void onDelivery(String consumerTag, String messageType, long deliveryTag, String replyTo, String correlationId, byte[] body)
            throws IOException {
        // Stamped before parsing, so a delivery that fails still counts.
        lastDeliveryTime = System.currentTimeMillis();
        RemoteCommandReply<Object> reply = new RemoteCommandReply<>();
        try {
            RemoteCommand<?> command;
            try {
                command = objectMapper.readValue(body, RemoteCommand.class);
            } catch (IOException e) {
                throw new ListenerServiceException.BadCommand(body, e);
            }
            LOGGER.info("Running {} for endpoint {}", command.getClass().getSimpleName(),
                    command.getEndpoint() == null ? null : command.getEndpoint().getId());
            reply.setResult(handlers.handle(command));
        } catch (ListenerServiceException e) {
            reply.setException(e);
        } catch (RuntimeException e) {
            reply.setException(new ListenerServiceException(e));
        }
        if (reply.getException() != null) {
            LOGGER.warn("Command failed", reply.getException());
            // The exception travels inside the serialized reply, so the service id and the stack
            // trace are stored on it as plain fields.
            reply.getException().listenerServiceId = handlers.getListenerServiceId();
            StringWriter stacktrace = new StringWriter();
            reply.getException().printStackTrace(new PrintWriter(stacktrace));
            reply.getException().stacktrace = stacktrace.toString();
        }
        // Reached on success and failure alike, so every command that gets this far is answered
        // once under its correlation id.
        replyProvider.reply(replyTo, correlationId, objectMapper.writeValueAsBytes(reply));
    }

    @Override
    public void setReplyProvider(ReplyProvider replyProvider) {
        this.replyProvider = replyProvider;
    }

    @Override
    public long getLastDeliveryTime() {
        return lastDeliveryTime;
    }
}
