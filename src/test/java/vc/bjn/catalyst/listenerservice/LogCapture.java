/*
 * Log4j appender that attaches itself to one class's logger when constructed and records each
 * event's rendered message until close detaches it. The copy-on-write list lets tests read the
 * messages while logging threads still append.
 */
package vc.bjn.catalyst.listenerservice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Keeps the messages one class logs while it is open.
 */
public class LogCapture extends AppenderSkeleton implements AutoCloseable {

	private final List<String> messages = new CopyOnWriteArrayList<>();
	private final Logger logger;

	public LogCapture(Class<?> loggingClass) {
		logger = Logger.getLogger(loggingClass);
		logger.addAppender(this);
	}

	public List<String> getMessages() {
		return messages;
	}

	@Override
	protected void append(LoggingEvent event) {
		messages.add(event.getRenderedMessage());
	}

	@Override
	public void close() {
		logger.removeAppender(this);
	}

	@Override
	public boolean requiresLayout() {
		return false;
	}
}
