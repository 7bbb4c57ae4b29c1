package org.apache.http.impl.conn;

import java.io.OutputStream;

/**
 * Logging output stream whose wire is built with the flag set to true, the output side of
 * {@link CachedLoggingInputStream}.
 */
public class CachedLoggingOutputStream extends LoggingOutputStream {

	/**
	 * true makes the wire record bytes even when debug logging is off.
	 */
	public CachedLoggingOutputStream(OutputStream out) {
		super(out, new CachedWire(true));
	}

}
