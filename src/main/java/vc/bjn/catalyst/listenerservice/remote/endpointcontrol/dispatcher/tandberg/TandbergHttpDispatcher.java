/*
 * Controls an endpoint by exchanging XML over HTTP. Commands built by TandbergCommands are POSTed
 * to /putxml. fetchEndpointState reads two documents, /Status and /Configuration, through /getxml.
 * The call and microphone checks detect the CUIL version from the root xmlns of the fetched
 * documents and pick the matching XPath constant. Hang-up and mute send two command forms in
 * sequence on one client. pushMeetings builds a bookings document and POSTs it to /bookingsputxml,
 * but skips the push during an active call unless forced.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import java.util.List;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.AutoClosableClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.common.marshal.XmlUtils;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.bookings.TandbergBookingsDocumentFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractHttpDispatcher;

/**
 * This {@link EndpointDispatcher} handles Tandberg endpoints.
 *
 */
@Component
@Profile("default")
public class TandbergHttpDispatcher extends AbstractHttpDispatcher<TandbergEndpointState> {

    private static final Logger LOGGER = LoggerFactory.getLogger(TandbergHttpDispatcher.class);

    /**
     * Builds the bookings Document that pushMeetings posts.
     */
    @Autowired
    private TandbergBookingsDocumentFactory tandbergBookingsDocumentFactory;

    /**
     * Comes from the dispatcher.tandberg.http.start_time_buffer property, defaulting to 1500 when
     * unset. It is passed unchanged to createBookings.
     */
    @Value("${dispatcher.tandberg.http.start_time_buffer:1500}")
    private int startBufferTime;

    @Override
    public void dial(Endpoint endpoint, String bridgeAddress) throws ListenerServiceException.ExternalSystemException {
        // One client serves both the state fetch and the dial command, and it is closed when the
        // block exits.
        try(final AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
            // A dial is sent only when no call is detected. An unrecognized CUIL version makes
            // isCallActive return false, so the dial still goes out.
            if (!isCallActive(endpoint, client, fetchEndpointState(endpoint, client))) {
                LOGGER.trace("not in a call, dialing...");
                sendCommand(client, endpoint, TandbergCommands.dial(bridgeAddress, endpoint.getSignalingProtocol()));
            } else {
                LOGGER.trace("in a call, skipping...");
            }
        }
    }

    @Override
    public void hangUp(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {
        try(final AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
            // The two forms are sent in order on the same client. If the first one throws, the
            // exception propagates and the second form is never sent.
            sendCommand(client, endpoint, TandbergCommands.disconnectAllTCEndpoints());
            sendCommand(client, endpoint, TandbergCommands.disconnectAllFEndpoints());
        }
    }

    @Override
    public boolean isCallActive(Endpoint endpoint, Client client, TandbergEndpointState endpointState) throws ListenerServiceException.ExternalSystemException {
        final int cuilVersion = getCUILVersion(endpointState);
        final String xpathQuery;
        // Version 1 selects only Call elements whose status is not Disconnected. Version 2 treats
        // any Call element under Status as active.
        if (1 == cuilVersion) {
            xpathQuery = TandbergCommands.IS_CALL_ACTIVE_XPATH_CUIL1;
        } else if (2 == cuilVersion) {
            xpathQuery = TandbergCommands.IS_CALL_ACTIVE_XPATH_CUIL2;
        } else {
            // An unknown version (-1) reports no active call rather than failing.
            return false;
        }

        // Active means the XPath matched at least one node in the status document.
        return !XmlUtils.findNodesByXPath(endpointState.status, xpathQuery, true).isEmpty();
    }

    @Override
    public boolean isMicrophoneMuted(Endpoint endpoint, Client client, TandbergEndpointState endpointStatus) throws ListenerServiceException.ExternalSystemException {
        final int cuilVersion = getCUILVersion(endpointStatus);
        final Document sourceDoc;
        final String xpathQuery;
        // Version 1 reads the Configuration document, because this format records the microphone
        // state as a configured mode.
        if (1 == cuilVersion) {
            sourceDoc = endpointStatus.configuration;
            xpathQuery = TandbergCommands.IS_MIC_MUTED_XPATH_CUIL1;
        } else if (2 == cuilVersion) {
            sourceDoc = endpointStatus.status;
            xpathQuery = TandbergCommands.IS_MIC_MUTED_XPATH_CUIL2;
        } else {
            return false;
        }
        // The XPath constants match an unmuted microphone (Mode On, or Mute Off), so an empty
        // result means muted. Example: a version 2 status with Mute "On" matches nothing, so this
        // returns true.
        return XmlUtils.findNodesByXPath(sourceDoc, xpathQuery, true).isEmpty();
    }

    @Override
    public void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute) throws ListenerServiceException.ExternalSystemException {
        try(final AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
            // The mute command goes out first, then the configuration change. A failure on the
            // first stops the second.
            sendCommand(client, endpoint, TandbergCommands.setMicrophoneMutedTCEndpoints(shouldMute));
            sendCommand(client, endpoint, TandbergCommands.setMicrophoneMutedFEndpoints(shouldMute));
        }
    }

