/*
 * Starts the program's default context once, with a Tandberg start-time buffer and a fixed HTTP
 * server host. It collects every EndpointDispatcher bean by its control protocol and drives each
 * one directly against the devices DeviceStandIns serves. Call-control tests dial, read call
 * state, toggle mute and hang up. Calendar tests push two meetings and read back what the device
 * received. The last test checks that a wrong password and a closed port fail with the endpoint's
 * details. The context, devices and map are shared by all tests, so tests that dial hang up again.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.joda.time.DateTime;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.common.enums.CalendarPushMode;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.CallState;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.DeviceStandIns;
import vc.bjn.catalyst.listenerservice.ListenerContexts;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.UserDetailsService;

/**
 * Drives each dispatcher bean of the program's context against the device stand-ins.
 */
public class EndpointDispatchersTest {

	private static DeviceStandIns devices;
	private static AnnotationConfigApplicationContext context;
	/**
	 * Filled in start. A second bean reporting the same protocol would overwrite the first.
	 */
	private static Map<ControlProtocol, EndpointDispatcher> dispatchers = new HashMap<>();

	@BeforeClass
	public static void start() throws Exception {
		devices = new DeviceStandIns();
		Properties properties = new Properties();
		// Comes back in the Tandberg bookings as a StartTimeBuffer of 900.
		properties.setProperty("dispatcher.tandberg.http.start_time_buffer", "900");
		// The host the Polycom calendar settings must name as the calendar server.
		properties.setProperty("http.server.host", "192.0.2.10");
		context = ListenerContexts.start(properties, "default");
		for (EndpointDispatcher dispatcher : context.getBeansOfType(EndpointDispatcher.class).values()) {
			dispatchers.put(dispatcher.getControlProtocol(), dispatcher);
		}
	}

	@AfterClass
	public static void stop() {
		context.close();
		devices.close();
	}

	/**
	 * Runs the shared call cycle for one protocol: dial over SIP, confirm the call and the dialed
	 * address, mute, unmute, and hang up. Each step reads call state back through the dispatcher,
	 * so the state reporting is tested along with the command. Ending on the hang-up leaves the
	 * device idle for other tests.
	 */
	private static void assertCallControl(ControlProtocol protocol) throws Exception {
		EndpointDispatcher dispatcher = dispatchers.get(protocol);
		Endpoint endpoint = devices.endpoint(protocol);
		endpoint.setSignalingProtocol(SignalingProtocol.SIP);

		dispatcher.dial(endpoint, "1234567@video.example");
		CallState state = dispatcher.getCallState(endpoint);
		assertTrue(protocol + " in a call", state.isCallActive());
		assertEquals("1234567@video.example", devices.state(protocol).get("dialed").asText());

		dispatcher.setMicrophoneMuted(endpoint, true);
		assertTrue(protocol + " muted", dispatcher.getCallState(endpoint).isMicrophoneMuted());
		dispatcher.setMicrophoneMuted(endpoint, false);
		assertFalse(protocol + " unmuted", dispatcher.getCallState(endpoint).isMicrophoneMuted());

		dispatcher.hangUp(endpoint);
		assertFalse(protocol + " hung up", dispatcher.getCallState(endpoint).isCallActive());
	}

	/**
	 * Two meetings, only the second with a passcode, so the dial pattern is exercised with and
	 * without one.
	 */
	private static List<Meeting> twoMeetings() {
		Meeting first = new Meeting();
		first.setId("meeting-1");
		first.setTitle("Standup");
		first.setStart(new DateTime(2026, 12, 14, 9, 0));
		first.setEnd(new DateTime(2026, 12, 14, 9, 15));
		first.setMeetingId(111111L);
		Meeting second = new Meeting();
		second.setId("meeting-2");
		second.setTitle("Review");
		second.setStart(new DateTime(2026, 12, 14, 10, 0));
		second.setEnd(new DateTime(2026, 12, 14, 11, 0));
		second.setMeetingId(222222L);
		second.setPasscode("9876");
		return Arrays.asList(first, second);
	}

	private static DialStyle dialStyle() {
		DialStyle dialStyle = new DialStyle();
		// For meeting 111111, which has no passcode, the pattern leaves the dot with nothing after
		// it. Meeting 222222 with passcode 9876 gives the number, a dot, 9876 and the domain.
		dialStyle.setPattern("{meetingId}.{passcode}@video.example");
		return dialStyle;
	}

	private static String calendarPassword(Endpoint endpoint) {
		// The calendar password the listener issues for the endpoint's id with domain "ANY", which
		// the dispatchers must push.
		return context.getBean(UserDetailsService.class).loadUser(endpoint.getId(), "ANY").getPassword();
	}

