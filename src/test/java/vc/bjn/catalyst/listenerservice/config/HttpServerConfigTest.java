/*
 * Gives the HTTP server two ports, one free and one held by a socket the test opened. Only the
 * free port should end up listening, and the other should be logged as in use. The test then sends
 * a raw HTTP request over TLS to the free port. It checks the common name on the served
 * certificate and that an HTTP/1.1 status line comes back.
 */
package vc.bjn.catalyst.listenerservice.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Properties;

import javax.net.ssl.SSLSocket;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.listenerservice.ListenerContexts;
import vc.bjn.catalyst.listenerservice.LogCapture;
import vc.bjn.catalyst.remote.http.HttpClientConfig;

public class HttpServerConfigTest {

	@Test
	public void servesTlsOnAFreePortAndReportsATakenOne() throws Exception {
		int freePort = ListenerContexts.freePort();
		Properties properties = new Properties();
		try (LogCapture log = new LogCapture(HttpServerConfig.class);
				ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("0.0.0.0"))) {
			// The list is written with a space after the comma, so the property is read with that
			// blank present.
			properties.setProperty("http.server.ports", freePort + ", " + taken.getLocalPort());
			try (AnnotationConfigApplicationContext context = ListenerContexts.start(properties, "default")) {
				assertEquals(Collections.singleton(freePort), context.getBean(HttpServerConfig.class).getSuccessfulListeningPorts());
				assertTrue(log.getMessages().toString(), log.getMessages().contains(
						"Port " + taken.getLocalPort() + " is already in use by another program on this computer."));

				// The SSL context comes from HttpClientConfig.createGullibleSslContext.
				try (SSLSocket socket = (SSLSocket) HttpClientConfig.createGullibleSslContext().getSocketFactory()
						.createSocket("127.0.0.1", freePort)) {
					OutputStream out = socket.getOutputStream();
					out.write("GET / HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					out.flush();
					// Only the first line is read, and any status passes, because the request only
					// shows that the TLS port answers HTTP.
					String statusLine = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
					// getPeerCertificates()[0] is the server's own certificate. Stripping the
					// "CN=" prefix leaves the bare common name for the comparison.
					assertEquals("listenerservice.relay.example",
							((X509Certificate) socket.getSession().getPeerCertificates()[0])
									.getSubjectX500Principal().getName().replace("CN=", ""));
					assertTrue(statusLine, statusLine.startsWith("HTTP/1.1 "));
				}
			}
		}
	}
}
