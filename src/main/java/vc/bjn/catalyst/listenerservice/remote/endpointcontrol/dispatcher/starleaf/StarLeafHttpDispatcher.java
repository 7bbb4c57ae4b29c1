/*
 * Drives an endpoint over HTTP with JSON. Dialing, hanging up and muting each open their own
 * client, POST an "action" body to the endpoint's /action path, and close the client. State is
 * read once by fetchEndpointState with a GET on /state, using a client the caller owns.
 * isCallActive and isMicrophoneMuted then only inspect that fetched state and send no requests of
 * their own. Transport errors and non-success statuses are rethrown as
 * ListenerServiceException.ExternalSystemException through transformHttpException. The bean is
 * registered only under the Spring "default" profile.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.starleaf;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;

import org.glassfish.jersey.client.AutoClosableClient;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractHttpDispatcher;

/**
 * 
 * Endpoint dispatcher for StarLeaf endpoint control using HTTP/HTTPS.
 *
 */
@Component
@Profile("default")
public class StarLeafHttpDispatcher extends AbstractHttpDispatcher<StarLeafEndpointState> {

    /**
     * Action names, sent as the "action" field of every POST to PATH_ACTION.
     */
    private static final String ACTION_MICMUTE = "audio_mute";

    private static final String ACTION_HANGUP = "hangup";

    private static final String ACTION_DIAL = "dial";

    /**
     * Path segments appended to the endpoint's base target from webTargetFactory.
     */
    private static final String PATH_ACTION = "/action";

    private static final String PATH_STATE = "/state";

    @Override
    public void dial(Endpoint endpoint, String bridgeAddress) throws ListenerServiceException.ExternalSystemException {
        // try-with-resources closes the client after the request, on both success and failure.
        try(final AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
            // dials regardless of whether the endpoint is already in a call
            Map<String, Object> params = new HashMap<>();
            params.put("action", ACTION_DIAL);
            params.put("number", bridgeAddress);

            // Requesting a String makes JAX-RS throw WebApplicationException for a non-success
            // status. The body itself is discarded.
            webTargetFactory.forEndpoint(client, endpoint)
                    .path(PATH_ACTION)
                    .request()
                    .post(Entity.json(params), String.class);
        } catch (ProcessingException | WebApplicationException e) {
            // The converted exception is thrown rather than returned, so callers see every failure
            // as ExternalSystemException.
            throw transformHttpException(e, endpoint);
        }
    }

    @Override
    public void hangUp(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {
        try(final AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
            // The body is only {"action":"hangup"}, and it is sent without first checking whether
            // a call is up.
            Map<String, Object> params = new HashMap<>();
            params.put("action", ACTION_HANGUP);

            webTargetFactory.forEndpoint(client, endpoint)
                    .path(PATH_ACTION)
                    .request()
                    .post(Entity.json(params), String.class);
        } catch (ProcessingException | WebApplicationException e) {
            throw transformHttpException(e, endpoint);
        }
    }

    @Override
    public void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute) throws ListenerServiceException.ExternalSystemException {
        try(final AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
            Map<String, Object> params = new HashMap<>();
            params.put("action", ACTION_MICMUTE);
            // The key carries the choice and the value is always true. shouldMute=true sends
            // {"action":"audio_mute","on":true}, and false sends
            // {"action":"audio_mute","off":true}.
            params.put(shouldMute ? "on" : "off", true);

            webTargetFactory.forEndpoint(client, endpoint)
                    .path(PATH_ACTION)
                    .request()
                    .post(Entity.json(params), String.class);
        } catch (ProcessingException | WebApplicationException e) {
            throw transformHttpException(e, endpoint);
        }
    }

    @Override
    public StarLeafEndpointState fetchEndpointState(Endpoint endpoint, Client client) throws ListenerServiceException.ExternalSystemException {
        try {
            // This uses the caller's client and does not close it. The filter limits the reply to
            // the calls and audio sections, which are the only parts the two checks below read.
            return webTargetFactory.forEndpoint(client, endpoint)
                    .path(PATH_STATE)
                    .queryParam("filter", "calls,audio")
                    .request()
                    .get(StarLeafEndpointState.class);
        } catch (ProcessingException | WebApplicationException e) {
            throw transformHttpException(e, endpoint);
        }
    }

    @Override
    public boolean isCallActive(Endpoint endpoint, Client client, StarLeafEndpointState state) throws ListenerServiceException.ExternalSystemException {
        // A call counts as active when the array under calls.list has at least one element. The
        // endpoint and client arguments are not used.
        return  state.calls.get("list").size() > 0;
    }

    @Override
    public boolean isMicrophoneMuted(Endpoint endpoint, Client client, StarLeafEndpointState state) throws ListenerServiceException.ExternalSystemException {
        // Reads audio.mute with Jackson's asBoolean, which gives false for a value it cannot read
        // as a boolean.
        return state.audio.get("mute").asBoolean();
    }

    /**
     * Identifies this dispatcher by the protocol it serves.
     */
    @Override
    public ControlProtocol getControlProtocol() {
        return ControlProtocol.STARLEAF_HTTP;
    }
}
