package vc.bjn.catalyst.storm.client;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import vc.bjn.catalyst.data.entity.MessagingNetConfig;

/**
 * Client of the Relay API. Built by {@link StormClientBuilder}.
 */
public class StormClient {

	private final WebTarget apiRoot;

	StormClient(WebTarget apiRoot) {
		this.apiRoot = apiRoot;
	}

	/**
	 * @return where this listener reaches Relay's message broker
	 */
	public MessagingNetConfig getMessagingNetConfig() throws GeneratedStormClientException {
		try {
			// A non-2xx answer raises WebApplicationException, and a connection or JSON failure
			// raises ProcessingException. Both are rethrown as the checked exception, with the URI
			// in the message.
			return apiRoot.path("messaging/netconfig").request(MediaType.APPLICATION_JSON_TYPE).get(MessagingNetConfig.class);
		} catch (WebApplicationException | ProcessingException e) {
			throw new GeneratedStormClientException("Unable to fetch the messaging net config from " + apiRoot.getUri(), e);
		}
	}
}