    @Override
    public boolean pushMeetings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, boolean force) throws ListenerServiceException.ExternalSystemException {
        // getCallState comes from the base class. Returning false tells the caller that nothing
        // was pushed.
        if(!force && getCallState(endpoint).isCallActive()) {
            //don't update in call unless forced
            return false;
        }

        final Document bookings = tandbergBookingsDocumentFactory.createBookings(
                endpoint,
                dialStyle,
                meetings,
                startBufferTime);

        Response response = null;
        try {
            try (final AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
                // The logged count is the number of child nodes of the bookings root element.
                LOGGER.info("Pushing {} meetings to {}.", bookings.getDocumentElement().getChildNodes().getLength(), endpoint.getName());
                // post without a response type returns the Response for any status instead of
                // throwing, so the status family is checked explicitly below.
                response = webTargetFactory.forEndpoint(client, endpoint).path("/bookingsputxml")
                        .request()
                        .header(HttpHeaders.USER_AGENT, "BJR Http User Agent (compatible; MSIE 5.5; Windows NT 5.0)")
                        .post(Entity.entity(bookings, MediaType.TEXT_XML_TYPE));
                if (Response.Status.Family.SUCCESSFUL.equals(response.getStatusInfo().getFamily())) {
                    LOGGER.info("Successfully updated {}.", endpoint.getName());
                } else {
                    // A non-success reply is only logged, and the method still returns true.
                    LOGGER.error("Failed to update {}: {} {}", endpoint.getName(), response.getStatus(), response.getStatusInfo().getReasonPhrase());
                    if (response.hasEntity()) {
                        LOGGER.error(response.readEntity(String.class));
                    }
                }
                // Closed while its client is still open.
                response.close();
            }
        } catch (Exception e) {
            // Any exception, including one raised while closing the client, is rethrown as
            // ExternalSystemException.
            throw transformHttpException(e, endpoint);
        } finally {
            // Closes the response when a failure skipped the close above; closing it again does
            // nothing.
            if(response != null) {
                // This second close runs on every path, and closing a Response that is already
                // closed has no effect. A ProcessingException here is dropped so that it cannot
                // mask the outcome above.
                try {
                    response.close();
                } catch (ProcessingException ex) {
                    //absorb exceptions at this point
                }
            }
        }
        return true;
    }

    @Override
    public TandbergEndpointState fetchEndpointState(Endpoint endpoint, Client client) throws ListenerServiceException.ExternalSystemException {
        try {
            // Both documents use the caller's client. If either GET fails, the whole fetch throws
            // and no partial state is returned.
            final TandbergEndpointState endpointState = new TandbergEndpointState();
            endpointState.status = webTargetFactory.forEndpoint(client, endpoint)
                    .path("/getxml")
                    .queryParam("location", "/Status")
                    .request()
                    .get(Document.class);
            endpointState.configuration = webTargetFactory.forEndpoint(client, endpoint)
                    .path("/getxml")
                    .queryParam("location", "/Configuration")
                    .request()
                    .get(Document.class);
            return endpointState;
        } catch (WebApplicationException | ProcessingException e) {
            throw transformHttpException(e, endpoint);
        }
    }

    /**
     * determine the CUIL version of the document hierarchy containing the endpoint state
     *
     * @param endpointState container for endpoint status
     * @return -1 for unknown/none, 1 for CUIL1 and 2 for CUIL2
     */
    protected int getCUILVersion(TandbergEndpointState endpointState) {
        Document document = null;
        // The status document takes precedence. When both documents are null, the overload below
        // receives null and returns -1.
        if (endpointState.status != null) {
            document = endpointState.status;
        } else if (endpointState.configuration != null) {
            document = endpointState.configuration;
        }

        return getCUILVersion(document);
    }

    /**
     * determine the CUIL version of the document
     *
     * @param document document to inspect
     * @return -1 for unknown/none, 1 for CUIL1 and 2 for CUIL2
     */
    protected int getCUILVersion(Document document) {
        // Only the root element's literal xmlns attribute is compared. getAttribute returns ""
        // when the attribute is absent, and "" falls to the default branch.
        final String xmlns = document != null ? document.getDocumentElement().getAttribute("xmlns") : "";
        switch (xmlns) {
            case TandbergCommands.XMLNS_CUIL1:
                return 1;
            case TandbergCommands.XMLNS_CUIL2:
                return 2;
            default:
                // An error is logged every time an unrecognized namespace is inspected, including
                // for a missing document.
                LOGGER.error("Unsupported CUIL version " + xmlns);
                return -1;
        }
    }

    /**
     * Sends a command document to the given endpoint. {@link TandbergCommands} can be used to
     * generate various common commands.
     *
     * @param client          the client to send with
     * @param endpoint        the endpoint to dispatch to
     * @param commandEnvelope the command envelope to send
     */
    private void sendCommand(Client client, Endpoint endpoint, Object commandEnvelope) throws ListenerServiceException.ExternalSystemException {
        try {
            // Requesting a String makes a non-success status raise WebApplicationException. The
            // reply body is discarded.
            webTargetFactory.forEndpoint(client, endpoint)
                    .path("/putxml")
                    .request()
                    .post(Entity.entity(commandEnvelope, MediaType.TEXT_XML_TYPE), String.class);
        } catch (WebApplicationException | ProcessingException e) {
            throw transformHttpException(e, endpoint);
        }
    }

    /**
     * Identifies this dispatcher by the protocol it serves.
     */
    @Override
    public ControlProtocol getControlProtocol() {
        return ControlProtocol.TANDBERG_HTTP;
    }
}
