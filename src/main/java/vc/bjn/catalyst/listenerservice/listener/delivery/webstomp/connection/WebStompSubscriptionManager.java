/*
 * Keeps one STOMP subscription per topic on a shared session holder, hands each incoming frame to
 * that topic's DeliveryHandler and acks or nacks it by message id. The map from topic to frame
 * handler is the shared state. startConsumerForQueue fills it, isHealthy reads each handler's last
 * delivery time, onConnectionReplaced cancels and resubscribes every entry, and onConnectionForced
 * empties it before shutting the service down. Health is measured from connectTime, which gives a
 * two-minute grace period after the first subscription and after each connection replacement.
 * Replies to deliveries go out on the same session through the frame handler's reply method.
 */
package vc.bjn.catalyst.listenerservice.listener.delivery.webstomp.connection;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.ConnectionShutdownReason;
import vc.bjn.catalyst.listenerservice.ListenerServiceMain;
import vc.bjn.catalyst.listenerservice.listener.delivery.AbstractTenaciousConsumerManager;
import vc.bjn.catalyst.listenerservice.listener.delivery.DeliveryHandler;
import vc.bjn.catalyst.listenerservice.listener.delivery.ReplyProvider;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionParams;

@Component
@EnableScheduling
@Profile(value = "webstomp")
public class WebStompSubscriptionManager extends AbstractTenaciousConsumerManager implements WebStompSessionEventListener  {

    @Autowired
    private WebStompSessionHolder session;

    @Value("${amqp.username}")
    private String amqpUsername;

    @Value("${log.http:false}")
    private boolean logFrames;

    /**
     * Start of the two-minute grace window in isHealthy; volatile so a write from a session
     * callback is seen by a health check on another thread.
     */
    protected volatile long connectTime = System.currentTimeMillis();

    private static final Logger LOGGER = LoggerFactory.getLogger(WebStompSubscriptionManager.class);

    /**
     * Keyed by topic, so subscribing a topic again overwrites its entry; a plain HashMap with no
     * locking around it.
     */
    private Map<String, ListenerFrameHandler> topicToHandlerMap = new HashMap<>();

    @Override
    public boolean checkConsumers() {
        // On an unhealthy result the session is reset and false is returned, so the caller learns
        // the consumers failed this round.
        if (!isHealthy()) {
            LOGGER.warn("Subscription is unhealthy. Restarting connection!");
            session.reset();
            return false;
        }
        return true;
    }

    @Override
    public void startConsumerForQueue(DeliveryHandler delegate, String topic) throws IOException {
        // Only the first subscription restarts the grace window; topics added to a running
        // connection keep the earlier connectTime.
        if (topicToHandlerMap.isEmpty()) {
            connectTime = System.currentTimeMillis();
        }
        final ListenerFrameHandler handler = subscribe(delegate, topic);
        topicToHandlerMap.put(topic, handler);
    }

