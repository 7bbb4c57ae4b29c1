package vc.bjn.catalyst.storm.client;

import java.io.IOException;

import javax.inject.Provider;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;

import vc.bjn.catalyst.storm.client.auth.StormAuthFilterBase;

/**
 * Builds a {@link StormClient}: the API root, optional credentials, then the client stack.
 */
public class StormClientBuilder {

	private String apiRoot;

	/**
	 * One filter per builder. The registered filter reads it on every request, so credentials set
	 * later, even after build, apply to every client this builder made.
	 */
	private final StormAuthFilterBase stormAuthFilter = new StormAuthFilterBase();

	public StormClientBuilder apiRoot(String apiRoot) {
		this.apiRoot = apiRoot;
		return this;
	}

	public StormClientBuilder credentials(String username, String password) {
		stormAuthFilter.setCredentials(username, password);
		return this;
	}

	/**
	 * Continue with a JAX-RS 2 client.
	 */
	public JaxRs2ClientBuilder jaxRs2Client() {
		return new JaxRs2ClientBuilder();
	}

	/**
	 * Builds the StormClient on a JAX-RS 2 client that signs its requests in through the same
	 * {@link StormAuthFilterBase}.
	 */
	public class JaxRs2ClientBuilder {

		private Provider<Client> httpClientProvider;

		public JaxRs2ClientBuilder httpClient(Provider<Client> httpClientProvider) {
			this.httpClientProvider = httpClientProvider;
			return this;
		}

		public StormClient build() {
			// Each build takes a new client from the provider. apiRoot is read here, so set it
			// before building.
			Client client = httpClientProvider.get();
			client.register(new ClientRequestFilter() {
				@Override
				public void filter(ClientRequestContext requestContext) throws IOException {
					// A request that already carries its own Authorization header keeps it.
					if (stormAuthFilter.shouldAddHeader(requestContext.getHeaders())) {
						requestContext.getHeaders().putAll(stormAuthFilter.createHeader());
					}
				}
			});
			return new StormClient(client.target(apiRoot));
		}
	}
}
