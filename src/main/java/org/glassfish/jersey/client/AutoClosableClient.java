package org.glassfish.jersey.client;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.ws.rs.core.Configuration;

/**
 * A Jersey client that try-with-resources closes. It lives in Jersey's package for the protected
 * constructor of {@link JerseyClient}.
 */
public class AutoClosableClient extends JerseyClient implements AutoCloseable {

	/**
	 * close() inherited from JerseyClient serves AutoCloseable, so try-with-resources releases the
	 * client.
	 */
	public AutoClosableClient(Configuration config, SSLContext sslContext, HostnameVerifier verifier) {
		super(config, sslContext, verifier);
	}
}
