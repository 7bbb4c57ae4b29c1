/*
 * Checks what each privacy mode's filter keeps of a fully populated meeting. The mode's filter
 * class is instantiated reflectively and applied to a one-element list, which must come back with
 * exactly one element. PRIVATE keeps only start, end and the organizer's name and email, and it
 * leaves the meeting it was given unchanged. REDACTED clears only the title and description.
 */
package vc.bjn.catalyst.common.enums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;

import vc.bjn.catalyst.data.entity.Meeting;

public class EndpointMeetingPrivacyModeTest {

	private static final DateTime START = new DateTime(2026, 12, 14, 9, 0);

	private static Meeting meeting() {
		Meeting meeting = new Meeting();
		meeting.setId("m1");
		meeting.setTitle("Budget review");
		meeting.setDescription("Numbers for next year");
		meeting.setStart(START);
		meeting.setEnd(START.plusHours(1));
		meeting.setOrganizerName("Ann Organizer");
		meeting.setOrganizerEmail("ann@acme.example");
		meeting.setMeetingId(1234567L);
		meeting.setPasscode("4321");
		meeting.setVisibility(MeetingVisibility.PRIVATE);
		return meeting;
	}

	private static Meeting filter(EndpointMeetingPrivacyMode mode, Meeting meeting) throws ReflectiveOperationException {
		// newInstance needs an accessible no-argument constructor on the filter class; if it
		// fails, the ReflectiveOperationException fails the test.
		List<Meeting> filtered = mode.getFilterClass().newInstance().filter(Collections.singletonList(meeting));
		assertEquals(1, filtered.size());
		return filtered.get(0);
	}

	@Test
	public void privateKeepsOnlyTimesAndOrganizer() throws ReflectiveOperationException {
		Meeting meeting = meeting();
		Meeting filtered = filter(EndpointMeetingPrivacyMode.PRIVATE, meeting);

		assertEquals(START, filtered.getStart());
		assertEquals(START.plusHours(1), filtered.getEnd());
		assertEquals("Ann Organizer", filtered.getOrganizerName());
		assertEquals("ann@acme.example", filtered.getOrganizerEmail());
		assertNull(filtered.getId());
		assertNull(filtered.getTitle());
		assertNull(filtered.getDescription());
		assertNull(filtered.getMeetingId());
		assertNull(filtered.getPasscode());
		// Reading the original's title after filtering shows the filter returned a cleared copy
		// rather than clearing the input in place.
		assertEquals("the given meeting stays whole", "Budget review", meeting.getTitle());
	}

	@Test
	public void redactedRemovesSubjectAndDescriptionOnly() throws ReflectiveOperationException {
		Meeting filtered = filter(EndpointMeetingPrivacyMode.REDACTED, meeting());

		assertNull(filtered.getTitle());
		assertNull(filtered.getDescription());
		assertEquals("m1", filtered.getId());
		assertEquals(START, filtered.getStart());
		assertEquals(START.plusHours(1), filtered.getEnd());
		assertEquals("Ann Organizer", filtered.getOrganizerName());
		assertEquals("ann@acme.example", filtered.getOrganizerEmail());
		// Boxed to match the getter's object type, which can be null, as the PRIVATE test shows.
		assertEquals(Long.valueOf(1234567L), filtered.getMeetingId());
		assertEquals("4321", filtered.getPasscode());
		assertEquals(MeetingVisibility.PRIVATE, filtered.getVisibility());
	}
}
