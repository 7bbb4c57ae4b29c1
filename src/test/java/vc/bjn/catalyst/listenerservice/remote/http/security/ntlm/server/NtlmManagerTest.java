/*
 * Signs in against NtlmManager with HttpClient's NTLMScheme as the client. The scheme's first
 * message is parsed into a NegotiationMessage, and the manager answers with a ChallengeMessage.
 * That challenge may be trimmed to push the client into NTLMv1, with or without extended session
 * security. The client's reply is parsed against the challenge and handed to getUser. Each of the
 * three variants must accept the password from UserDetailsService and throw NtlmLogonException for
 * a wrong password or another user name.
 */
package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Base64;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.auth.NTCredentials;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.protocol.BasicHttpContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.listenerservice.ListenerContexts;

/**
 * Signs in with httpclient's NTLM client against the program's NtlmManager.
 */
public class NtlmManagerTest {

	private static AnnotationConfigApplicationContext context;
	private static NtlmManager ntlmManager;
	/**
	 * The password is loaded under one domain, while signIn uses another.
	 */
	private static String endpointPassword;

	/**
	 * Both tests loop over the values in this order.
	 */
	private enum Variant {
		NTLM_V2, NTLM_V1_EXTENDED_SESSION_SECURITY, NTLM_V1
	}

	@BeforeClass
	public static void startContext() throws Exception {
		context = ListenerContexts.start(new Properties(), "default");
		ntlmManager = context.getBean(NtlmManager.class);
		endpointPassword = context.getBean(UserDetailsService.class).loadUser("endpoint-1", "ANYDOMAIN").getPassword();
	}

	@AfterClass
	public static void closeContext() {
		context.close();
	}

	/**
	 * Strips the "NTLM " scheme prefix from the Authorization header and base64-decodes the
	 * message after it.
	 */
	private static byte[] decode(Header header) {
		return Base64.getDecoder().decode(header.getValue().substring("NTLM ".length()));
	}

	private static UserDetails signIn(String username, String password, Variant variant) throws Exception {
		// The domain is in mixed case; the sign-in test expects getDomain to give "EXAMPLE".
		NTCredentials credentials = new NTCredentials(username, password, "POLYCOM", "ExAmPlE");
		NTLMScheme scheme = new NTLMScheme();
		BasicHttpRequest request = new BasicHttpRequest("POST", "/EWS/Exchange.asmx");
		// A bare NTLM challenge starts the handshake, so the next authenticate call yields the
		// negotiate message.
		scheme.processChallenge(new BasicHeader("WWW-Authenticate", "NTLM"));
		NegotiationMessage negotiation = new NegotiationMessage(decode(scheme.authenticate(credentials, request, new BasicHttpContext())));

		// The challenge is changed in place before it is turned into a header, so only the trimmed
		// version reaches the client.
		ChallengeMessage challenge = ntlmManager.getChallenge(negotiation);
		if (variant != Variant.NTLM_V2) {
			// without target information the client answers with NTLMv1
			challenge.getTargetInfo().clear();
			challenge.getNegotiateFlags().remove(NegotiationMessage.NegotiateFlag.NTLMSSP_NEGOTIATE_TARGET_INFO);
		}
		if (variant == Variant.NTLM_V1) {
			challenge.getNegotiateFlags().remove(NegotiationMessage.NegotiateFlag.NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY);
		}
		scheme.processChallenge(new BasicHeader("WWW-Authenticate", challenge.getWwwAuthenticateHeaderValue()));
		// The reply is parsed together with the challenge it answers.
		AuthenticationMessage authentication = new AuthenticationMessage(decode(scheme.authenticate(credentials, request, new BasicHttpContext())), challenge);
		// Confirms the client really used the version the variant aims for: 2 for NTLM_V2,
		// otherwise 1.
		assertEquals(variant == Variant.NTLM_V2 ? 2 : 1, authentication.getNtlmVersion());
		return ntlmManager.getUser(authentication);
	}

	@Test
	public void signsInWithTheDerivedPasswordInEachVersion() throws Exception {
		for (Variant variant : Variant.values()) {
			UserDetails user = signIn("endpoint-1", endpointPassword, variant);
			assertEquals(variant.name(), "endpoint-1", user.getUsername());
			assertEquals(variant.name(), "EXAMPLE", user.getDomain());
		}
	}

	@Test
	public void refusesAWrongPasswordOrAnotherUser() throws Exception {
		for (Variant variant : Variant.values()) {
			try {
				signIn("endpoint-1", endpointPassword + "x", variant);
				fail("wrong password accepted with " + variant);
			} catch (NtlmLogonException expected) {
			}
			try {
				// The right password under another user name must also fail, so a password is
				// accepted only for the user it was loaded for.
				signIn("endpoint-2", endpointPassword, variant);
				fail("another user accepted with " + variant);
			} catch (NtlmLogonException expected) {
			}
		}
	}
}
