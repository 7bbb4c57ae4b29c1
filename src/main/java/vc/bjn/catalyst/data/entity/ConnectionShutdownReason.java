/*
 * Holds what Relay asked for when it closed the connection and its message, both fixed at
 * construction, for the shutdown path to log.
 */
package vc.bjn.catalyst.data.entity;

import vc.bjn.catalyst.common.enums.ConnectionForcedType;

/**
 * Why Relay closed the listener's connection.
 */
public class ConnectionShutdownReason {

	private final ConnectionForcedType action;
	private final String message;

	public ConnectionShutdownReason(ConnectionForcedType action, String message) {
		this.action = action;
		this.message = message;
	}

	public ConnectionForcedType getAction() {
		return action;
	}

	public String getMessage() {
		return message;
	}
}
