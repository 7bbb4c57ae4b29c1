package vc.bjn.catalyst.remote.http;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.ext.ContextResolver;

import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.HttpConnectionFactory;
import org.apache.http.conn.ManagedHttpClientConnection;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.conn.CachedLoggingInputStream;
import org.apache.http.impl.conn.CachedLoggingOutputStream;
import org.apache.http.impl.conn.DefaultManagedHttpClientConnection;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.glassfish.jersey.apache.connector.ApacheClientProperties;
import org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.RequestEntityProcessing;
import org.glassfish.jersey.client.filter.EncodingFilter;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.message.GZipEncoder;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * Builds the JAX-RS clients of the program: Jersey on the Apache connector, JSON through Jackson,
 * and connections that record the last request and response of each thread for
 * {@link vc.bjn.catalyst.listenerservice.remote.http.logging.WireLogDumper}.
 */
@Configuration
public class HttpClientConfig {

	/**
	 * Shared by every pool in the process, so connection names never repeat. The first one is
	 * named http-outgoing-0.
	 */
	private static final AtomicLong CONNECTION_COUNTER = new AtomicLong();

	/**
	 * Connections whose streams go through the cached wire.
	 */
	private static final HttpConnectionFactory<HttpRoute, ManagedHttpClientConnection> CACHED_WIRE_CONNECTIONS =
			new HttpConnectionFactory<HttpRoute, ManagedHttpClientConnection>() {
				@Override
				public ManagedHttpClientConnection create(HttpRoute route, ConnectionConfig config) {
					// A null config falls back to the library defaults for the buffer size.
					int bufferSize = (config != null ? config : ConnectionConfig.DEFAULT).getBufferSize();
					return new DefaultManagedHttpClientConnection("http-outgoing-" + CONNECTION_COUNTER.getAndIncrement(), bufferSize) {
						@Override
						protected InputStream getSocketInputStream(Socket socket) throws IOException {
							// Both directions are wrapped, so the request and the response are
							// recorded on the same connection.
							return new CachedLoggingInputStream(super.getSocketInputStream(socket));
						}

						@Override
						protected OutputStream getSocketOutputStream(Socket socket) throws IOException {
							return new CachedLoggingOutputStream(super.getSocketOutputStream(socket));
						}
					};
				}
			};

	/**
	 * Read when a client is built, so set it before the first httpClient call. Clients already
	 * built keep the setting they had.
	 */
	private boolean useGzip = false;

	/**
	 * @param useGzip
	 *            true to send request bodies gzip-encoded
	 */
	public void setUseGzip(boolean useGzip) {
		this.useGzip = useGzip;
	}

	/**
	 * A new client; the caller closes it.
	 *
	 * @param objectMapper
	 *            the mapper for JSON bodies, or null for Jackson's default
	 */
	@Bean
	@Scope(ConfigurableListableBeanFactory.SCOPE_PROTOTYPE)
	public Client httpClient(final ObjectMapper objectMapper) {
		// Prototype scope means each injection point gets a new client, and each client gets a
		// connection pool of its own.
		ClientConfig config = new ClientConfig();
		config.connectorProvider(new ApacheConnectorProvider());
		// A new manager is made on every call, so no two clients share a pool.
		config.property(ApacheClientProperties.CONNECTION_MANAGER,
				createConnectionManager(SSLConnectionSocketFactory.getSocketFactory()));
		// Each target with a configuration of its own gets a connector of its own on this one
		// pool, so no connector may shut the pool down when it is closed.
		config.property(ApacheClientProperties.CONNECTION_MANAGER_SHARED, true);
		// Bodies go out with a length, not chunked, which HTTP proxies such as tinyproxy refuse.
		config.property(ClientProperties.REQUEST_ENTITY_PROCESSING, RequestEntityProcessing.BUFFERED);
		config.register(JacksonFeature.class);
		// Without a mapper, JacksonFeature uses its own default. With one, this resolver hands out
		// the same mapper for every type.
		if (objectMapper != null) {
			config.register(new ContextResolver<ObjectMapper>() {
				@Override
				public ObjectMapper getContext(Class<?> type) {
					return objectMapper;
				}
			});
		}
		// EncodingFilter advertises the registered encoders. USE_ENCODING makes it gzip request
		// bodies through GZipEncoder, so all three are needed.
		if (useGzip) {
			config.register(EncodingFilter.class);
			config.register(GZipEncoder.class);
			config.property(ClientProperties.USE_ENCODING, "gzip");
		}
		return ClientBuilder.newClient(config);
	}

	/**
	 * A connection pool whose connections record the last request and response of each thread.
	 *
	 * @param sslSocketFactory
	 *            how https connections are made
	 */
	public static HttpClientConnectionManager createConnectionManager(SSLConnectionSocketFactory sslSocketFactory) {
		// Only http and https are registered, and every connection the pool opens comes from
		// CACHED_WIRE_CONNECTIONS.
		PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory())
				.register("https", sslSocketFactory)
				.build(), CACHED_WIRE_CONNECTIONS);
		// A kept connection is checked before it is used again, as a proxy such as tinyproxy closes
		// it after each response.
		connectionManager.setValidateAfterInactivity(1);
		return connectionManager;
	}

	/**
	 * An SSL context that trusts any certificate, for endpoints and Exchange servers that use
	 * self-signed ones.
	 */
	public static SSLContext createGullibleSslContext() {
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, new SecureRandom());
			return sslContext;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Unable to create an SSL context", e);
		}
	}
}
