package vc.bjn.catalyst.common.enums;

/**
 * Whether meetings pushed to an endpoint turn on its calendar.
 */
public enum CalendarPushMode {
	/**
	 * Endpoint may also hold null, which is neither value.
	 */
	DISABLED,
	ENABLED
}
