package vc.bjn.catalyst.data.entity;

/**
 * A Listener Service registered with Relay.
 */
public class ListenerService extends Asset {
}
