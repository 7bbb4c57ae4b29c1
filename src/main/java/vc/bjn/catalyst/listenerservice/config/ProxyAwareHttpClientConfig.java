/*
 * Produces three prototype-scoped JAX-RS clients for dispatchers, Relay and Exchange. Each one
 * decorates a client injected under the name "httpClient". Each applies the shared proxy URI only
 * when its own flag is true and the URI has a host and an explicit port. It then adds proxy
 * credentials whenever a proxy username is configured.
 */
package vc.bjn.catalyst.listenerservice.config;

import java.net.URI;

import javax.ws.rs.client.Client;

import org.glassfish.jersey.apache.connector.ApacheClientProperties;
import org.glassfish.jersey.client.ClientProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;

import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;

@Configuration
@Profile({"default", "setup", "versioncheck"}) // The setup wizard can also use these clients
public class ProxyAwareHttpClientConfig {

	// Converted to a URI by Spring and checked by validProxyUri before any client uses it.
	@Value("${proxy.uri:}")
	private URI proxyUri;

	@Value("${proxy.dispatchers:false}")
	private boolean shouldProxyDispatchers;

	@Value("${proxy.relay:false}")
	private boolean shouldProxyRelay;

	@Value("${proxy.exchange:false}")
	private boolean shouldProxyExchange;

	@Value("${proxy.username:}")
	private String proxyUsername;

	@Value("${proxy.password:}")
	private String encryptedProxyPassword;

	@Autowired
	private PasswordDecryptionService passwordDecryptionService;

	private static final Logger LOGGER = LoggerFactory.getLogger(ProxyAwareHttpClientConfig.class);

	// Called regardless of whether a proxy URI was applied, so a client with its proxy flag off
	// still gets the username and password properties.
	private void configureCredentials(Client client) {
		if (!proxyUsername.isEmpty()) {
			LOGGER.debug("Configuring proxy credentials for {}", proxyUsername);
			client.property(ClientProperties.PROXY_USERNAME, proxyUsername);
			// Decrypts on every client creation, passing the username along with the stored
			// ciphertext.
			client.property(ClientProperties.PROXY_PASSWORD, passwordDecryptionService.decryptPassword(encryptedProxyPassword, proxyUsername));
		}
	}

	// Prototype scope gives a new decorated client for each injection or lookup of this bean.
	@Bean(destroyMethod = "close")
	@Scope(ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
	@Qualifier(Qualifiers.CLIENT_DISPATCHER)
	public Client dispatcherHttpClient(@Qualifier("httpClient") Client client) {

		// Both conditions are needed: a true flag with an unusable URI leaves the client
		// unproxied.
		if (shouldProxyDispatchers && validProxyUri(proxyUri)) {
			client.property(ClientProperties.PROXY_URI, proxyUri);
		}

		configureCredentials(client);

		// Caller is responsible for closing the client, if any
		return client;
	}

	private boolean validProxyUri(URI proxyUri) {
		return proxyUri != null && proxyUri.getHost() != null && proxyUri.getPort() != -1;
	}

	@Bean(destroyMethod = "close")
	@Scope(ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
	@Qualifier(Qualifiers.CLIENT_RELAY)
	public Client relayHttpClient(@Qualifier("httpClient") Client client) {

		// Uses its own proxy.relay flag, independent of the dispatcher and Exchange flags.
		if (shouldProxyRelay && validProxyUri(proxyUri)) {
			client.property(ClientProperties.PROXY_URI, proxyUri);
		}

		// Send the basic authentication credentials on the first request.
		client.property(ApacheClientProperties.PREEMPTIVE_BASIC_AUTHENTICATION, true);

		// Runs after preemptive basic authentication is enabled, so proxy credentials and that
		// setting both apply to the same client.
		configureCredentials(client);

		// Caller is responsible for closing the client, if any
		return client;
	}

	@Bean(destroyMethod = "close")
	@Scope(ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
	@Qualifier(Qualifiers.CLIENT_EXCHANGE)
	public Client exchangeHttpClient(@Qualifier("httpClient") Client client) {

		// Depends on proxy.exchange alone; proxy credentials are still added below even when this
		// is false.
		if (shouldProxyExchange && validProxyUri(proxyUri)) {
			client.property(ClientProperties.PROXY_URI, proxyUri);
		}

		configureCredentials(client);

		// Caller is responsible for closing the client, if any
		return client;
	}

}
