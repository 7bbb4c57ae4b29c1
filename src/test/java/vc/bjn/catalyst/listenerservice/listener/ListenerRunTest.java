/*
 * Starts one listener context for the whole class with the webstomp profile. It uses the id
 * listener-test, an API URI from RelayStandIns, and an amqp.password produced by the program's own
 * --encrypt-password mode. Tests publish JSON commands through relay.send, which returns the
 * listener's reply. They check both that reply and the state DeviceStandIns records for the
 * device. The context, relay, devices and ObjectMapper are shared by all tests, which JUnit may
 * run in any order. awaitSubscription is what lets a test count on the listener's queue having a
 * consumer.
 */
package vc.bjn.catalyst.listenerservice.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

import org.joda.time.DateTime;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.command.DialCommand;
import vc.bjn.catalyst.data.message.command.GetCallStateCommand;
import vc.bjn.catalyst.data.message.command.PushMeetingsCommand;
import vc.bjn.catalyst.data.message.command.RemoteCommand;
import vc.bjn.catalyst.listenerservice.DeviceStandIns;
import vc.bjn.catalyst.listenerservice.ListenerContexts;
import vc.bjn.catalyst.listenerservice.ListenerServiceMain;
import vc.bjn.catalyst.listenerservice.RelayStandIns;

/**
 * The listener as the program runs it, on the local RabbitMQ, taking commands from the Relay
 * stand-in for the device stand-ins.
 */
public class ListenerRunTest {

	/**
	 * Serves both as the listener's id and as the queue name: the management calls poll it, and
	 * relay.send routes to it.
	 */
	private static final String LISTENER = "listener-test";

	private static DeviceStandIns devices;
	private static RelayStandIns relay;
	private static AnnotationConfigApplicationContext context;
	private static ObjectMapper objectMapper;
	/**
	 * Read by the reconnect test to time the close relative to the start.
	 */
	private static long connectedAt;

	/**
	 * @return what <code>--encrypt-password</code> prints for the enterprise's name and password
	 */
	private static String encryptPasswordAsAUserWould() throws Exception {
		// The real streams are saved so the finally block can restore them even if main throws,
		// leaving later tests with a working console.
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			// Two lines, username and then password, as a user would type them at the prompts.
			System.setIn(new ByteArrayInputStream((ListenerContexts.AMQP_USERNAME + "\n" + ListenerContexts.AMQP_PASSWORD + "\n")
					.getBytes(StandardCharsets.UTF_8)));
			System.setOut(new PrintStream(printed, true, "UTF-8"));
			ListenerServiceMain.main(new String[] { "--encrypt-password" });
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		// Prompts printed before the result are discarded. After trimming, the last line holds the
		// encrypted password.
		String[] lines = printed.toString("UTF-8").trim().split("\n");
		return lines[lines.length - 1].trim();
	}

	/**
	 * Polls the management API for the listener's queue until it reports at least one consumer,
	 * trying up to 100 times, 200 ms apart, which is about 20 seconds. An IOException counts as
	 * not yet subscribed rather than as a failure.
	 */
	private static void awaitSubscription() throws Exception {
		for (int i = 0; i < 100; i++) {
			try {
				if (relay.management("GET", "/queues/%2F/" + LISTENER, null).path("consumers").asInt() > 0) {
					return;
				}
			} catch (java.io.IOException notYet) {
			}
			Thread.sleep(200);
		}
		throw new AssertionError("the listener did not subscribe");
	}

	@BeforeClass
	public static void start() throws Exception {
		devices = new DeviceStandIns();
		relay = new RelayStandIns();
		Properties properties = new Properties();
		properties.setProperty("listenerServiceId", LISTENER);
		properties.setProperty("amqp.password", encryptPasswordAsAUserWould());
		properties.setProperty("api.uri", relay.getApiUri());
		// Started only after the relay and devices exist, since the API URI and the endpoints come
		// from them.
		context = ListenerContexts.start(properties, "default", "webstomp");
		// Taken right after the context starts, so it marks the earliest moment the broker
		// connection can have opened.
		connectedAt = System.currentTimeMillis();
		// Uses the listener's own ObjectMapper, so commands are serialized with the same type
		// information the listener reads.
		objectMapper = context.getBean(ObjectMapper.class);
		// Keeps the first command from racing the listener's subscription.
		awaitSubscription();
	}

	@AfterClass
	public static void stop() throws Exception {
		// Closed in the reverse order of creation: the listener first, then what it connects to.
		context.close();
		relay.close();
		devices.close();
	}

	/**
	 * Attaches the endpoint before serializing so the listener knows which device to reach. A null
	 * reply fails the test here.
	 */
	private static JsonNode send(RemoteCommand<?> command, Endpoint endpoint) throws Exception {
		command.setEndpoint(endpoint);
		JsonNode reply = relay.send(LISTENER, objectMapper.writeValueAsString(command));
		assertNotNull("no reply", reply);
		return reply;
	}

