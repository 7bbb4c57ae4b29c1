/*
 * Logging input stream that hands the wrapped stream to LoggingInputStream together with a new
 * CachedWire built with true.
 */
package org.apache.http.impl.conn;

import java.io.InputStream;

public class CachedLoggingInputStream extends LoggingInputStream {

	public CachedLoggingInputStream(InputStream in) {
		super(in, new CachedWire(true));
	}

}
