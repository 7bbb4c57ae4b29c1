package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.WebTarget;

import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.glassfish.jersey.apache.connector.ApacheClientProperties;
import org.glassfish.jersey.client.AutoClosableClient;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.config.Qualifiers;
import vc.bjn.catalyst.remote.http.HttpClientConfig;

/**
 * Makes the clients and targets with which dispatchers reach endpoints. Endpoints use self-signed
 * certificates and are addressed by IP, so any certificate and host name is accepted.
 */
@Component
@Profile("default")
public class WebTargetFactory {

	/**
	 * The configuration, proxy included, that each new client starts from.
	 */
	@Autowired
	@Qualifier(Qualifiers.CLIENT_DISPATCHER)
	private Client dispatcherClient;

	/**
	 * The SSL context every client shares, and the sockets made with it.
	 */
	private final SSLContext sslContext = HttpClientConfig.createGullibleSslContext();
	/**
	 * Built once and shared by every connection manager the clients below create.
	 */
	private final SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE);

	/**
	 * @return a new client on its own connections, which closing the client closes
	 */
	public AutoClosableClient newAutoClosableClient() {
		// Each client gets its own connection manager, so closing one client leaves the others'
		// connections alone.
		final HttpClientConnectionManager connectionManager = HttpClientConfig.createConnectionManager(sslSocketFactory);
		// Copies the shared client's configuration, proxy included. Only the new config gets the
		// connection manager below.
		ClientConfig config = new ClientConfig().loadFrom(dispatcherClient.getConfiguration());
		config.property(ApacheClientProperties.CONNECTION_MANAGER, connectionManager);
		return new AutoClosableClient(config, sslContext, NoopHostnameVerifier.INSTANCE) {
			@Override
			public void close() {
				// The client is closed before its manager is shut down. The manager belongs to
				// this client alone.
				super.close();
				connectionManager.shutdown();
			}
		};
	}

	/**
	 * @return the endpoint's root, <code>https</code> on port 443 and <code>http</code> on any
	 *         other, answering Basic or Digest challenges with the endpoint's credentials
	 */
	public WebTarget forEndpoint(Client client, Endpoint endpoint) {
		int port = endpoint.getControlPort() != null ? endpoint.getControlPort() : endpoint.getControlProtocol().getDefaultControlPort();
		// Only 443 gives https, so 8443 is reached over plain http.
		String scheme = port == 443 ? "https" : "http";
		WebTarget target = client.target(scheme + "://" + endpoint.getIpAddress().getHostAddress() + ":" + port);
		if (endpoint.getUsername() != null) {
			// universal answers whichever of Basic or Digest the endpoint asks for. A null
			// password is sent as empty. Without a username, no credentials are sent.
			target = target.register(HttpAuthenticationFeature.universal(endpoint.getUsername(),
					endpoint.getPassword() == null ? "" : endpoint.getPassword()));
		}
		return target;
	}
}
