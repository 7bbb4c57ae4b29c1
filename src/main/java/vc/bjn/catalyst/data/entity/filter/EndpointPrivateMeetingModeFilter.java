package vc.bjn.catalyst.data.entity.filter;

import vc.bjn.catalyst.data.entity.Meeting;

/**
 * Keeps only the start and end time and the organizer of each meeting.
 */
public class EndpointPrivateMeetingModeFilter extends AbstractEntityListFilter<Meeting> {

	@Override
	protected Meeting filterEntity(Meeting meeting) {
		// A fresh Meeting, so id, title, meeting id, passcode and visibility are all null.
		Meeting filtered = new Meeting();
		filtered.setStart(meeting.getStart());
		filtered.setEnd(meeting.getEnd());
		filtered.setOrganizerName(meeting.getOrganizerName());
		filtered.setOrganizerEmail(meeting.getOrganizerEmail());
		return filtered;
	}
}
