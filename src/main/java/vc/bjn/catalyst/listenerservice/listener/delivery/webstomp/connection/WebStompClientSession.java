/*
 * Pairs a STOMP session with the WebSocket client that opened it so that terminate can end both;
 * either may be null, and terminate skips whichever is missing.
 */
package vc.bjn.catalyst.listenerservice.listener.delivery.webstomp.connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/**
 * A STOMP session and the client that holds its connection.
 */
public class WebStompClientSession {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebStompClientSession.class);

    private WebSocketStompClient stompClient;
    private StompSession stompSession;

    public void setStompClient(WebSocketStompClient stompClient) {
        this.stompClient = stompClient;
    }

    public StompSession getStompSession() {
        return stompSession;
    }

    public void setStompSession(StompSession stompSession) {
        this.stompSession = stompSession;
    }

    /**
     * Disconnects the session and stops its client.
     */
    public void terminate() {
        // A failed disconnect is only logged, and the finally block stops the client even then, so
        // the disconnect error never reaches the caller.
        try {
            if (stompSession != null && stompSession.isConnected()) {
                stompSession.disconnect();
            }
        } catch (RuntimeException e) {
            LOGGER.warn("Error disconnecting the STOMP session", e);
        } finally {
            if (stompClient != null) {
                stompClient.stop();
            }
        }
    }
}