	@Test
	public void tandbergCallControl() throws Exception {
		assertCallControl(ControlProtocol.TANDBERG_HTTP);
		Endpoint endpoint = devices.endpoint(ControlProtocol.TANDBERG_HTTP);
		// A full SIP URI with a port must reach the device unchanged.
		dispatchers.get(ControlProtocol.TANDBERG_HTTP).dial(endpoint, "sip:1234567@video.example:5060");
		assertEquals("sip:1234567@video.example:5060", devices.state(ControlProtocol.TANDBERG_HTTP).get("dialed").asText());
		dispatchers.get(ControlProtocol.TANDBERG_HTTP).hangUp(endpoint);
	}

	@Test
	public void polycomHdxCallControl() throws Exception {
		assertCallControl(ControlProtocol.POLYCOM_HTTP_HDX);
		Endpoint endpoint = devices.endpoint(ControlProtocol.POLYCOM_HTTP_HDX);
		// With a wrong password, both the dial and the hang-up must throw AuthenticationFailed
		// rather than return as if done.
		endpoint.setPassword("wrong");
		try {
			dispatchers.get(ControlProtocol.POLYCOM_HTTP_HDX).dial(endpoint, "1234567@video.example");
			fail("a refused dial was taken as done");
		} catch (ListenerServiceException.AuthenticationFailed e) {
		}
		try {
			dispatchers.get(ControlProtocol.POLYCOM_HTTP_HDX).hangUp(endpoint);
			fail("a refused hang-up was taken as done");
		} catch (ListenerServiceException.AuthenticationFailed e) {
		}
	}

	@Test
	public void polycomRealPresenceCallControl() throws Exception {
		assertCallControl(ControlProtocol.POLYCOM_HTTP_REALPRESENCE);
	}

	@Test
	public void starLeafCallControlAndNoMeetings() throws Exception {
		assertCallControl(ControlProtocol.STARLEAF_HTTP);
		Endpoint endpoint = devices.endpoint(ControlProtocol.STARLEAF_HTTP);
		// StarLeaf's pushMeetings returns false even when forced.
		assertFalse(dispatchers.get(ControlProtocol.STARLEAF_HTTP).pushMeetings(endpoint, dialStyle(), twoMeetings(), true));
	}

	@Test
	public void tandbergGetsBookingsButNotDuringACallUnlessForced() throws Exception {
		EndpointDispatcher dispatcher = dispatchers.get(ControlProtocol.TANDBERG_HTTP);
		Endpoint endpoint = devices.endpoint(ControlProtocol.TANDBERG_HTTP);

		// Not forced, and the device is idle, so the push is accepted.
		assertTrue(dispatcher.pushMeetings(endpoint, dialStyle(), twoMeetings(), false));
		String bookings = devices.state(ControlProtocol.TANDBERG_HTTP).get("pushed").asText();
		assertTrue(bookings, bookings.contains("<Id>meeting-1</Id>") && bookings.contains("<Id>meeting-2</Id>"));
		assertTrue(bookings, bookings.contains("<Number>111111.@video.example</Number>"));
		assertTrue(bookings, bookings.contains("<Number>222222.9876@video.example</Number>"));
		assertTrue(bookings, bookings.contains("<StartTimeBuffer>900</StartTimeBuffer>"));

		// During the call, a non-forced push of only the first meeting returns false, and the
		// device keeps both earlier bookings. A forced push goes through and replaces them, so
		// meeting-2 disappears.
		dispatcher.dial(endpoint, "1234567@video.example");
		try {
			assertFalse(dispatcher.pushMeetings(endpoint, dialStyle(), twoMeetings().subList(0, 1), false));
			assertTrue(devices.state(ControlProtocol.TANDBERG_HTTP).get("pushed").asText().contains("meeting-2"));
			assertTrue(dispatcher.pushMeetings(endpoint, dialStyle(), twoMeetings().subList(0, 1), true));
			assertFalse(devices.state(ControlProtocol.TANDBERG_HTTP).get("pushed").asText().contains("meeting-2"));
		} finally {
			// Hangs up even if an assertion fails, so later tests find the device idle.
			dispatcher.hangUp(endpoint);
		}
	}

