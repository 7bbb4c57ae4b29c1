package vc.bjn.catalyst.listenerservice.remote.http.logging;

import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.http.HttpProbe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs what the HTTPS server receives and sends to <code>org.glassfish.grizzly.http.wire</code>
 * at trace.
 */
public class SLF4JGrizzlyWireProbe extends HttpProbe.Adapter {

	private static final Logger LOGGER = LoggerFactory.getLogger("org.glassfish.grizzly.http.wire");

	/**
	 * @return true when the wire logger is at trace
	 */
	public static boolean isEnabled() {
		// Callers can use this to leave the probe off, since every event converts the whole buffer
		// to a string.
		return LOGGER.isTraceEnabled();
	}

	@Override
	public void onDataReceivedEvent(Connection connection, Buffer buffer) {
		// << marks data received and >> marks data sent, each with the peer address.
		LOGGER.trace("<< {}: {}", connection.getPeerAddress(), buffer.toStringContent());
	}

	@Override
	public void onDataSentEvent(Connection connection, Buffer buffer) {
		LOGGER.trace(">> {}: {}", connection.getPeerAddress(), buffer.toStringContent());
	}
}
