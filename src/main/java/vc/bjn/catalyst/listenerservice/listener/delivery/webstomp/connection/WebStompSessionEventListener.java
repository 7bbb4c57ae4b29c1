package vc.bjn.catalyst.listenerservice.listener.delivery.webstomp.connection;

import vc.bjn.catalyst.data.entity.ConnectionShutdownReason;

/**
 * Handles session events on behalf of all consumers.
 */
public interface WebStompSessionEventListener {

    /**
     * Called when an established, held connection hits a transport error.
     */
    void onSessionError();

    /**
     * Called after the session holder has replaced its session.
     */
    void onConnectionReplaced();

    /**
     * Called when the server sends a shutdown frame with a real action.
     */
    void onConnectionForced(ConnectionShutdownReason reason);

}