    @Override
    public boolean isHealthy() {
        LOGGER.info("Checking subscription health");
        final long now = System.currentTimeMillis();
        // Within 120000 ms of connectTime the check passes without looking at the session or
        // deliveries, e.g. connectTime 1,000,000 and now 1,100,000 counts as healthy.
        if (connectTime > now - 2 * 60 * 1000) {
            return true;
        }
        // If getting the session throws, the error is logged and the check goes on to the delivery
        // times.
        try {
            if (!session.getSession().isConnected()) {
                return false;
            }
        } catch (IOException | EncryptionException e) {
            LOGGER.error("Error in health check", e);
        }
        // One topic with no delivery in the last two minutes makes the whole manager unhealthy;
        // with an empty map the loop does nothing and the result is true.
        for (Entry<String, ListenerFrameHandler> entry : topicToHandlerMap.entrySet()) {
            final ListenerFrameHandler frameHandler = entry.getValue();
            final DeliveryHandler deliveryHandler = frameHandler.getDeliveryHandler();
            if (deliveryHandler.getLastDeliveryTime() < now - 2 * 60 * 1000) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onSessionError() {
        session.reset();  // This will reset us and attempt to reconnect.
    }

    @Override
    public void onConnectionReplaced() {
        LOGGER.info("Connection has been replaced. Restarting subscriptions.");
        // Restarting the window first keeps the health check from failing before the new
        // subscriptions have had time to deliver.
        connectTime = System.currentTimeMillis();
        final Iterator<Entry<String, ListenerFrameHandler>> iterator = topicToHandlerMap.entrySet().iterator();
        while (iterator.hasNext()) {
            final Entry<String, ListenerFrameHandler> entry = iterator.next();
            String topic = entry.getKey();
            ListenerFrameHandler frameHandler = entry.getValue();

            // Cancel first.
            frameHandler.cancel();

            // The same DeliveryHandler is reused; startConsumerForQueue overwrites the value for a
            // key that already exists, which leaves the map's structure unchanged during
            // iteration, and because the map is non-empty it leaves connectTime alone.
            DeliveryHandler handler = entry.getValue().getDeliveryHandler();
            try {
                // On IOException the cancelled handler stays in the map, so frames it still gets
                // are nacked until a later replacement subscribes again.
                startConsumerForQueue(handler, topic);
            } catch (IOException e) {
                // This could get ugly.  Hopefully, when we go again, it succeeds.
                LOGGER.error("Error starting up new subscription.  Better luck next time.", e);
            }
        }
    }

    /**
     * Destination becomes /exchange/<amqpUsername>$catalyst.listener/<topic>, with the topic as
     * queue name, at most 20 unacknowledged messages and per-message client acks;
     * EncryptionException is wrapped so callers only handle IOException.
     */
    private ListenerFrameHandler subscribe(DeliveryHandler listenerDeliveryHandler, String topic) throws IOException {
        StompHeaders subscribeHeaders = new StompHeaders();

        String exchangeName = amqpUsername + "$catalyst.listener";
        String topicName = exchangeName + "/" + topic;
        ListenerFrameHandler newHandler = new ListenerFrameHandler(listenerDeliveryHandler, exchangeName, topic);
        subscribeHeaders.setDestination("/exchange/" + topicName);
        subscribeHeaders.set("x-queue-name", topic);
        subscribeHeaders.setId(AmqpConnectionParams.generateConsumerTag(newHandler, topic));
        subscribeHeaders.set("prefetch-count", "20");
        // With client-individual each message is acknowledged on its own by id, which is what ack
        // and nack in the frame handler rely on.
        subscribeHeaders.setAck("client-individual");

        try {
            LOGGER.info("Subscribing to " + topic);
            session.subscribe(subscribeHeaders, newHandler);
            LOGGER.info("Subscription to {} complete", topic);
            return newHandler;
        } catch (EncryptionException e) {
            LOGGER.error("Unable to subscribe due to encryption problems", e);
            throw new IOException(e);
        }
    }

    /**
     * Handles frames for one topic and also serves as its DeliveryHandler's ReplyProvider, so
     * replies leave on the same exchange; once cancelled it nacks every frame it still gets.
     */
    final class ListenerFrameHandler implements StompFrameHandler, ReplyProvider {

        private DeliveryHandler listenerDeliveryHandler;
        private String topic;
        private String exchange;
        /**
         * Volatile so a cancel made during reconnection is seen by the thread delivering frames.
         */
        private volatile boolean isCancelled = false;

        public ListenerFrameHandler(DeliveryHandler listenerDeliveryHandler, String exchange, String topic) {
            this.listenerDeliveryHandler = listenerDeliveryHandler;
            this.exchange = exchange;
            this.topic = topic;
            // Each new frame handler registers itself, so after a resubscription the delivery
            // handler is given the new one.
            listenerDeliveryHandler.setReplyProvider(this);
        }

        public void cancel() {
            isCancelled = true;
        }

        @Override
        public Type getPayloadType(StompHeaders headers) {
            // Requesting byte[] makes the payload arrive as raw bytes, which handleFrame casts.
            return byte[].class;
        }

        @Override
        public void handleFrame(StompHeaders headers, Object payload) {
            if (logFrames) {
                try {
                    // The payload is decoded as UTF-8 only for the log line; if that fails the raw
                    // object is logged.
                    LOGGER.debug("Frame! headers={}, payload={}", headers, payload != null ? new String((byte[]) payload, "UTF-8") : "(null)");
                } catch (UnsupportedEncodingException e) {
                    LOGGER.debug("Frame! headers={}, payload={}", headers, payload);
                }
            }
            if (isCancelled) {
                LOGGER.error("I [{}] got a frame for topic {} even though I'm supposed to be cancelled! Ignoring it.", System.identityHashCode(this), topic);
                nack(headers.getMessageId());
                return;
            }
            // Frames without a payload, destination or reply-to cannot be delivered. They are acked
            // so they are dropped, not redelivered.
            String destination = headers.getFirst("destination");
            if (payload != null && destination != null && headers.getFirst("reply-to") != null) {
                // Get just the basename of the destination as the message type.
                String messageType = destination.substring(destination.lastIndexOf("/") + 1);
                byte[] body = (byte[]) payload;
                try {
                    // The reply-to header with "/reply-queue/" removed becomes the queue name
                    // later passed to reply; the ack is sent only after onDelivery returns, and an
                    // IOException leads to a nack.
                    listenerDeliveryHandler.onDelivery(null, messageType, 0, headers.getFirst("reply-to").replace("/reply-queue/", ""), headers.getFirst("correlation-id"), body);
                    ack(headers.getMessageId());
                } catch (IOException e) {
                    LOGGER.error("Error processing delivery.", e);
                    nack(headers.getMessageId());
                }
            } else {
                ack(headers.getMessageId());
            }
        }

        /**
         * Failures are only logged, so a lost ack is not retried here.
         */
        private void ack(String id) {
            try {
                session.getSession().acknowledge(id, true);
            } catch (IOException | EncryptionException e) {
                LOGGER.error("Error sending ack for message id {}", id);
            }
        }

        private void nack(String id) {
            try {
                session.getSession().acknowledge(id, false);
            } catch (IOException | EncryptionException e) {
                LOGGER.error("Error sending nack for message id {}", id);
            }
        }

        @Override
        public void reply(String queueName, String correlationId, byte[] response) {
            StompHeaders headers = new StompHeaders();
            // Replies go to the exchange this handler subscribed on and carry the delivery's
            // correlation id.
            headers.setDestination("/exchange/" + exchange + "/" + queueName);
            headers.set("correlation-id", correlationId);
            try {
                if (logFrames) {
                    LOGGER.debug("Sending response on queue {} with headers {} and content {}", queueName, headers, response);
                }
                session.getSession().send(headers, response);
            } catch (IOException | EncryptionException e) {
                LOGGER.error("Error when responding to command", e);
            }
        }

        public DeliveryHandler getDeliveryHandler() {
            return listenerDeliveryHandler;
        }

        public boolean isCancelled() {
            return isCancelled;
        }
    }

    @Override
    public void onConnectionForced(ConnectionShutdownReason reason) {
        // The map is emptied before shutdown, so any health check still running sees no topics.
        topicToHandlerMap.clear();
        ListenerServiceMain.shutdown(reason);
    }
}
