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
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;

/**
 * Builds the "Bookings" document that a Cisco/Tandberg endpoint takes at
 * <code>/bookingsputxml</code>: one booking per meeting, each with one call that dials the meeting.
 */
@Component
public class TandbergBookingsDocumentFactory {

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
			throw new IllegalStateException(e);
		}
		Element bookings = document.createElement("Bookings");
		document.appendChild(bookings);
		for (Meeting meeting : meetings) {
			Element booking = append(bookings, "Booking", null);
			append(booking, "Id", meeting.getId());
			append(booking, "Title", meeting.getTitle());
			append(booking, "Agenda", meeting.getDescription());
			append(booking, "Privacy", meeting.getVisibility() == MeetingVisibility.PRIVATE ? "Private" : "Public");
			Element organizer = append(booking, "Organizer", null);
			append(organizer, "Name", meeting.getOrganizerName());
			append(organizer, "Email", meeting.getOrganizerEmail());
			Element time = append(booking, "Time", null);
			append(time, "StartTime", TIME_FORMAT.print(meeting.getStart()));
			append(time, "StartTimeBuffer", String.valueOf(startBufferTime));
			append(time, "EndTime", TIME_FORMAT.print(meeting.getEnd()));
			Element call = append(append(append(booking, "DialInfo", null), "Calls", null), "Call", null);
			append(call, "Number", dialStyle.getDialString(meeting));
			append(call, "Protocol", SignalingProtocol.getForEndpoint(endpoint, "Auto", "H323", "SIP"));
		}
		return document;
	}

	/**
	 * @return the new child; a null text leaves it empty
	 */
	private static Element append(Element parent, String name, String text) {
		Element child = parent.getOwnerDocument().createElement(name);
		if (text != null) {
			child.setTextContent(text);
		}
		parent.appendChild(child);
		return child;
	}
}
