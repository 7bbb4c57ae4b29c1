/*
 * Launches one Python stub process that serves a fake device per control protocol, each on its own
 * free local port, and hands tests Endpoint entities aimed at them. The constructor starts the
 * process and blocks until it has printed one listening line per protocol. endpoint and state then
 * use the port recorded for a protocol, and close kills the process.
 */
package vc.bjn.catalyst.listenerservice;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

import vc.bjn.catalyst.common.enums.CalendarPushMode;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * Runs <code>stubs/devices.py</code>, one stand-in endpoint per control protocol.
 */
public class DeviceStandIns implements Closeable {

	public static final String USERNAME = "admin";
	public static final String PASSWORD = "secret";

	/**
	 * Maps each protocol to the flag the script takes. Its entries decide which stubs start, how
	 * many startup lines are awaited and the ids that endpoint builds.
	 */
	private static final Map<ControlProtocol, String> KINDS = new EnumMap<>(ControlProtocol.class);

	static {
		KINDS.put(ControlProtocol.TANDBERG_HTTP, "tandberg");
		KINDS.put(ControlProtocol.POLYCOM_HTTP_HDX, "hdx");
		KINDS.put(ControlProtocol.POLYCOM_HTTP_REALPRESENCE, "realpresence");
		KINDS.put(ControlProtocol.STARLEAF_HTTP, "starleaf");
	}

	private final Process process;
	private final Map<ControlProtocol, Integer> ports = new EnumMap<>(ControlProtocol.class);

	public DeviceStandIns() throws IOException {
		ProcessBuilder builder = new ProcessBuilder("python3", "stubs/devices.py", "--username", USERNAME, "--password", PASSWORD);
		for (Map.Entry<ControlProtocol, String> kind : KINDS.entrySet()) {
			// Each protocol gets its own port, passed right after its flag, as in --hdx 50123.
			int port = ListenerContexts.freePort();
			ports.put(kind.getKey(), port);
			builder.command().add("--" + kind.getValue());
			builder.command().add(String.valueOf(port));
		}
		// Merging stderr into stdout lets an error printed by the script surface as the unexpected
		// line reported below.
		process = builder.redirectErrorStream(true).start();
		BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		// Reads exactly KINDS.size() lines, four here. A line without listening, or the stream
		// ending early, aborts construction.
		for (int i = 0; i < KINDS.size(); i++) {
			String line = output.readLine();
			if (line == null || !line.contains("listening")) {
				throw new IOException("device stand-ins did not start: " + line);
			}
		}
	}

	/**
	 * @return an endpoint at the stand-in of that protocol
	 */
	public Endpoint endpoint(ControlProtocol protocol) throws IOException {
		Endpoint endpoint = new Endpoint();
		// The id and name reuse the script flag, giving endpoint-hdx and Room hdx; a protocol
		// absent from KINDS gives endpoint-null.
		endpoint.setId("endpoint-" + KINDS.get(protocol));
		endpoint.setName("Room " + KINDS.get(protocol));
		endpoint.setIpAddress(InetAddress.getByName("127.0.0.1"));
		endpoint.setControlProtocol(protocol);
		endpoint.setControlPort(ports.get(protocol));
		endpoint.setUsername(USERNAME);
		endpoint.setPassword(PASSWORD);
		endpoint.setCalendarPushMode(CalendarPushMode.ENABLED);
		return endpoint;
	}

	/**
	 * @return the stand-in's call and mute state and its last push
	 */
	public JsonNode state(ControlProtocol protocol) throws IOException {
		return new ObjectMapper().readTree(new URL("http://127.0.0.1:" + ports.get(protocol) + "/stub/state"));
	}

	@Override
	public void close() {
		process.destroy();
	}
}
