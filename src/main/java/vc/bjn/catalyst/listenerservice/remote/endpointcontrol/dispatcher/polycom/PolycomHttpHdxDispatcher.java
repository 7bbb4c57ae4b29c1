/*
 * Controls Polycom HDX endpoints over their web interface: dialing, hanging up, reading call and
 * microphone state, muting, and pushing calendar settings. Most actions post form parameters to a
 * CGI path through the private sendCommand pair. That pair turns HTTP error statuses and
 * processing failures into listener-service exceptions via transformHttpException. Actions open
 * and close their own client with try-with-resources, while the state queries use the client
 * passed in. XML replies are read through DOM lookups of fixed element names.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.AutoClosableClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import vc.bjn.catalyst.common.enums.CalendarPushMode;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.remote.http.logging.WireLogDumper;

@Component
@Profile("default")
public class PolycomHttpHdxDispatcher extends PolycomHttpDispatcher<Void> {
    private static final Logger LOGGER = LoggerFactory.getLogger(PolycomHttpHdxDispatcher.class);

    private static final String PATH_STATUS = "/systemstatus.xml";
    private static final String PATH_COMMAND = "/a_apicommand.cgi";
    private static final String PATH_DIAL = "/a_manualdial.cgi";
    private static final String PATH_VSX_IS_MUTED = "/a_nearvideoi.htm";
    private static final String PARAM_SPEEDS = "speeds";
    private static final String PARAM_DIALNUMBER = "dialnumber";
    private static final String PARAM_APICOMMAND = "apicommand";
    private static final String PARAM_SIGNALINGPROTOCOL = "macconnectiontype";

    @Override
    public void dial(Endpoint endpoint, String bridgeAddress) throws ListenerServiceException.ExternalSystemException {
        try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
            Map<String, String> params = new HashMap<>();
            params.put(PARAM_DIALNUMBER, bridgeAddress);
            params.put(PARAM_SPEEDS, String.valueOf(PolycomConstants.CONNECTION_SPEED));

            // The connection type is sent only when getForEndpoint returns non-null. Null is
            // passed here as its first choice value.
            String signalingProtocol = SignalingProtocol.getForEndpoint(endpoint, null, "h323", "sip");
            if (null != signalingProtocol) {
                params.put(PARAM_SIGNALINGPROTOCOL, signalingProtocol);
            }

            // The response body is discarded, and an error status throws from sendCommand.
            sendCommand(client, endpoint, PATH_DIAL, params);
        }
    }

    @Override
    public void hangUp(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {
        try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
            Map<String, String> params = new HashMap<>();
            params.put(PARAM_APICOMMAND, PolycomConstants.COMMAND_HANGUP);

            try (final Response response = sendCommand(client, endpoint, PATH_COMMAND, params, Response.class)) {
                // Only an XML reply is inspected. A reply of any other media type with a non-error
                // status counts as a successful hang-up.
                if (MediaType.APPLICATION_XML_TYPE.equals(response.getMediaType())) {
                    final Document responseDoc = response.readEntity(Document.class);
                    // Reads the status attribute of the first command element. Any value other
                    // than "success" is reported as a failed hang-up.
                    final boolean succeeded = "success".equals(responseDoc.getDocumentElement()
                            .getElementsByTagName("command")
                            .item(0)
                            .getAttributes()
                            .getNamedItem("status")
                            .getNodeValue());

                    if (!succeeded) {
                        throw new ListenerServiceException.ExternalSystemResponseException(
                                "endpoint failed to hang up",
                                null,
                                endpoint,
                                WireLogDumper.dumpRequest(),
                                WireLogDumper.dumpResponse()
                        );
                    }
                }
            }
        }
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    @Override
    public boolean isCallActive(Endpoint endpoint, Client client, Void state) throws ListenerServiceException.ExternalSystemException {
        Document responseDoc;
        try {
            // An error status or transport failure is converted by transformHttpException and
            // thrown.
            responseDoc = webTargetFactory.forEndpoint(client, endpoint).path(PATH_STATUS).request().get(Document.class);
        } catch (WebApplicationException | ProcessingException e) {
            throw transformHttpException(e, endpoint);
        }
        // Only the first INACALL element is read. If it is absent, the status page is not in the
        // expected shape, which is reported as incorrect provisioning.
        Element inACall = (Element) responseDoc.getDocumentElement().getElementsByTagName("INACALL").item(0);
        if (inACall != null) {
            String onOff = inACall.getElementsByTagName("STATE").item(0).getFirstChild().getNodeValue();
            // Any STATE text other than exactly "off" counts as in a call, whether "on" or some
            // other value.
            return !"off".equals(onOff);
        } else {
            throw new ListenerServiceException.IncorrectlyProvisioned("XML response is missing the INACALL element", null, endpoint, WireLogDumper.dumpRequest(), WireLogDumper.dumpResponse());
        }
    }

    @Override
    public boolean isMicrophoneMuted(Endpoint endpoint, Client client, Void state) throws ListenerServiceException.ExternalSystemException {
        try {
            final Map<String, String> params = new HashMap<>();
            params.put(PARAM_APICOMMAND, PolycomConstants.COMMAND_IS_MIC_MUTED);
            Document responseDoc = sendCommand(client, endpoint, PATH_COMMAND, params, Document.class);
            // The result text is trimmed and compared with the mute-on command string, so "mute
            // near on" means muted and anything else means not muted.
            return PolycomConstants.COMMAND_MUTE_MIC.equals(responseDoc.getDocumentElement().getElementsByTagName("result").item(0).getFirstChild().getNodeValue().trim());
        } catch (WebApplicationException e) {
            // An error status from the API command path leads to scraping the near-video page
            // instead. The page counts as muted when it contains the muteMe "on" assignment.
            try {
                String nearVideoInformationResponseBody = webTargetFactory.forEndpoint(client, endpoint).path(PATH_VSX_IS_MUTED).request().get(String.class);
                return nearVideoInformationResponseBody.contains("var muteMe = \"on\";");
            } catch (WebApplicationException | ProcessingException httpFailure) {
                throw transformHttpException(httpFailure, endpoint);
            }
        }
    }

    @Override
    public void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute) throws ListenerServiceException.ExternalSystemException {
        try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
            final Map<String, String> params = new HashMap<>();
            params.put(PARAM_APICOMMAND, shouldMute ? PolycomConstants.COMMAND_MUTE_MIC : PolycomConstants.COMMAND_UNMUTE_MIC);
            sendCommand(client, endpoint, PATH_COMMAND, params);
        }
    }

    @Override
    public boolean pushMeetings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, boolean force) throws ListenerServiceException.ExternalSystemException {
        // Push is on only when the endpoint's mode is ENABLED. Otherwise the form is still posted,
        // with the enabled field "False" and the other fields empty.
        final boolean enableCalendarPush = CalendarPushMode.ENABLED == endpoint.getCalendarPushMode();

        Response response = null;

        try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
            final PolycomHdxCalendarConfig calendarConfig = new PolycomHdxCalendarConfig();
            populateCalendarConfig(endpoint, calendarConfig, enableCalendarPush);

            // The whole config map becomes the form body. sendCommand throws for status 400 and
            // above.
            response = sendCommand(client, endpoint, "/a_calendaring.htm", calendarConfig, Response.class);
            // Closed while its client is still open; its status stays readable.
            response.close();

            // The calendaring page is expected to answer with a 302 redirect. Any other non-error
            // status, such as 200, is wrapped in a WebApplicationException and converted by the
            // catch below.
            if (!Response.Status.FOUND.equals(response.getStatusInfo())) {
                throw new WebApplicationException(response);
            }
        } catch (UnknownHostException e) {
            // Failing to resolve this host's address is logged, and the push is still reported as
            // done.
            LOGGER.error("Unable to determine this machine's IP address; Polycom HDX calendar pushes won't work.");
            return true;
        } catch (WebApplicationException | ProcessingException e) {
            throw transformHttpException(e, endpoint);
        } finally {
            if (null != response) {
                response.close();
            }
        }

        return true;
    }

    @Override
    protected String getCalendarServerAddress(String hostAddress, Set<Integer> successfulListeningPorts) {
        // append the highest listening port, if there is any
        if (!successfulListeningPorts.isEmpty()) {
            final List<Integer> orderedPorts = new ArrayList<>(successfulListeningPorts);
            Collections.sort(orderedPorts);
            // Sorts a copy of the ports and takes the last one, so ports {8080, 443, 8443} give
            // host:8443.
            final int highestPort = orderedPorts.get(orderedPorts.size() - 1);
            return hostAddress + ":" + highestPort;
        } else {
            return hostAddress;
        }
    }

    /**
     * Posts the params as a URL-encoded form to the given path on the endpoint. Transport failures
     * become listener-service exceptions here for every response type.
     */
    @SuppressWarnings("unchecked")
    private <T> T sendCommand(Client client, Endpoint endpoint, String path, Map<String, String> params, Class<T> responseType) throws ListenerServiceException.ExternalSystemException, WebApplicationException {
        Entity<Form> form = Entity.form(new MultivaluedHashMap<>(params));
        Invocation.Builder request = webTargetFactory.forEndpoint(client, endpoint).path(path).request();
        try {
            // A null or Response type returns the raw Response, which the caller must close, unless
            // its status is an error; any other type is read as the entity, and an error status
            // then throws WebApplicationException to the caller.
            if (responseType == null || responseType == Response.class) {
                final Response response = request.post(form);
                // Status 400 or above is converted and thrown. A 3xx status, such as the
                // calendaring page's 302, is returned to the caller.
                if (response.getStatus() >= 400) {
                    throw transformHttpException(new WebApplicationException(response), endpoint);
                }
                return (T) response;
            } else {
                return request.post(form, responseType);
            }
        } catch (ProcessingException e) {
            throw transformHttpException(e, endpoint);
        }
    }

    /**
     * Sends a command and closes its response at once, for callers that only need the post to
     * succeed or throw.
     */
    private void sendCommand(Client client, Endpoint endpoint, String path, Map<String, String> params) throws ListenerServiceException.ExternalSystemException {
        try (final Response response = sendCommand(client, endpoint, path, params, null)) {
        }
    }

    @Override
    public ControlProtocol getControlProtocol() {
        return ControlProtocol.POLYCOM_HTTP_HDX;
    }
}
