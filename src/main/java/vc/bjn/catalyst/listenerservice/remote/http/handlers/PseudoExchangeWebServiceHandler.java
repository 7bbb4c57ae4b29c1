/*
 * Serves a SOAP calendar behind an NTLM handshake that is bound to the connection. `service` reads
 * the Authorization header and runs the type 1 and type 3 steps through `NtlmManager`. It keeps
 * the pending challenge, and then the signed-in user, as attributes of the Grizzly connection.
 * Only when a user is stored does it hand the request to `answer`. `answer` parses the SOAP body,
 * picks the operation and builds the reply, with `findItems` and `getItems` adding `calendarItem`
 * elements for the user's pushed meetings. Ids from `itemId` depend on list order, so FindItem and
 * GetItem must see the meetings in the same order.
 */
package vc.bjn.catalyst.listenerservice.remote.http.handlers;

import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.Grizzly;
import org.glassfish.grizzly.attributes.Attribute;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import vc.bjn.catalyst.common.marshal.XmlUtils;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.handler.Handlers;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.AuthenticationMessage;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.ChallengeMessage;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.NegotiationMessage;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.NtlmLogonException;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.NtlmManager;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.UserDetails;

/**
 * The Exchange Web Services path that Polycom endpoints read their calendar from. Clients sign in
 * with NTLM, which holds for the connection; then FindItem (a calendar view) and GetItem answer,
 * as EWS SOAP, with the meetings last pushed to the signed-in endpoint.
 */