	@Test
	public void polycomHdxGetsCalendarSettings() throws Exception {
		Endpoint endpoint = devices.endpoint(ControlProtocol.POLYCOM_HTTP_HDX);
		assertTrue(dispatchers.get(ControlProtocol.POLYCOM_HTTP_HDX).pushMeetings(endpoint, dialStyle(), twoMeetings(), false));
		JsonNode pushed = devices.state(ControlProtocol.POLYCOM_HTTP_HDX).get("pushed");
		assertEquals("True", pushed.get("calendarregisterwithserver").asText());
		// The configured host comes first, followed by a colon. The test does not fix the port.
		assertTrue(pushed.get("calendarserver").asText().startsWith("192.0.2.10:"));
		assertEquals(endpoint.getId(), pushed.get("calendaruser").asText());
		assertEquals(calendarPassword(endpoint), pushed.get("calendarpassword").asText());
		assertEquals(endpoint.getId() + "@endpoints.relay.example", pushed.get("calendarresource").asText());

		// With calendar push disabled, the push still returns true but turns registration off and
		// blanks the password.
		endpoint.setCalendarPushMode(CalendarPushMode.DISABLED);
		assertTrue(dispatchers.get(ControlProtocol.POLYCOM_HTTP_HDX).pushMeetings(endpoint, dialStyle(), twoMeetings(), false));
		pushed = devices.state(ControlProtocol.POLYCOM_HTTP_HDX).get("pushed");
		assertEquals("False", pushed.get("calendarregisterwithserver").asText());
		assertEquals("", pushed.get("calendarpassword").asText());
	}

	@Test
	public void polycomRealPresenceGetsCalendarSettings() throws Exception {
		Endpoint endpoint = devices.endpoint(ControlProtocol.POLYCOM_HTTP_REALPRESENCE);
		assertTrue(dispatchers.get(ControlProtocol.POLYCOM_HTTP_REALPRESENCE).pushMeetings(endpoint, dialStyle(), twoMeetings(), false));
		Map<String, String> vars = new HashMap<>();
		// RealPresence receives its settings as name and value pairs, gathered into a map so the
		// checks do not depend on order.
		for (JsonNode var : devices.state(ControlProtocol.POLYCOM_HTTP_REALPRESENCE).get("pushed").get("vars")) {
			vars.put(var.get("name").asText(), var.get("value").asText());
		}
		assertEquals("true", vars.get("cal.enabled"));
		assertEquals("192.0.2.10", vars.get("cal.ews.server"));
		assertEquals(endpoint.getId(), vars.get("cal.ews.username"));
		assertEquals(calendarPassword(endpoint), vars.get("cal.ews.password"));

		endpoint.setCalendarPushMode(CalendarPushMode.DISABLED);
		dispatchers.get(ControlProtocol.POLYCOM_HTTP_REALPRESENCE).pushMeetings(endpoint, dialStyle(), twoMeetings(), false);
		// Only the first pushed variable is read here, so this check depends on the order of the
		// vars.
		assertEquals("false", devices.state(ControlProtocol.POLYCOM_HTTP_REALPRESENCE).get("pushed").get("vars").get(0).get("value").asText());
	}

	@Test
	public void wrongPasswordAndSilentEndpointFailWithTheEndpoint() throws Exception {
		// Runs both failure cases for every protocol that has a dispatcher bean.
		for (ControlProtocol protocol : dispatchers.keySet()) {
			Endpoint endpoint = devices.endpoint(protocol);
			endpoint.setPassword("wrong");
			try {
				dispatchers.get(protocol).getCallState(endpoint);
				fail(protocol + " accepted a wrong password");
			} catch (ListenerServiceException.AuthenticationFailed e) {
				// The exception carries the endpoint's id, name and address.
				assertEquals(endpoint.getId(), e.remoteId);
				assertEquals(endpoint.getName(), e.remoteName);
				assertEquals("127.0.0.1", e.remoteAddress);
				// The device's raw response must begin with an HTTP/1.1 401 status line.
				assertTrue(protocol + ": " + e.remoteResponse, e.remoteResponse.startsWith("HTTP/1.1 401"));
			}

			endpoint = devices.endpoint(protocol);
			// Points the endpoint at a fresh free port on loopback, which the test expects nothing
			// to listen on, so dial must throw ExternalSystemUnreachable with the endpoint's
			// details.
			endpoint.setIpAddress(InetAddress.getByName("127.0.0.1"));
			endpoint.setControlPort(ListenerContexts.freePort());
			try {
				dispatchers.get(protocol).dial(endpoint, "1234567@video.example");
				fail(protocol + " reached a closed port");
			} catch (ListenerServiceException.ExternalSystemUnreachable e) {
				assertEquals(endpoint.getId(), e.remoteId);
				assertEquals(endpoint.getName(), e.remoteName);
				assertEquals("127.0.0.1", e.remoteAddress);
			}
		}
	}
}