	@Test
	public void commandsReachTheEndpointAndReplyWithTheirResult() throws Exception {
		Endpoint endpoint = devices.endpoint(ControlProtocol.STARLEAF_HTTP);
		DialCommand dial = new DialCommand();
		dial.setBridgeAddress("7654321@video.example");
		JsonNode reply = send(dial, endpoint);
		// Success is the absence of an exception field, and the device's inCall flag shows the
		// dial reached it.
		assertFalse(reply.toString(), reply.has("exception"));
		assertTrue(devices.state(ControlProtocol.STARLEAF_HTTP).get("inCall").asBoolean());

		reply = send(new GetCallStateCommand(), endpoint);
		assertTrue(reply.toString(), reply.path("result").path("callActive").asBoolean());

		endpoint = devices.endpoint(ControlProtocol.TANDBERG_HTTP);
		PushMeetingsCommand push = new PushMeetingsCommand();
		DialStyle dialStyle = new DialStyle();
		// With meetingId 999, the pattern yields the Number element checked after the push.
		dialStyle.setPattern("{meetingId}@video.example");
		push.setDialStyle(dialStyle);
		Meeting meeting = new Meeting();
		meeting.setId("meeting-9");
		meeting.setStart(new DateTime(2026, 12, 15, 9, 0));
		meeting.setEnd(new DateTime(2026, 12, 15, 10, 0));
		meeting.setMeetingId(999L);
		push.setMeetings(Arrays.asList(meeting));
		reply = send(push, endpoint);
		assertTrue(reply.toString(), reply.path("result").asBoolean());
		assertTrue(devices.state(ControlProtocol.TANDBERG_HTTP).get("pushed").asText().contains("<Number>999@video.example</Number>"));
	}

	@Test
	public void failuresComeBackAsTheirExceptions() throws Exception {
		// commands without a reply-to are dropped, and do not hold up the next ones
		ObjectNode withoutReplyTo = objectMapper.createObjectNode().put("routing_key", LISTENER).put("payload", "{}")
				.put("payload_encoding", "string");
		withoutReplyTo.putObject("properties");
		for (int i = 0; i < 20; i++) {
			// Published straight to the exchange through the management API with empty properties,
			// so these 20 messages carry no reply-to.
			relay.management("POST", "/exchanges/%2F/" + URLEncoder.encode(RelayStandIns.EXCHANGE, "UTF-8") + "/publish", withoutReplyTo);
		}
		// This is sent after the 20 dropped messages, so getting any reply also shows they did not
		// block the queue. The JSON lacks its closing brace and names a type that does not exist,
		// giving BadCommand.
		JsonNode reply = relay.send(LISTENER, "{\"@c\": \".NoSuchThing\"");
		assertEquals(reply.toString(), ".ListenerServiceException$BadCommand", reply.path("exception").path("@c").asText());

		Endpoint lifesize = devices.endpoint(ControlProtocol.STARLEAF_HTTP);
		// A StarLeaf endpoint relabelled as LIFESIZE_SSH, which the listener answers with
		// UnknownControlProtocol.
		lifesize.setControlProtocol(ControlProtocol.LIFESIZE_SSH);
		reply = send(new GetCallStateCommand(), lifesize);
		assertEquals(reply.toString(), ".ListenerServiceException$UnknownControlProtocol", reply.path("exception").path("@c").asText());

		Endpoint endpoint = devices.endpoint(ControlProtocol.TANDBERG_HTTP);
		endpoint.setPassword("wrong");
		reply = send(new GetCallStateCommand(), endpoint).path("exception");
		assertEquals(reply.toString(), ".ListenerServiceException$AuthenticationFailed", reply.path("@c").asText());
		// The exception names the listener and the endpoint that failed, and carries its stack
		// trace as text.
		assertEquals(LISTENER, reply.path("listenerServiceId").asText());
		assertEquals(endpoint.getId(), reply.path("remoteId").asText());
		assertTrue(reply.path("stacktrace").asText().contains("AuthenticationFailed"));
	}

	@Test
	public void reconnectsAfterAHeldConnectionIsClosed() throws Exception {
		// Sleeps until at least 11 seconds have passed since connectedAt. For example, if 4
		// seconds have gone by it sleeps 7. Math.max keeps the sleep at zero once that time is
		// already past.
		Thread.sleep(Math.max(0, connectedAt + 11_000 - System.currentTimeMillis()));
		relay.closeListenerConnection("maintenance:Broker restarting");
		// Gives the broker a second to drop the closed consumer, so awaitSubscription does not
		// return on the old one.
		Thread.sleep(1_000);
		awaitSubscription();
		JsonNode reply = send(new GetCallStateCommand(), devices.endpoint(ControlProtocol.STARLEAF_HTTP));
		// Only the field's presence is checked, because whether the StarLeaf device is still in a
		// call depends on which tests ran before.
		assertTrue(reply.toString(), reply.path("result").has("callActive"));
	}
}
