/*
 * Runs a Python stub of the remote API and drives the local message broker through its HTTP
 * management API. The constructor starts the stub, waits for its first line, then declares a
 * randomly named reply queue and binds it to the listener exchange under its own name. send
 * publishes a command with reply_to set to that queue and polls for the matching correlation id.
 * close kills the stub and deletes the queue.
 */
package vc.bjn.catalyst.listenerservice;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

/**
 * Runs <code>stubs/relay.py</code> against the local RabbitMQ, and plays Relay's command sender
 * through the broker's management API: a command published to the listener's exchange with a
 * reply queue of its own, bound on that exchange.
 */
public class RelayStandIns implements Closeable {

	public static final String ENTERPRISE = ListenerContexts.AMQP_USERNAME;
	/**
	 * The exchange name is prefixed by the enterprise, which is also the broker username in the
	 * written config.
	 */
	public static final String EXCHANGE = ENTERPRISE + "$catalyst.listener";
	private static final String MANAGEMENT = "http://localhost:15672/api";

	private final ObjectMapper mapper = new ObjectMapper();
	private final Process relay;
	private final int port;
	private final String replyQueue = "reply-" + UUID.randomUUID();

	public RelayStandIns() throws IOException {
		port = ListenerContexts.freePort();
		relay = new ProcessBuilder("python3", "stubs/relay.py", "--port", String.valueOf(port), "--enterprise", ENTERPRISE,
				"--password", ListenerContexts.AMQP_PASSWORD).redirectErrorStream(true).start();
		String line = new BufferedReader(new InputStreamReader(relay.getInputStream(), StandardCharsets.UTF_8)).readLine();
		if (line == null || !line.contains("Relay API stand-in")) {
			throw new IOException("Relay stand-in did not start: " + line);
		}
		// %2F is the encoded default vhost /. The queue is not auto-deleted, so it stays until
		// close deletes it.
		management("PUT", "/queues/%2F/" + encode(replyQueue), mapper.createObjectNode().put("auto_delete", false));
		management("POST", "/bindings/%2F/e/" + encode(EXCHANGE) + "/q/" + encode(replyQueue),
				mapper.createObjectNode().put("routing_key", replyQueue));
	}

	public String getApiUri() {
		return "http://127.0.0.1:" + port + "/api/";
	}

	private static String encode(String text) throws IOException {
		// URLEncoder turns spaces into +, as forms expect; replacing + with %20 makes the text
		// valid in a path segment, and $ becomes %24.
		return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
	}

	/**
	 * A call of the broker's management API.
	 */
	public JsonNode management(String method, String path, JsonNode body, String... header) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(MANAGEMENT + path).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("guest:guest".getBytes(StandardCharsets.UTF_8)));
		connection.setRequestProperty("Content-Type", "application/json");
		// Extra headers come as name and value pairs, such as X-Reason followed by the reason
		// text.
		for (int i = 0; i < header.length; i += 2) {
			connection.setRequestProperty(header[i], header[i + 1]);
		}
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				mapper.writeValue(out, body);
			}
		}
		// Any status of 300 or more fails the call, including redirects.
		if (connection.getResponseCode() >= 300) {
			throw new IOException(method + " " + path + " answered " + connection.getResponseCode());
		}
		try (InputStream in = connection.getInputStream()) {
			// A zero Content-Length, as a DELETE may answer, yields null instead of an attempt to
			// parse.
			return connection.getContentLength() == 0 ? null : mapper.readTree(in);
		}
	}

	/**
	 * Sends a command to the listener and waits for its reply.
	 *
	 * @return the reply, or null if none came within 20 seconds
	 */
	public JsonNode send(String listenerServiceId, String command) throws IOException, InterruptedException {
		String correlationId = UUID.randomUUID().toString();
		ObjectNode message = mapper.createObjectNode().put("routing_key", listenerServiceId).put("payload", command)
				.put("payload_encoding", "string");
		message.putObject("properties").put("reply_to", replyQueue).put("correlation_id", correlationId)
				.put("content_type", "application/json");
		management("POST", "/exchanges/%2F/" + encode(EXCHANGE) + "/publish", message);
		// ack_requeue_false removes each fetched message, so a reply with another correlation id
		// is discarded and not seen again.
		ObjectNode get = mapper.createObjectNode().put("count", 1).put("ackmode", "ack_requeue_false").put("encoding", "auto");
		// Up to 100 polls 200 ms apart give the roughly 20 seconds allowed before returning null.
		for (int i = 0; i < 100; i++) {
			for (JsonNode reply : management("POST", "/queues/%2F/" + encode(replyQueue) + "/get", get)) {
				if (correlationId.equals(reply.path("properties").path("correlation_id").asText())) {
					// The payload field holds the reply body as a string, which is parsed again
					// into JSON.
					return mapper.readTree(reply.get("payload").asText());
				}
			}
			Thread.sleep(200);
		}
		return null;
	}

	/**
	 * Stops the Relay API stand-in, so that its port is free for another server.
	 */
	public void stopApi() throws InterruptedException {
		relay.destroy();
		// Waiting for exit ensures the stub's port is released before the caller binds another
		// server to it.
		relay.waitFor();
	}

	/**
	 * Closes the broker connection of the enterprise's listener, as Relay does, with a reason.
	 */
	public void closeListenerConnection(String reason) throws IOException {
		for (JsonNode connection : management("GET", "/connections", null)) {
			// Matching by broker user closes every connection this enterprise has open, not just
			// the first.
			if (ENTERPRISE.equals(connection.path("user").asText())) {
				management("DELETE", "/connections/" + encode(connection.get("name").asText()), null, "X-Reason", reason);
			}
		}
	}

	@Override
	public void close() throws IOException {
		relay.destroy();
		management("DELETE", "/queues/%2F/" + encode(replyQueue), null);
	}
}
