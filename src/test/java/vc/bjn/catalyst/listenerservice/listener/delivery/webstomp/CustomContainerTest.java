/*
 * Runs the proxy process from a generated config, listening on a free loopback port and demanding
 * basic credentials. It then starts a listener whose broker traffic and endpoint traffic both go
 * through that proxy. A dial command must reach the StarLeaf device. The proxy's log must then
 * show both a CONNECT to the broker and a plain POST to the device, so neither path bypassed the
 * proxy.
 */
package vc.bjn.catalyst.listenerservice.listener.delivery.webstomp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.data.message.command.DialCommand;
import vc.bjn.catalyst.listenerservice.DeviceStandIns;
import vc.bjn.catalyst.listenerservice.ListenerContexts;
import vc.bjn.catalyst.listenerservice.RelayStandIns;

/**
 * The listener behind an HTTP proxy that wants basic credentials: Debian's tinyproxy.
 */
public class CustomContainerTest {

	@Test
	public void reachesTheBrokerAndTheEndpointsThroughTheProxy() throws Exception {
		File folder = Files.createTempDirectory("tinyproxy").toFile();
		// Made writable by every user, so the proxy process can create its log file here whatever
		// user it runs as.
		folder.setWritable(true, false);
		File log = new File(folder, "tinyproxy.log");
		int port = ListenerContexts.freePort();
		// Only the loopback address may connect, and only with the username and password the
		// listener is given below.
		Files.write(new File(folder, "tinyproxy.conf").toPath(), ("Port " + port + "\nListen 127.0.0.1\nTimeout 60\nLogFile \"" + log
				+ "\"\nLogLevel Connect\nAllow 127.0.0.1\nBasicAuth proxyuser proxypass\n").getBytes(StandardCharsets.UTF_8));
		// The proxy is started before the listener and destroyed in the finally block even when an
		// assertion fails.
		Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", new File(folder, "tinyproxy.conf").getPath()).start();
		try (DeviceStandIns devices = new DeviceStandIns(); RelayStandIns relay = new RelayStandIns()) {
			Properties properties = new Properties();
			properties.setProperty("listenerServiceId", "listener-proxy");
			properties.setProperty("api.uri", relay.getApiUri());
			// Both flags are set, so the broker connection and the dispatchers' HTTP calls each go
			// through the proxy.
			properties.setProperty("proxy.relay", "true");
			properties.setProperty("proxy.dispatchers", "true");
			properties.setProperty("proxy.uri", "http://127.0.0.1:" + port);
			properties.setProperty("proxy.username", "proxyuser");
			// The password is given as encrypted text, with the username's bytes passed as the
			// second argument to encrypt.
			properties.setProperty("proxy.password", new AesSecretKeyPasswordEncrypter().encrypt("proxypass",
					"proxyuser".getBytes(StandardCharsets.UTF_8)));
			try (AnnotationConfigApplicationContext context = ListenerContexts.start(properties, "default", "webstomp")) {
				DialCommand dial = new DialCommand();
				dial.setBridgeAddress("1234567@video.example");
				dial.setEndpoint(devices.endpoint(ControlProtocol.STARLEAF_HTTP));
				JsonNode reply = null;
				// Sends up to three times while the reply is null, in case the first sends go
				// unanswered while the listener connects through the proxy.
				for (int i = 0; i < 3 && reply == null; i++) {
					reply = relay.send("listener-proxy", new ObjectMapper().writeValueAsString(dial));
				}
				assertFalse(String.valueOf(reply), reply == null || reply.has("exception"));
				assertTrue(devices.state(ControlProtocol.STARLEAF_HTTP).get("inCall").asBoolean());
			}
			// Read after the context has closed, so the log holds every connection the listener
			// made.
			String proxyLog = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
			// The broker connection is tunnelled, so the proxy logs a CONNECT to the broker's host
			// and port.
			assertTrue(proxyLog, proxyLog.contains("CONNECT localhost:15674"));
			// Endpoint HTTP is plain, so the proxy logs the device's full absolute URI ending in
			// /action.
			assertTrue(proxyLog, proxyLog.contains("POST http://127.0.0.1:" + devices.endpoint(ControlProtocol.STARLEAF_HTTP).getControlPort()
					+ "/action"));
		} finally {
			proxy.destroy();
		}
	}
}
