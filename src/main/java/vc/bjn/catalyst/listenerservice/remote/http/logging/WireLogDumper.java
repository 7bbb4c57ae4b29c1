package vc.bjn.catalyst.listenerservice.remote.http.logging;

import org.apache.http.impl.conn.CachedWire;

/**
 * Gives the last HTTP request and response of the calling thread, as recorded by the connections
 * of the clients that {@link vc.bjn.catalyst.remote.http.HttpClientConfig} makes.
 */
public final class WireLogDumper {

	/**
	 * Static access only.
	 */
	private WireLogDumper() {
	}

	/**
	 * Both give what CachedWire last recorded for the calling thread.
	 */
	public static String dumpRequest() {
		return CachedWire.getLastRequest();
	}

	public static String dumpResponse() {
		return CachedWire.getLastResponse();
	}
}
