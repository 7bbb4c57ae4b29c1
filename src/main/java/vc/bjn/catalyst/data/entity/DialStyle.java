package vc.bjn.catalyst.data.entity;

/**
 * How an endpoint dials a meeting: a pattern in which <code>{meetingId}</code> and
 * <code>{passcode}</code> stand for the meeting's values, e.g.
 * <code>{meetingId}.{passcode}@video.example</code>.
 */
public class DialStyle {

	private String pattern;

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	/**
	 * @return the dial string for the meeting; a missing value is left out
	 */
	public String getDialString(Meeting meeting) {
		return pattern
				.replace("{meetingId}", meeting.getMeetingId() == null ? "" : String.valueOf(meeting.getMeetingId()))
				.replace("{passcode}", meeting.getPasscode() == null ? "" : meeting.getPasscode());
	}
}
