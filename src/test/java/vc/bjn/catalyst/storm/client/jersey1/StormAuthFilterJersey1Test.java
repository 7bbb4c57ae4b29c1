/*
 * Checks how a Jersey 1 client filter sets the Authorization header. A loopback HTTP server
 * records the header of each request it gets. One test sends four GETs through one filtered client
 * and expects, in turn, Basic credentials, a bearer token after setCredentials, the request's own
 * header left alone, and no header after clear.
 */
package vc.bjn.catalyst.storm.client.jersey1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.jersey.api.client.Client;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StormAuthFilterJersey1Test {

	private HttpServer server;
	/**
	 * Volatile because the server's handler thread writes it and the test thread reads it after
	 * each blocking get returns.
	 */
	private volatile String receivedAuthorization;
	private String uri;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which is read back when building the URI.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				receivedAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
				byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
				// A fixed length matching the body lets the client read the response through to
				// its end.
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/enterprises/self";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void sendsCredentialsUntilClearedAndKeepsTheRequestsOwnHeader() {
		Client client = Client.create();
		StormAuthFilterJersey1 filter = new StormAuthFilterJersey1("acme", "secret");
		client.addFilter(filter);

		client.resource(uri).get(String.class);
		assertEquals("Basic " + Base64.getEncoder().encodeToString("acme:secret".getBytes(StandardCharsets.UTF_8)),
				receivedAuthorization);

		filter.setCredentials("token-123");
		client.resource(uri).get(String.class);
		assertEquals("Bearer token-123", receivedAuthorization);

		client.resource(uri).header("Authorization", "Bearer own").get(String.class);
		assertEquals("Bearer own", receivedAuthorization);

		filter.clear();
		client.resource(uri).get(String.class);
		// The field is overwritten on every request, and getFirst gives null for an absent header,
		// so null shows the last request carried none.
		assertNull(receivedAuthorization);
	}
}
