package org.apache.http.impl.conn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.logging.LogFactory;

/**
 * Wire that keeps the bytes of the last request and response of each thread, so that a failed
 * exchange can be reported with what was sent and received. It logs to
 * <code>org.apache.http.wire</code> like the standard wire when that logger is at debug.
 */
public class CachedWire extends Wire {

	/**
	 * Per-thread buffers: each thread sees only its own exchange, which is kept until the thread
	 * next writes after reading.
	 */
	private static final ThreadLocal<ByteArrayOutputStream> REQUEST = new ThreadLocal<ByteArrayOutputStream>() {
		@Override
		protected ByteArrayOutputStream initialValue() {
			return new ByteArrayOutputStream();
		}
	};

	private static final ThreadLocal<ByteArrayOutputStream> RESPONSE = new ThreadLocal<ByteArrayOutputStream>() {
		@Override
		protected ByteArrayOutputStream initialValue() {
			return new ByteArrayOutputStream();
		}
	};

	/**
	 * Set once the thread reads a response; the next write starts a new exchange.
	 */
	private static final ThreadLocal<Boolean> RESPONDING = new ThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			return false;
		}
	};

	private final boolean forceEnabled;

	/**
	 * @param forceEnabled
	 *            true to record whatever the level of the wire logger
	 */
	public CachedWire(boolean forceEnabled) {
		super(LogFactory.getLog("org.apache.http.wire"));
		this.forceEnabled = forceEnabled;
	}

	@Override
	public boolean enabled() {
		return forceEnabled || super.enabled();
	}

	@Override
	public void output(byte[] b, int off, int len) throws IOException {
		// The first write after any read starts a new exchange, dropping the previous request and
		// response.
		if (RESPONDING.get()) {
			REQUEST.get().reset();
			RESPONSE.get().reset();
			RESPONDING.set(false);
		}
		REQUEST.get().write(b, off, len);
		// Checked apart from enabled(), which forcing makes true, so only debug level writes to
		// the log.
		if (super.enabled()) {
			super.output(b, off, len);
		}
	}

	@Override
	public void output(byte[] b) throws IOException {
		output(b, 0, b.length);
	}

	@Override
	public void output(int b) throws IOException {
		output(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void input(byte[] b, int off, int len) throws IOException {
		// Marks the exchange as answered; partial reads accumulate until the next write.
		RESPONDING.set(true);
		RESPONSE.get().write(b, off, len);
		if (super.enabled()) {
			super.input(b, off, len);
		}
	}

	@Override
	public void input(byte[] b) throws IOException {
		input(b, 0, b.length);
	}

	@Override
	public void input(int b) throws IOException {
		input(new byte[] { (byte) b }, 0, 1);
	}

	/**
	 * @return the last request this thread sent, as text
	 */
	public static String getLastRequest() {
		// ISO-8859-1 maps each byte to one char, so any bytes decode without replacement.
		return new String(REQUEST.get().toByteArray(), StandardCharsets.ISO_8859_1);
	}

	/**
	 * @return what this thread has read of the response to its last request, as text
	 */
	public static String getLastResponse() {
		return new String(RESPONSE.get().toByteArray(), StandardCharsets.ISO_8859_1);
	}
}
