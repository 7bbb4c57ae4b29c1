/*
 * Holds one meeting's details as Relay sends them in a push command. The privacy filters build a
 * new Meeting from a chosen subset of these fields, so every field left out stays null in the
 * copy.
 */
package vc.bjn.catalyst.data.entity;

import org.joda.time.DateTime;

import vc.bjn.catalyst.common.enums.MeetingVisibility;

/**
 * A scheduled meeting that Relay pushes to endpoints.
 */
public class Meeting implements Identifiable {

	/**
	 * The redacted filter copies this id; the private filter leaves it null.
	 */
	private String id;
	/**
	 * Both privacy filters leave the title and description null in their copies.
	 */
	private String title;
	private String description;
	private DateTime start;
	private DateTime end;
	private String organizerName;
	private String organizerEmail;
	/**
	 * A Long so that it can be absent; DialStyle then puts an empty string where {meetingId}
	 * stood, e.g. "{meetingId}.{passcode}" with meeting id 42 and no passcode gives "42.".
	 */
	private Long meetingId;
	private String passcode;
	private MeetingVisibility visibility;

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public DateTime getStart() {
		return start;
	}

	public void setStart(DateTime start) {
		this.start = start;
	}

	public DateTime getEnd() {
		return end;
	}

	public void setEnd(DateTime end) {
		this.end = end;
	}

	public String getOrganizerName() {
		return organizerName;
	}

	public void setOrganizerName(String organizerName) {
		this.organizerName = organizerName;
	}

	public String getOrganizerEmail() {
		return organizerEmail;
	}

	public void setOrganizerEmail(String organizerEmail) {
		this.organizerEmail = organizerEmail;
	}

	public Long getMeetingId() {
		return meetingId;
	}

	public void setMeetingId(Long meetingId) {
		this.meetingId = meetingId;
	}

	public String getPasscode() {
		return passcode;
	}

	public void setPasscode(String passcode) {
		this.passcode = passcode;
	}

	public MeetingVisibility getVisibility() {
		return visibility;
	}

	public void setVisibility(MeetingVisibility visibility) {
		this.visibility = visibility;
	}
}
