/*
 * Starts a second listener context whose Exchange client points at the HTTPS server of a first
 * context, then reads the log lines of ExchangeClientConfig to see whether it signed in or refused
 * to start. The password comes from the first context's UserDetailsService for the ep-exchange
 * user in domain EXAMPLE, so only that exact value should sign in. The port is whichever one the
 * first server actually bound. Three starts are tried in turn: the right password, a wrong
 * password and a malformed URI.
 */
package vc.bjn.catalyst.listenerservice.config;

import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.listenerservice.ListenerContexts;
import vc.bjn.catalyst.listenerservice.LogCapture;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.UserDetailsService;

/**
 * A listener with an Exchange server checks its sign-in at start. The server is the
 * Pseudo-Exchange Web Service of another listener, signed in to as one of its endpoints.
 */
public class ExchangeClientConfigTest {

	/**
	 * Returns the captured log lines as one string. A BeanCreationException from the start is
	 * turned into an extra "refused to start" line, so callers test success and refusal with the
	 * same contains checks.
	 */
	private static String start(String soapUri, String password) throws Exception {
		Properties properties = new Properties();
		properties.setProperty("calendar.exchange.soapUri", soapUri);
		properties.setProperty("calendar.exchange.username", "ep-exchange");
		properties.setProperty("calendar.exchange.password", password);
		properties.setProperty("calendar.exchange.domain", "EXAMPLE");
		try (LogCapture log = new LogCapture(ExchangeClientConfig.class)) {
			try {
				// A context that does start is closed at once, because only its start-up log
				// matters.
				ListenerContexts.start(properties, "default").close();
			} catch (BeanCreationException refused) {
				// The marker goes into the capture's own message list, so it shows in the returned
				// string after any lines logged before the failure.
				log.getMessages().add("refused to start");
			}
			return log.getMessages().toString();
		}
	}

	@Test
	public void signsInAtStartAndRefusesAWrongPasswordOrURI() throws Exception {
		try (AnnotationConfigApplicationContext server = ListenerContexts.start(new Properties(), "default")) {
			String password = server.getBean(UserDetailsService.class).loadUser("ep-exchange", "EXAMPLE").getPassword();
			String soapUri = "https://127.0.0.1:" + server.getBean(HttpServerConfig.class).getSuccessfulListeningPorts().iterator().next()
					+ "/EWS/Exchange.asmx";

			String log = start(soapUri, password);
			assertTrue(log, log.contains("Exchange SOAP URI: " + soapUri) && !log.contains("refused to start"));

			// One extra character is enough for the server to refuse the sign-in, which must stop
			// the context from starting.
			log = start(soapUri, password + "x");
			assertTrue(log, log.contains("Exchange login failed for email ep-exchange (the sign-in was refused).")
					&& log.contains("refused to start"));

			// A space stands where the dot before asmx belongs, so the log must quote the bad URI
			// along with the expected shape.
			log = start("https://127.0.0.1/EWS/Exchange asmx", password);
			assertTrue(log, log.contains("Invalid Exchange SOAP server URI \"https://127.0.0.1/EWS/Exchange asmx\". It should look like "
					+ "\"https://my-exchange/EWS/Exchange.asmx\".") && log.contains("refused to start"));
		}
	}
}
