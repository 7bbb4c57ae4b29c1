/*
 * Covers how the listener handles an ERROR frame in which the broker reports a server-initiated
 * close. main runs in a separate JVM, so a listener that ends its own process does not end the
 * test run. The test reads that process's output for the shutdown message. A second test calls
 * ConnectionShutdownReasonParser directly: of the texts tried, only the "shutdown:" prefix maps to
 * an action.
 */
package vc.bjn.catalyst.listenerservice.listener.delivery.webstomp.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.util.MimeType;

import vc.bjn.catalyst.common.enums.ConnectionForcedType;
import vc.bjn.catalyst.data.entity.ConnectionShutdownReason;
import vc.bjn.catalyst.listenerservice.ListenerContexts;
import vc.bjn.catalyst.listenerservice.RelayStandIns;
import vc.bjn.catalyst.listenerservice.config.ApplicationConfig;
import vc.bjn.catalyst.listenerservice.listener.delivery.ConnectionShutdownReasonParser;

/**
 * Relay's forced close, as the broker reports it in an ERROR frame.
 */
public class ForcedShutdownTest {

	/**
	 * The text after "shutdown:" becomes the reason's message, and SHUTDOWN becomes its action.
	 */
	private static final String BROKER_TEXT = "Reason: {shutdown, {connection_closing, {server_initiated_close,320, "
			+ "\"shutdown:Listener Service removed\"}}}";

	/**
	 * The child process: runs the listener, then hands the ERROR frame to the session handler the
	 * session manager makes.
	 */
	public static void main(String[] args) throws Exception {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		// Profiles are set before refresh, since beans tied to a profile are chosen when the
		// context refreshes.
		context.getEnvironment().setActiveProfiles("default", "webstomp");
		context.register(ApplicationConfig.class);
		context.refresh();
		StompHeaders headers = new StompHeaders();
		headers.setContentType(MimeType.valueOf("text/plain"));
		// A handler fresh from the session manager is given the frame directly, as if the broker
		// had sent it.
		context.getBean(WebStompSessionManager.class).createSessionHandler().handleFrame(headers, BROKER_TEXT.getBytes(StandardCharsets.UTF_8));
		// If the frame did not end the process, it exits with status 3 after 30 seconds, so a
		// hanging child cannot stall the test.
		Thread.sleep(30_000);
		System.exit(3);
	}

	@Test
	public void relaysShutdownEndsTheListener() throws Exception {
		try (RelayStandIns relay = new RelayStandIns()) {
			Properties properties = new Properties();
			properties.setProperty("listenerServiceId", "listener-shutdown");
			properties.setProperty("api.uri", relay.getApiUri());
			// Runs main in a new JVM with this JVM's class path and the config file from
			// writeConfig. The returned text is what the child printed.
			String output = ListenerContexts.runJava(System.getProperty("java.class.path"), ListenerContexts.writeConfig(properties),
					ForcedShutdownTest.class);
			assertTrue(output, output.contains("Relay closed the connection (SHUTDOWN): Listener Service removed"));
		}
	}

	@Test
	public void onlyRelaysExplanationNamesAnAction() {
		ConnectionShutdownReasonParser parser = new ConnectionShutdownReasonParser();
		ConnectionShutdownReason reason = parser.parseDisconnectString(BROKER_TEXT);
		assertEquals(ConnectionForcedType.SHUTDOWN, reason.getAction());
		assertEquals("Listener Service removed", reason.getMessage());

		// A close reason without a prefix names no action.
		assertEquals(ConnectionForcedType.NONE, parser.parseDisconnectString(
				"Reason: {shutdown, {connection_closing, {server_initiated_close,320, \"broker shutdown\"}}}").getAction());
		// The "maintenance:" prefix also gives NONE from this parser.
		assertEquals(ConnectionForcedType.NONE, parser.parseDisconnectString(
				"Reason: {shutdown, {connection_closing, {server_initiated_close,320, \"maintenance:back soon\"}}}").getAction());

		// a frame with an empty body comes with no payload
		new ListenerSessionHandler(Collections.<WebStompSessionEventListener>emptyList(), parser).handleFrame(new StompHeaders(), null);
	}
}
