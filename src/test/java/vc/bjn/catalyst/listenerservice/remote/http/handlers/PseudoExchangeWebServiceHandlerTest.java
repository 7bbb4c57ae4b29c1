package vc.bjn.catalyst.listenerservice.remote.http.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.command.PushMeetingsCommand;
import vc.bjn.catalyst.listenerservice.DeviceStandIns;
import vc.bjn.catalyst.listenerservice.ListenerContexts;
import vc.bjn.catalyst.listenerservice.config.HttpServerConfig;
import vc.bjn.catalyst.listenerservice.handler.Handlers;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.UserDetailsService;
import vc.bjn.catalyst.remote.http.HttpClientConfig;

/**
 * A Polycom endpoint's view of the Pseudo-Exchange Web Service, through a real NTLM client.
 */
public class PseudoExchangeWebServiceHandlerTest {

	/**
	 * The %s is filled with the body operation by the two requests below.
	 */
	private static final String ENVELOPE = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
			+ " xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\""
			+ " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"><s:Body>%s</s:Body></s:Envelope>";
	/**
	 * The calendar view spans the day the meeting helper puts every meeting on, so both pushed
	 * meetings fall inside it; the Default shape is why the listing is expected to leave out
	 * descriptions.
	 */
	private static final String FIND_ITEM = String.format(ENVELOPE, "<m:FindItem Traversal=\"Shallow\"><m:ItemShape><t:BaseShape>Default"
			+ "</t:BaseShape></m:ItemShape><m:CalendarView StartDate=\"2026-12-14T00:00:00Z\" EndDate=\"2026-12-15T00:00:00Z\"/>"
			+ "<m:ParentFolderIds><t:DistinguishedFolderId Id=\"calendar\"/></m:ParentFolderIds></m:FindItem>");
	/**
	 * Asks for the item with id "m2" with AllProperties, so the answer should hold that meeting's
	 * description and none of the other meeting.
	 */
	private static final String GET_ITEM = String.format(ENVELOPE, "<m:GetItem><m:ItemShape><t:BaseShape>AllProperties</t:BaseShape>"
			+ "</m:ItemShape><m:ItemIds><t:ItemId Id=\"m2\"/></m:ItemIds></m:GetItem>");

	/**
	 * Each meeting lasts thirty minutes from the given UTC hour on the same day, and all of them
	 * share meetingId 123.
	 */
	private static Meeting meeting(String id, String title, String description, int hour) {
		Meeting meeting = new Meeting();
		meeting.setId(id);
		meeting.setTitle(title);
		meeting.setDescription(description);
		meeting.setStart(new DateTime(2026, 12, 14, hour, 0, DateTimeZone.UTC));
		meeting.setEnd(new DateTime(2026, 12, 14, hour, 30, DateTimeZone.UTC));
		meeting.setMeetingId(123L);
		return meeting;
	}

	/**
	 * @return the status and body of a SOAP request signed in with NTLM
	 */
	private static String post(int port, String domain, String user, String password, String soap) throws Exception {
		// The credentials apply to any scope, and the workstation name is fixed while the domain,
		// user and password come from the caller.
		BasicCredentialsProvider credentials = new BasicCredentialsProvider();
		credentials.setCredentials(AuthScope.ANY, new NTCredentials(user, password, "POLYCOM", domain));
		// The client uses HttpClientConfig's SSL context and skips host name checks; HttpClient
		// answers the server's NTLM challenge itself from the credentials provider, so one execute
		// call covers the whole handshake.
		try (CloseableHttpClient client = HttpClients.custom().setSSLContext(HttpClientConfig.createGullibleSslContext())
				.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE).setDefaultCredentialsProvider(credentials).build()) {
			HttpPost post = new HttpPost("https://127.0.0.1:" + port + "/EWS/Exchange.asmx");
			post.setEntity(new StringEntity(soap, ContentType.TEXT_XML));
			HttpResponse response = client.execute(post);
			// The result is the status code, a space, then the body, for example "200
			// <s:Envelope…", which the assertions test with startsWith.
			return response.getStatusLine().getStatusCode() + " " + EntityUtils.toString(response.getEntity());
		}
	}

	@Test
	public void signedInEndpointReadsItsPushedMeetings() throws Exception {
		try (DeviceStandIns devices = new DeviceStandIns();
				AnnotationConfigApplicationContext context = ListenerContexts.start(new Properties(), "default")) {
			Endpoint endpoint = devices.endpoint(ControlProtocol.POLYCOM_HTTP_HDX);
			PushMeetingsCommand push = new PushMeetingsCommand();
			push.setEndpoint(endpoint);
			push.setDialStyle(new DialStyle());
			push.setMeetings(Arrays.asList(meeting("m1", "Standup", "Daily", 9), meeting("m2", "Review", "Quarterly numbers", 10)));
			assertEquals(Boolean.TRUE, context.getBean(Handlers.class).handle(push));

			JsonNode pushed = devices.state(ControlProtocol.POLYCOM_HTTP_HDX).get("pushed");
			String domain = pushed.get("calendardomain").asText();
			String password = pushed.get("calendarpassword").asText();
			// Takes whichever port the HTTP server bound first.
			int port = context.getBean(HttpServerConfig.class).getSuccessfulListeningPorts().iterator().next();

			String found = post(port, domain, endpoint.getId(), password, FIND_ITEM);
			assertTrue(found, found.startsWith("200 ") && found.contains("Id=\"m1\"") && found.contains("Id=\"m2\""));
			// The listing must not carry the second meeting's description.
			assertFalse(found, found.contains("Quarterly numbers"));
			String item = post(port, domain, endpoint.getId(), password, GET_ITEM);
			assertTrue(item, item.startsWith("200 ") && item.contains("<t:Subject>Review</t:Subject>") && item.contains("Quarterly numbers"));
			assertFalse(item, item.contains("Standup"));

			// One extra character in the password makes the NTLM check fail, which must give 401.
			assertTrue(post(port, domain, endpoint.getId(), password + "x", FIND_ITEM).startsWith("401 "));

			// This user's password is taken straight from UserDetailsService, so the sign-in
			// succeeds, but no meetings were pushed for it, so the answer is 200 with no
			// CalendarItem.
			String other = context.getBean(UserDetailsService.class).loadUser("endpoint-other", "OTHER").getPassword();
			String none = post(port, "OTHER", "endpoint-other", other, FIND_ITEM);
			assertTrue(none, none.startsWith("200 ") && !none.contains("CalendarItem"));
		}
	}
}
