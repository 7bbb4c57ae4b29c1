/*
 * Receives the STOMP session callbacks for one connection and passes session events to a shared,
 * read-only set of listeners. afterConnected records that the connection succeeded and when. A
 * later transport error tells every listener onSessionError only if the connection had lasted at
 * least HOLD_TIME. A text/plain frame that mentions "shutdown" is parsed, and any forced action is
 * passed to every listener through onConnectionForced. Every frame payload is requested as raw
 * bytes, so the frame and exception paths decode text themselves.
 */
package vc.bjn.catalyst.listenerservice.listener.delivery.webstomp.connection;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.util.MimeType;

import vc.bjn.catalyst.common.enums.ConnectionForcedType;
import vc.bjn.catalyst.data.entity.ConnectionShutdownReason;
import vc.bjn.catalyst.listenerservice.listener.delivery.ConnectionShutdownReasonParser;

public class ListenerSessionHandler extends StompSessionHandlerAdapter {

    /**
     * Volatile because afterConnected and the error callbacks may run on different transport
     * threads.
     */
    private volatile boolean wasConnected = false;
    /**
     * Starts at construction time but is only consulted once wasConnected is true, when
     * afterConnected has overwritten it.
     */
    private volatile long connectTime = System.currentTimeMillis();

    private Collection<WebStompSessionEventListener> listeners;

    private final ConnectionShutdownReasonParser reasonParser;

    /**
     * Minimum connected time, in milliseconds, before a transport error counts as a session error.
     * For example, an error 9 000 ms after connecting is suppressed, and one 12 000 ms after
     * connecting notifies the listeners.
     */
    private static final long HOLD_TIME = 10_000L;

    private static final Logger LOGGER = LoggerFactory.getLogger(ListenerSessionHandler.class);

    public ListenerSessionHandler(Collection<WebStompSessionEventListener> listeners,
        ConnectionShutdownReasonParser reasonParser) {

        // The setter wraps the given collection read-only, so callbacks cannot alter the shared
        // listener list.
        setListeners(listeners);
        this.reasonParser = reasonParser;
    }

    @Override
    public void handleException(StompSession session, StompCommand command, StompHeaders headers, byte[] payload, Throwable exception) {
        LOGGER.error("Got an Exception! Command:{} headers={}, payload={}", command, headers, payload, exception);

        // A frame without a content type compares unequal here, so only its headers and bytes are
        // logged.
        if (MimeType.valueOf("text/plain").equals(headers.getContentType())) {
            // Decoded with the platform default charset, unlike handleFrame, which uses UTF-8.
            LOGGER.error("Payload text: {}", new String(payload));
        }

        super.handleException(session, command, headers, payload, exception);
    }

    @Override
    public void handleTransportError(StompSession session, Throwable exception) {
        LOGGER.error("Transport error!", exception);

        // Both conditions must hold. A failure before afterConnected, or within 10 s of it, never
        // reaches the listeners, which avoids an immediate reconnect loop.
        if (this.wasConnected && System.currentTimeMillis() - connectTime >= HOLD_TIME) {
            //notify session that it cant send messages now

            for (WebStompSessionEventListener webStompSessionEventListener : this.getListeners()) {
                webStompSessionEventListener.onSessionError();
            }
        } else {
            // Covers both a connection that never completed and one that dropped within the hold
            // time.
            LOGGER.error("I was disconnected without connecting and holding. Suppressing immediate reconnect.");
        }

    }

    @Override
    public Type getPayloadType(StompHeaders headers) {
        // Makes the STOMP client hand every frame body to handleFrame as a byte[].
        return byte[].class;
    }

    @Override
    public void handleFrame(StompHeaders headers, Object payload) {

        // getPayloadType guarantees byte[]; a frame with an empty body comes with a null payload.
        LOGGER.debug("handleFrame: headers={}, payload={}", headers, payload == null ? null : new String((byte[]) payload));

        // The null check comes first because a frame with no body has no payload to decode.
        if (payload != null && headers.getContentType().equals(MimeType.valueOf("text/plain"))) {

            String content;

            try {
                // The catch below is a fallback only. UTF-8 is a charset every JVM must support,
                // so it is not expected to run.
                content = new String((byte[]) payload, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                content = new String((byte[]) payload);
            }

            // This is a case-sensitive substring match: "Shutdown" alone would not be treated as a
            // disconnect frame, and such frames also skip the super call below.
            if (!content.contains("shutdown")) {
                //we define this as not a disconnect frame!
                return;
            }

            ConnectionShutdownReason reason = this.reasonParser.parseDisconnectString(content);

            // A parsed reason with action NONE is ignored, even though the text mentioned
            // "shutdown".
            if (reason.getAction() != ConnectionForcedType.NONE) {
                LOGGER.info("Got a forced shutdown frame. Action={}, message={}", reason.getAction(), reason.getMessage());

                for (WebStompSessionEventListener listener : this.getListeners()) {
                    listener.onConnectionForced(reason);
                }

            }

        }

        // Reached by non-text frames, empty frames, and shutdown frames whether or not they
        // carried a forced action.
        super.handleFrame(headers, payload);
    }

    @Override
    public void afterConnected(StompSession session, StompHeaders connectedHeaders) {
        // Setting wasConnected arms the transport-error path. The timestamp starts the HOLD_TIME
        // window.
        this.wasConnected = true;
        this.connectTime = System.currentTimeMillis();

        super.afterConnected(session, connectedHeaders);
    }

    public Collection<WebStompSessionEventListener> getListeners() {
        return listeners;
    }

    public void setListeners(Collection<WebStompSessionEventListener> listeners) {
        // The wrapper is a read-only view over the caller's collection, so getListeners reflects
        // it without allowing changes through this handler.
        this.listeners = Collections.unmodifiableCollection(listeners);
    }

}
