package vc.bjn.catalyst.remote.amqp;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Parameters shared by the connections to Relay's message broker.
 */
public final class AmqpConnectionParams {

	private static final AtomicLong SEQUENCE = new AtomicLong();

	private AmqpConnectionParams() {
	}

	/**
	 * @return a consumer tag that names the topic and is unique to the handler
	 */
	public static String generateConsumerTag(Object handler, String topic) {
		// For example, topic "events", identity hash 0x1f and the third call in the process give
		// "events-1f-3". The counter keeps tags distinct even when hashes collide.
		return topic + "-" + Integer.toHexString(System.identityHashCode(handler)) + "-" + SEQUENCE.incrementAndGet();
	}
}
