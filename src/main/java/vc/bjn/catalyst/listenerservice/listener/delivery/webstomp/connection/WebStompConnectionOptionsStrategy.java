package vc.bjn.catalyst.listenerservice.listener.delivery.webstomp.connection;

/**
 * Gives the broker nodes to try, in order, each time a session is created.
 */
public interface WebStompConnectionOptionsStrategy {

    /**
     * An empty array leaves no node to try.
     */
    WebStompConnectionOptions[] getWebStompConnectionOptions();
}
