package vc.bjn.catalyst.common.enums;

/**
 * What the broker asked for when it forced a connection closed. NONE means the close is not a
 * request of Relay's, for example a broker restart.
 */
public enum ConnectionForcedType {
	/**
	 * ListenerServiceMain.shutdown ends the process for either value alike.
	 */
	NONE,
	SHUTDOWN
}
