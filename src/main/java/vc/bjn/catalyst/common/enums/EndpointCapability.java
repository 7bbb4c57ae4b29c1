package vc.bjn.catalyst.common.enums;

/**
 * What an endpoint can be asked to do beyond dialing and hanging up.
 */
public enum EndpointCapability {
	/**
	 * Declared order sets ordinal(); reordering changes any stored ordinal values.
	 */
	MUTE_MICROPHONE,
	CALENDAR_PUSH
}
