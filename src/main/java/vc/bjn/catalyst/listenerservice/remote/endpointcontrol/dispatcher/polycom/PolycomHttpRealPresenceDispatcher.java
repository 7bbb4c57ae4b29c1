/*
 * Controls Polycom RealPresence Group endpoints through their REST API, using JSON and form
 * bodies: dialing, hanging up, reading call and mute state, muting, and pushing calendar settings.
 * Each request goes to a path under /rest on the endpoint's web target. HTTP error statuses and
 * processing failures are converted by transformHttpException. Actions open and close their own
 * client, while state queries use the client passed in. Calendar settings come from the base
 * populateCalendarConfig and are posted as JSON.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.BooleanNode;

import java.net.UnknownHostException;
import java.util.List;
import java.util.Set;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;

import org.glassfish.jersey.client.AutoClosableClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.CalendarPushMode;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;

@Component
@Profile("default")
public class PolycomHttpRealPresenceDispatcher extends PolycomHttpDispatcher<Void> {
    private static final Logger LOGGER = LoggerFactory.getLogger(PolycomHttpRealPresenceDispatcher.class);

    @Override
    public void dial(Endpoint endpoint, String bridgeAddress) throws ListenerServiceException.ExternalSystemException {
        try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
            Form newConferenceForm = new Form();
            newConferenceForm.param("address", bridgeAddress);
            // dialType is always sent here, with AUTO passed where the HDX dispatcher passes null.
            // The rate is the shared connection speed.
            newConferenceForm.param("dialType", SignalingProtocol.getForEndpoint(endpoint, "AUTO", "H323", "SIP"));
            newConferenceForm.param("rate", String.valueOf(PolycomConstants.CONNECTION_SPEED));

            // first try /rest/conferences, and if that fails, fall back to the connections path of conference 0
            try {
                webTargetFactory.forEndpoint(client, endpoint).path("/rest/conferences")
                        .request().post(Entity.form(newConferenceForm), String.class);
            } catch (WebApplicationException webException) {
                try {
                    webTargetFactory.forEndpoint(client, endpoint).path("/rest/conferences/0/connections")
                            .request().post(Entity.form(newConferenceForm), String.class);
                } catch (ProcessingException | WebApplicationException retryException) {
                    // The caller sees the fallback path's failure, and the first path's error is
                    // dropped.
                    throw transformHttpException(retryException, endpoint);
                }
            } catch (ProcessingException processingException) {
                throw transformHttpException(processingException, endpoint);
            }
        }
    }

    @Override
    public void hangUp(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {
        try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
            WebTarget webTarget = webTargetFactory.forEndpoint(client, endpoint);

            // Hangs up by posting action=hangup to conference 0. The response text is read and
            // discarded.
            webTarget.path("/rest/conferences/0").request().post(Entity.form(new Form("action", "hangup")), String.class);
        } catch (ProcessingException | WebApplicationException e) {
            throw transformHttpException(e, endpoint);
        }
    }

    @Override
    public boolean isCallActive(Endpoint endpoint, Client client, Void state) throws ListenerServiceException.ExternalSystemException {
        WebTarget webTarget = webTargetFactory.forEndpoint(client, endpoint);
        JsonNode response;
        try {
            response = webTarget.path("/rest/conferences").request().get(JsonNode.class);
        } catch (ProcessingException | WebApplicationException e) {
            throw transformHttpException(e, endpoint);
        }

        // Reads only the first conference in the array; an empty array means no conference.
        return 0 != response.size() && 0 != response.get(0).get("connections").size();
    }

    @Override
    public boolean isMicrophoneMuted(Endpoint endpoint, Client client, Void state) throws ListenerServiceException.ExternalSystemException {
        WebTarget webTarget = webTargetFactory.forEndpoint(client, endpoint);
        try {
            // The muted resource returns a JSON boolean. Jackson's booleanValue gives false for
            // any non-boolean node.
            return webTarget.path("/rest/audio/muted").request().get(JsonNode.class).booleanValue();
        } catch (ProcessingException | WebApplicationException e) {
            throw transformHttpException(e, endpoint);
        }
    }

    @Override
    public void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute) throws ListenerServiceException.ExternalSystemException {
        try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
            WebTarget webTarget = webTargetFactory.forEndpoint(client, endpoint);
            // Writes a bare JSON true or false with PUT to the same resource that
            // isMicrophoneMuted reads.
            webTarget.path("/rest/audio/muted").request().put(Entity.json(BooleanNode.valueOf(shouldMute)), String.class);
        } catch (ProcessingException | WebApplicationException e) {
            throw transformHttpException(e, endpoint);
        }
    }

    @Override
    public boolean pushMeetings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, boolean force) throws ListenerServiceException.ExternalSystemException {
        // When the mode is not ENABLED, the config is still posted with the enabled flag set to
        // false.
        final boolean enableCalendarPush = CalendarPushMode.ENABLED == endpoint.getCalendarPushMode();

        try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
            WebTarget webTarget = webTargetFactory.forEndpoint(client, endpoint);

            final PolycomCalendarConfig calendarConfig = new PolycomRealPresenceCalendarConfig();
            populateCalendarConfig(endpoint, calendarConfig, enableCalendarPush);

            // The config object is serialized to JSON as the request body, and the response text
            // is discarded.
            webTarget.path("/rest/config").request().post(Entity.json(calendarConfig), String.class);
        } catch (UnknownHostException e) {
            // As in the HDX dispatcher, an unresolved local address is logged and the push still
            // returns true.
            LOGGER.error("Unable to determine this machine's IP address; Polycom RealPresence Group calendar pushes won't work.");
        } catch (ProcessingException | WebApplicationException e) {
            throw transformHttpException(e, endpoint);
        }

        return true;
    }

    @Override
    protected String getCalendarServerAddress(String hostAddress, Set<Integer> successfulListeningPorts) {
        // Ports are ignored, so RealPresence endpoints get the bare host address, while HDX
        // appends the highest port.
        return hostAddress;
    }

    @Override
    public ControlProtocol getControlProtocol() {
        return ControlProtocol.POLYCOM_HTTP_REALPRESENCE;
    }
}
