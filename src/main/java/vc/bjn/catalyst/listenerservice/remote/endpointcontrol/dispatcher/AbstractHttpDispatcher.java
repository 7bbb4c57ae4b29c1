/*
 * Gives HTTP-controlled dispatchers a shared call-state check and a shared mapping of request
 * failures. getCallState opens one client for the whole check and lets a subclass fetch the
 * endpoint's state once. It then passes that state to both isCallActive and isMicrophoneMuted, so
 * a subclass can answer both from one request or return null and query per check.
 * transformHttpException sorts a failure, by HTTP status or by its cause chain, into
 * ListenerServiceException kinds.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.Response;

import org.apache.http.conn.ConnectTimeoutException;
import org.glassfish.jersey.client.AutoClosableClient;
import org.springframework.beans.factory.annotation.Autowired;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.CallState;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.remote.http.logging.WireLogDumper;

/**
 * A dispatcher that controls endpoints over HTTP.
 *
 * @param <S>
 *            the endpoint state that one fetch reads, from which the call state is told
 */
public abstract class AbstractHttpDispatcher<S> implements EndpointDispatcher {

	@Autowired
	protected WebTargetFactory webTargetFactory;

	/**
	 * @return the endpoint's state, or null where the state checks make their own requests
	 */
	public S fetchEndpointState(Endpoint endpoint, Client client) throws ListenerServiceException.ExternalSystemException {
		return null;
	}

	public abstract boolean isCallActive(Endpoint endpoint, Client client, S state) throws ListenerServiceException.ExternalSystemException;

	public abstract boolean isMicrophoneMuted(Endpoint endpoint, Client client, S state) throws ListenerServiceException.ExternalSystemException;

	@Override
	public CallState getCallState(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException {
		// Closing WebTargetFactory's client also shuts down its connection manager, so no
		// connections outlive the check. The state is fetched first so both checks see the same
		// reading.
		try (AutoClosableClient client = webTargetFactory.newAutoClosableClient()) {
			S state = fetchEndpointState(endpoint, client);
			return new CallState(isCallActive(endpoint, client, state), isMicrophoneMuted(endpoint, client, state));
		}
	}

	/**
	 * Endpoints without a calendar take no meetings.
	 */
	@Override
	public boolean pushMeetings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, boolean force)
			throws ListenerServiceException.ExternalSystemException {
		return false;
	}

	/**
	 * Turns a failed request into the exception that tells Relay what went wrong, with the last
	 * request and response of this thread.
	 */
	protected ListenerServiceException.ExternalSystemException transformHttpException(Exception e, Endpoint endpoint) {
		// Read before any branch so the HTTP and fallback kinds can carry them; the timeout and
		// unreachable kinds are built without them.
		String request = WireLogDumper.dumpRequest();
		String response = WireLogDumper.dumpResponse();
		if (e instanceof WebApplicationException) {
			Response httpResponse = ((WebApplicationException) e).getResponse();
			int status = httpResponse.getStatus();
			if (status == Response.Status.UNAUTHORIZED.getStatusCode()) {
				return new ListenerServiceException.AuthenticationFailed(e, endpoint, request, response);
			}
			// A 404 gives the text 404 Not Found and, being neither 401 nor 503, an
			// ExternalSystemResponseException saying Endpoint responded with 404 Not Found.
			String statusText = status + " " + httpResponse.getStatusInfo().getReasonPhrase();
			if (status == Response.Status.SERVICE_UNAVAILABLE.getStatusCode()) {
				return new ListenerServiceException.Unavailable(statusText, e, endpoint, request, response);
			}
			return new ListenerServiceException.ExternalSystemResponseException("Endpoint responded with " + statusText, e,
					endpoint, request, response);
		}
		// Walks from the exception down its causes and returns at the first timeout or unreachable
		// cause. So a ConnectException wrapped in a client's processing exception still becomes
		// ExternalSystemUnreachable, carrying the ConnectException's message.
		for (Throwable cause = e; cause != null; cause = cause.getCause()) {
			if (cause instanceof SocketTimeoutException || cause instanceof ConnectTimeoutException) {
				return new ListenerServiceException.ExternalSystemTimedOut(cause.getMessage(), e, endpoint);
			}
			if (cause instanceof ConnectException || cause instanceof NoRouteToHostException || cause instanceof UnknownHostException) {
				return new ListenerServiceException.ExternalSystemUnreachable(cause.getMessage(), e, endpoint);
			}
		}
		// Reached when nothing in the cause chain is recognized.
		return new ListenerServiceException.ExternalSystemResponseException("Request to endpoint failed: " + e.getMessage(), e,
				endpoint, request, response);
	}
}
