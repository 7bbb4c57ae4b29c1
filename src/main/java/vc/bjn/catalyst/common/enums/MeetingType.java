package vc.bjn.catalyst.common.enums;

import vc.bjn.doc.annotations.DocComment;

/**
 * Each type pairs a meeting-number pattern with an OAuth role. The two Primetime types share the
 * same pattern, so a number alone cannot tell them apart. For example, "ab12345" matches both,
 * while "12345" matches only MEETME.
 */
public enum MeetingType {
	@DocComment("a normal Acme meeting")
	MEETME("\\d{5,}", null),

	@DocComment("a Presenter in an Acme Primetime event")
	PRIMETIME_ATTENDEE("(?i)[a-z]{2}\\d{5,}", "attendee"),

	@DocComment("an Attendee in an Acme Primetime event")
	PRIMETIME_PANELIST("(?i)[a-z]{2}\\d{5,}", "panelist");

	private final String pattern;
	private final String oauthRole;

	private MeetingType(String pattern, String oauthRole) {
		this.pattern = pattern;
		this.oauthRole = oauthRole;
	}

	/**
	 * @return a regular expression representing all meeting numbers for this <code>MeetingType</code>
	 */
	public String getPattern() {
		return pattern;
	}

	/**
	 * @return the OAuth role for this <code>MeetingType</code>, or <code>null</code> if it has none
	 */
	public String getOauthRole() {
		return oauthRole;
	}

}
