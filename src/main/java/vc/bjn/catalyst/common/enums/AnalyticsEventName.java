/*
 * Analytics event constants, each holding the display label that getEventName returns.
 */
package vc.bjn.catalyst.common.enums;

/**
 * Analytics event names and their display names.
 */
public enum AnalyticsEventName {
	JOIN("Join"),
	HANGUP("Hang up"),
	SCHEDULE("Schedule"),
	MUTE_MIC("Mute mic"),
	UNMUTE_MIC("Unmute mic"),
	INSERT_ENDPOINT("Insert Endpoint"),
	DELETE_ENDPOINT("Delete Endpoint"),

	/**
	 * The lone semicolon closes the constant list, so every constant can keep a trailing comma.
	 */
	;

	private final String eventName;

	private AnalyticsEventName(String eventName) {
		this.eventName = eventName;
	}

	public String getEventName() {
		return eventName;
	}

}