@Component
@Profile("default")
public class PseudoExchangeWebServiceHandler extends HttpHandlerBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(PseudoExchangeWebServiceHandler.class);

    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String MESSAGES = "http://schemas.microsoft.com/exchange/services/2006/messages";
    private static final String TYPES = "http://schemas.microsoft.com/exchange/services/2006/types";

    /**
     * Times are written in UTC without milliseconds, in the form yyyy-MM-ddTHH:mm:ssZ.
     */
    private static final DateTimeFormatter TIME_FORMAT = ISODateTimeFormat.dateTimeNoMillis().withZone(DateTimeZone.UTC);

    /**
     * State tied to the connection: the challenge lives from the type 1 request to the type 3
     * request, and the user from a good type 3 until the next type 1. The client must therefore
     * keep one connection open for the whole handshake.
     */
    private static final Attribute<ChallengeMessage> CHALLENGE = Grizzly.DEFAULT_ATTRIBUTE_BUILDER.createAttribute("ews.ntlm.challenge");
    private static final Attribute<UserDetails> USER = Grizzly.DEFAULT_ATTRIBUTE_BUILDER.createAttribute("ews.ntlm.user");

    @Autowired
    private NtlmManager ntlmManager;

    @Autowired
    private Handlers handlers;

    @Override
    public String getMapping() {
        return "/EWS/Exchange.asmx";
    }

    @Override
    public void service(Request request, Response response) throws Exception {
        Connection<?> connection = request.getContext().getConnection();
        String authorization = request.getHeader("Authorization");
        if (authorization != null && authorization.startsWith("NTLM ")) {
            // Everything after "NTLM " is the Base64 of a raw NTLM message.
            byte[] message = Base64.getDecoder().decode(authorization.substring(5).trim());
            // Byte 8 is the low byte of the little-endian message type that follows the 8-byte
            // signature, so 1 marks a type 1 negotiation. A type 3 message has 3 here and falls
            // through.
            if (message.length > 8 && message[8] == 1) {
                // A new negotiation drops any earlier sign-in, so a failed retry cannot go on as
                // the old user.
                USER.remove(connection);
                ChallengeMessage challenge = ntlmManager.getChallenge(new NegotiationMessage(message));
                CHALLENGE.set(connection, challenge);
                unauthorized(response, challenge.getWwwAuthenticateHeaderValue());
                return;
            }
            // Taking the challenge out means it answers at most one type 3 message. A type 3
            // message with no pending challenge is ignored and falls through to the user check.
            ChallengeMessage challenge = CHALLENGE.remove(connection);
            if (challenge != null) {
                try {
                    USER.set(connection, ntlmManager.getUser(new AuthenticationMessage(message, challenge)));
                } catch (NtlmLogonException | IllegalArgumentException e) {
                    // A refused sign-in leaves no user, so the check below sends a bare 401.
                    LOGGER.info("EWS sign-in refused: {}", e.getMessage());
                }
            }
        }
        // Later requests on the same connection need no Authorization header, since the user stays
        // on the connection.
        UserDetails user = USER.get(connection);
        if (user == null) {
            // A bare "NTLM" challenge asks the client to start the handshake.
            unauthorized(response, "NTLM");
            return;
        }
        // Meetings are looked up by the signed-in user name.
        answer(request, response, handlers.getPushedMeetings(user.getUsername()));
    }

    private static void unauthorized(Response response, String wwwAuthenticate) {
        // The 401 has an empty body; only the header matters to the client.
        response.setStatus(401);
        response.setHeader("WWW-Authenticate", wwwAuthenticate);
        response.setContentLength(0);
    }

    /**
     * Answers FindItem and GetItem from the meetings, and any other operation with a SOAP fault.
     */
    private void answer(Request request, Response response, List<Meeting> meetings) throws Exception {
        // Namespace awareness is needed because the lookups use namespace URIs and `getLocalName`.
        // Without it, `getLocalName` returns null for parsed elements.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document soapRequest = factory.newDocumentBuilder().parse(request.getInputStream());
        // The operation is the first element child of the SOAP Body. With no Body, `item(0)` is
        // null and `firstChild` gives null.
        Element operation = firstChild((Element) soapRequest.getElementsByTagNameNS(SOAP, "Body").item(0));

        Document soapResponse = factory.newDocumentBuilder().newDocument();
        Element body = (Element) soapResponse.appendChild(soapResponse.createElementNS(SOAP, "s:Envelope"))
                .appendChild(soapResponse.createElementNS(SOAP, "s:Body"));
        // A missing operation yields an empty name, which takes the fault branch.
        String name = operation == null ? "" : operation.getLocalName();
        if ("FindItem".equals(name) || "GetItem".equals(name)) {
            // For FindItem this builds m:FindItemResponse / m:ResponseMessages /
            // m:FindItemResponseMessage; GetItem follows the same pattern.
            Element messages = XmlUtils.appendElement(XmlUtils.appendElement(body, MESSAGES, "m:" + name + "Response", null),
                    MESSAGES, "m:ResponseMessages", null);
            Element message = XmlUtils.appendElement(messages, MESSAGES, "m:" + name + "ResponseMessage", null);
            message.setAttribute("ResponseClass", "Success");
            XmlUtils.appendElement(message, MESSAGES, "m:ResponseCode", "NoError");
            if ("FindItem".equals(name)) {
                // FindItem puts its items in t:Items under m:RootFolder, while GetItem puts them
                // straight into m:Items.
                Element rootFolder = XmlUtils.appendElement(message, MESSAGES, "m:RootFolder", null);
                findItems(operation, XmlUtils.appendElement(rootFolder, TYPES, "t:Items", null), meetings);
            } else {
                getItems(operation, XmlUtils.appendElement(message, MESSAGES, "m:Items", null), meetings);
            }
        } else {
            // A fault is sent with status 500 and a SOAP 1.1 faultcode of s:Client.
            response.setStatus(500);
            Element fault = XmlUtils.appendElement(body, SOAP, "s:Fault", null);
            XmlUtils.appendElement(fault, null, "faultcode", "s:Client");
            XmlUtils.appendElement(fault, null, "faultstring", "The operation " + name + " is not supported");
        }
        response.setContentType("text/xml; charset=utf-8");
        // The transformer writes the whole response document straight to the response stream.
        TransformerFactory.newInstance().newTransformer()
                .transform(new DOMSource(soapResponse), new StreamResult(response.getOutputStream()));
    }

    /**
     * The meetings within the calendar view, or all of them without a view.
     */
    private static void findItems(Element findItem, Element items, List<Meeting> meetings) {
        // The CalendarView element is searched for anywhere beneath FindItem, in the messages
        // namespace.
        Element view = (Element) findItem.getElementsByTagNameNS(MESSAGES, "CalendarView").item(0);
        DateTime viewStart = view == null ? null : DateTime.parse(view.getAttribute("StartDate"));
        DateTime viewEnd = view == null ? null : DateTime.parse(view.getAttribute("EndDate"));
        for (int i = 0; i < meetings.size(); i++) {
            Meeting meeting = meetings.get(i);
            // This is an overlap test. With a view from 10:00 to 11:00, a meeting from 10:30 to
            // 11:30 is listed, but one from 11:00 to 12:00 is not, because a start equal to the
            // view's end is not before it.
            if (view == null || (meeting.getStart().isBefore(viewEnd) && meeting.getEnd().isAfter(viewStart))) {
                // `i` is the meeting's place in the full list, not in the filtered one, so a
                // fallback id matches the one GetItem computes.
                calendarItem(items, meeting, itemId(meeting, i), false);
            }
        }
    }

    private static void getItems(Element getItem, Element items, List<Meeting> meetings) {
        // The loop starts at the first ItemId and walks its element siblings, skipping text such
        // as whitespace. ItemIds under a different parent are not reached.
        for (Node id = getItem.getElementsByTagNameNS(TYPES, "ItemId").item(0); id != null; id = id.getNextSibling()) {
            if (id instanceof Element) {
                for (int i = 0; i < meetings.size(); i++) {
                    // There is no break, so every meeting with a matching id gets an item, and a
                    // requested id repeated in the request is answered again.
                    if (itemId(meetings.get(i), i).equals(((Element) id).getAttribute("Id"))) {
                        calendarItem(items, meetings.get(i), itemId(meetings.get(i), i), true);
                    }
                }
            }
        }
    }

    /**
     * A meeting's id, or its place in the list where its privacy mode removed the id.
     */
    private static String itemId(Meeting meeting, int index) {
        // For example, a meeting without an id at index 3 becomes "meeting-3".
        return meeting.getId() != null ? meeting.getId() : "meeting-" + index;
    }

    private static void calendarItem(Element items, Meeting meeting, String id, boolean details) {
        Element item = XmlUtils.appendElement(items, TYPES, "t:CalendarItem", null);
        Element itemId = XmlUtils.appendElement(item, TYPES, "t:ItemId", null);
        itemId.setAttribute("Id", id);
        // The ChangeKey reuses the id, so it stays the same for as long as the id does.
        itemId.setAttribute("ChangeKey", id);
        XmlUtils.appendElement(item, TYPES, "t:Subject", meeting.getTitle());
        // Only GetItem adds the description; FindItem items carry just the summary fields.
        if (details) {
            XmlUtils.appendElement(item, TYPES, "t:Body", meeting.getDescription()).setAttribute("BodyType", "Text");
        }
        XmlUtils.appendElement(item, TYPES, "t:Start", TIME_FORMAT.print(meeting.getStart()));
        XmlUtils.appendElement(item, TYPES, "t:End", TIME_FORMAT.print(meeting.getEnd()));
        Element mailbox = XmlUtils.appendElement(XmlUtils.appendElement(item, TYPES, "t:Organizer", null), TYPES, "t:Mailbox", null);
        XmlUtils.appendElement(mailbox, TYPES, "t:Name", meeting.getOrganizerName());
        XmlUtils.appendElement(mailbox, TYPES, "t:EmailAddress", meeting.getOrganizerEmail());
    }

    private static Element firstChild(Element parent) {
        // Text nodes such as whitespace are skipped. A null parent or one without element children
        // gives null.
        for (Node child = parent == null ? null : parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                return (Element) child;
            }
        }
        return null;
    }
}
