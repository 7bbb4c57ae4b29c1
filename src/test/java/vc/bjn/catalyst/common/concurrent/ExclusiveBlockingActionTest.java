/*
 * Pins down how ExclusiveBlockingAction serves overlapping callers. While one caller's run is in
 * progress, later callers of performAction neither run it again nor return early. They block until
 * it completes, or until their own timeout passes, which fires onTimeout. GatedAction holds run
 * open on a latch so each test decides when it ends, and perform calls performAction on a new
 * thread.
 */
package vc.bjn.catalyst.common.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ExclusiveBlockingActionTest {

	private static class GatedAction extends ExclusiveBlockingAction {
		final CountDownLatch started = new CountDownLatch(1);
		/**
		 * Until the test counts this down, run stays blocked, which keeps the action in progress
		 * for every later caller.
		 */
		final CountDownLatch gate = new CountDownLatch(1);
		final AtomicInteger runs = new AtomicInteger();
		final AtomicInteger completions = new AtomicInteger();
		final AtomicInteger timeouts = new AtomicInteger();

		@Override
		protected void run() {
			runs.incrementAndGet();
			started.countDown();
			try {
				gate.await();
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the interruption is not lost when run returns.
				Thread.currentThread().interrupt();
			}
		}

		@Override
		protected void onComplete() {
			completions.incrementAndGet();
		}

		@Override
		protected void onTimeout() {
			timeouts.incrementAndGet();
		}
	}

	private static Thread perform(final ExclusiveBlockingAction action, final long timeout) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				action.performAction(timeout);
			}
		});
		thread.start();
		return thread;
	}

	@Test
	public void concurrentCallersRunTheActionOnceAndWaitForIt() throws InterruptedException {
		GatedAction action = new GatedAction();
		Thread runner = perform(action, 10_000);
		assertTrue(action.started.await(5, TimeUnit.SECONDS));

		List<Thread> waiters = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			waiters.add(perform(action, 10_000));
		}
		// Gives the three waiters time to enter performAction; being alive after 200 ms shows they
		// block rather than return.
		Thread.sleep(200);
		for (Thread waiter : waiters) {
			assertTrue("waiter returned before the action completed", waiter.isAlive());
		}

		action.gate.countDown();
		runner.join(5_000);
		for (Thread waiter : waiters) {
			waiter.join(5_000);
			assertTrue("waiter was not released", !waiter.isAlive());
		}
		// One run and one completion across four callers show the waiters shared the runner's
		// execution; no timeout fired because 10,000 ms never elapsed.
		assertEquals(1, action.runs.get());
		assertEquals(1, action.completions.get());
		assertEquals(0, action.timeouts.get());
	}

	@Test
	public void waiterWhoseTimeoutPassesIsToldSo() throws InterruptedException {
		GatedAction action = new GatedAction();
		Thread runner = perform(action, 10_000);
		assertTrue(action.started.await(5, TimeUnit.SECONDS));

		// A 50 ms timeout against a run held open until the gate opens must expire, so this waiter
		// returns and is counted once in timeouts.
		Thread waiter = perform(action, 50);
		waiter.join(5_000);
		assertTrue("waiter did not return at its timeout", !waiter.isAlive());
		assertEquals(1, action.timeouts.get());

		action.gate.countDown();
		runner.join(5_000);
		assertEquals(1, action.runs.get());
	}
}
