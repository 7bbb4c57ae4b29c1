/*
 * Copies each meeting without its title and description, keeping the id, times, organizer, meeting
 * id, passcode and visibility.
 */
package vc.bjn.catalyst.data.entity.filter;

import vc.bjn.catalyst.data.entity.Meeting;

/**
 * Removes the subject and description of each meeting and keeps the rest.
 */
public class EndpointRedactedMeetingModeFilter extends AbstractEntityListFilter<Meeting> {

	@Override
	protected Meeting filterEntity(Meeting meeting) {
		// A new Meeting, so the command's own list and meetings are left unchanged.
		Meeting filtered = new Meeting();
		filtered.setId(meeting.getId());
		filtered.setStart(meeting.getStart());
		filtered.setEnd(meeting.getEnd());
		filtered.setOrganizerName(meeting.getOrganizerName());
		filtered.setOrganizerEmail(meeting.getOrganizerEmail());
		filtered.setMeetingId(meeting.getMeetingId());
		filtered.setPasscode(meeting.getPasscode());
		filtered.setVisibility(meeting.getVisibility());
		return filtered;
	}
}
