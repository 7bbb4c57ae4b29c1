/*
 * Checks CiscoIxCalendarServiceClientPool with a size of 1. The first borrow must give a
 * CalendarService stub whose Axis2 ServiceClient targets the borrowed URI, holds a protocol
 * handler with that URI's port, and has addressing engaged. A second borrow on another thread must
 * block until the first client is returned. It must then receive the same stub, now aimed at a
 * plain http URI and with no custom protocol handler.
 */
package vc.bjn.catalyst.listenerservice.remote.soap.cisco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cisco.ts.cdm.soap.calendarservice.CalendarService;
import com.cisco.ts.cdm.soap.calendarservice.CalendarServiceStub;

import java.net.URI;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.axis2.client.ServiceClient;
import org.apache.commons.httpclient.protocol.Protocol;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.listenerservice.ListenerContexts;

public class CiscoIxCalendarServiceClientPoolTest {

	/**
	 * The pool's clients are CalendarServiceStub instances, whose ServiceClient holds the target
	 * and options checked below.
	 */
	private static ServiceClient serviceClient(CalendarService client) {
		return ((CalendarServiceStub) client)._getServiceClient();
	}

	@Test
	public void lendsClientsAimedAtTheGivenUriUpToItsSize() throws Exception {
		try (AnnotationConfigApplicationContext context = ListenerContexts.start(new Properties(), "default")) {
			// A size of 1 is what makes the second borrow below wait.
			final CiscoIxCalendarServiceClientPool pool = new CiscoIxCalendarServiceClientPool(
					context.getBean(CiscoIxCalendarServiceClientFactory.class), 1);

			CalendarService client = pool.borrowObject(new URI("https://192.0.2.20:9501/CalendarService"));
			assertEquals("https://192.0.2.20:9501/CalendarService", serviceClient(client).getTargetEPR().getAddress());
			// For the https URI the options carry a Protocol whose default port is the URI's port,
			// 9501.
			assertEquals(9501, ((Protocol) serviceClient(client).getOptions().getProperty("CUSTOM_PROTOCOL_HANDLER")).getDefaultPort());
			assertTrue(serviceClient(client).getAxisService().isEngaged("addressing"));

			// The second borrow runs on its own thread because borrowObject blocks its caller
			// while the pool is empty.
			ExecutorService executor = Executors.newSingleThreadExecutor();
			try {
				Future<CalendarService> second = executor.submit(new Callable<CalendarService>() {
					@Override
					public CalendarService call() throws Exception {
						return pool.borrowObject(new URI("http://192.0.2.21/CalendarService"));
					}
				});
				try {
					// No result within 500 ms counts as blocked; getting a client here fails the
					// test.
					second.get(500, TimeUnit.MILLISECONDS);
					throw new AssertionError("lent more clients than the pool's size");
				} catch (TimeoutException expected) {
				}
				// Returning the client wakes the waiting borrow, which then has up to five seconds
				// to finish.
				pool.returnObject(client);
				CalendarService again = second.get(5, TimeUnit.SECONDS);
				assertSame(client, again);
				assertEquals("http://192.0.2.21/CalendarService", serviceClient(again).getTargetEPR().getAddress());
				// The http URI must clear the handler set for the earlier https lend, since the
				// stub is reused.
				assertNull(serviceClient(again).getOptions().getProperty("CUSTOM_PROTOCOL_HANDLER"));
			} finally {
				// shutdownNow interrupts the borrowing thread if an assertion fails while it still
				// waits.
				executor.shutdownNow();
			}
		}
	}
}
