/*
 * Turns a list of meetings into a DOM document with a Bookings root and one Booking per meeting,
 * in list order. Each Booking holds the meeting's id, title, agenda, privacy, organizer, times and
 * a single call. The dial string comes from the DialStyle and the protocol only from the endpoint,
 * so every booking carries the same protocol. An empty list yields a Bookings element with no
 * children.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import vc.bjn.catalyst.common.enums.MeetingVisibility;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.marshal.XmlUtils;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;

/**
 * Builds the "Bookings" document that a Cisco/Tandberg endpoint takes at
 * <code>/bookingsputxml</code>: one booking per meeting, each with one call that dials the meeting.
 */
@Component
public class TandbergBookingsDocumentFactory {

	/**
	 * Prints in UTC without milliseconds and ends in Z, so a start of 09:30:15.500 at UTC+2 prints
	 * its time as 07:30:15Z.
	 */
	private static final DateTimeFormatter TIME_FORMAT = ISODateTimeFormat.dateTimeNoMillis().withZone(DateTimeZone.UTC);

	/**
	 * @param startBufferTime
	 *            seconds before the start at which the endpoint offers to join
	 */
	public Document createBookings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, int startBufferTime) {
		Document document;
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			// Made unchecked so callers need not declare it; the default factory is given no
			// settings here.
			throw new IllegalStateException(e);
		}
		Element bookings = document.createElement("Bookings");
		document.appendChild(bookings);
		for (Meeting meeting : meetings) {
			Element booking = XmlUtils.appendElement(bookings, null, "Booking", null);
			XmlUtils.appendElement(booking, null, "Id", meeting.getId());
			XmlUtils.appendElement(booking, null, "Title", meeting.getTitle());
			XmlUtils.appendElement(booking, null, "Agenda", meeting.getDescription());
			// Only PRIVATE maps to Private; any other visibility, null included, is written as
			// Public.
			XmlUtils.appendElement(booking, null, "Privacy",
					meeting.getVisibility() == MeetingVisibility.PRIVATE ? "Private" : "Public");
			Element organizer = XmlUtils.appendElement(booking, null, "Organizer", null);
			XmlUtils.appendElement(organizer, null, "Name", meeting.getOrganizerName());
			XmlUtils.appendElement(organizer, null, "Email", meeting.getOrganizerEmail());
			Element time = XmlUtils.appendElement(booking, null, "Time", null);
			XmlUtils.appendElement(time, null, "StartTime", TIME_FORMAT.print(meeting.getStart()));
			// Written as the plain number of seconds, so 300 has the endpoint offer to join five
			// minutes before the start.
			XmlUtils.appendElement(time, null, "StartTimeBuffer", String.valueOf(startBufferTime));
			XmlUtils.appendElement(time, null, "EndTime", TIME_FORMAT.print(meeting.getEnd()));
			Element calls = XmlUtils.appendElement(XmlUtils.appendElement(booking, null, "DialInfo", null), null, "Calls", null);
			Element call = XmlUtils.appendElement(calls, null, "Call", null);
			XmlUtils.appendElement(call, null, "Number", dialStyle.getDialString(meeting));
			XmlUtils.appendElement(call, null, "Protocol", SignalingProtocol.getForEndpoint(endpoint, "Auto", "H323", "SIP"));
		}
		return document;
	}
}
