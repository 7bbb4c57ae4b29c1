package vc.bjn.catalyst.data.message.command;

import java.util.List;

import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Meeting;

/**
 * Push the endpoint's meetings to it; the result tells whether they were pushed.
 */
public class PushMeetingsCommand extends RemoteCommand<Boolean> {

	private DialStyle dialStyle;
	/**
	 * Null is treated as no meetings; the list is filtered by the endpoint's privacy mode before
	 * pushing.
	 */
	private List<Meeting> meetings;
	/**
	 * Push even while the endpoint is in a call.
	 */
	private boolean force;

	public DialStyle getDialStyle() {
		return dialStyle;
	}

	public void setDialStyle(DialStyle dialStyle) {
		this.dialStyle = dialStyle;
	}

	public List<Meeting> getMeetings() {
		return meetings;
	}

	public void setMeetings(List<Meeting> meetings) {
		this.meetings = meetings;
	}

	public boolean isForce() {
		return force;
	}

	public void setForce(boolean force) {
		this.force = force;
	}
}
