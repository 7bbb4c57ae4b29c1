package vc.bjn.catalyst.common.concurrent;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets one thread run the action while concurrent callers block until it finishes or their own
 * timeout passes.
 */
public abstract class ExclusiveBlockingAction {

	private final AtomicBoolean actionInProgress = new AtomicBoolean(false);
	private ReentrantLock actionLock = new ReentrantLock();
	private Condition actionCondition = actionLock.newCondition();

	private static final Logger LOGGER = LoggerFactory.getLogger(ExclusiveBlockingAction.class);

	/**
	 * Execute this action or wait for it to be executed on another thread.
	 * 
	 * @param timeout
	 *            length of time to wait: The Action will continue running if the timeout is reached.
	 */
	public void performAction(long timeout) {
		// Only the caller that flips the flag from false to true runs the action; every other
		// caller goes to the waiting path.
		if (actionInProgress.compareAndSet(false, true)) {
			LOGGER.info("Running {} task", getClass().getSimpleName());

			try {
				run();
			} catch (Throwable e) {
				// Any Throwable is logged and swallowed, so the flag below is always reset and
				// waiters are always woken.
				LOGGER.warn("Unexpected exception thrown from action", e);
			} finally {
				// The flag is cleared before waking waiters, because they recheck it on waking and
				// would wait again if it were still set.
				actionInProgress.set(false);

				LOGGER.debug("Waking any waiting threads");
				wakeWaiters();
				LOGGER.debug("Sending onComplete event");
				// onComplete runs even when run threw, so it must not assume the action succeeded.
				onComplete();
				LOGGER.debug("Done!");
			}

		} else {
			waitForActionCompletion(timeout);
		}
	}

	protected abstract void run();

	protected abstract void onComplete();

	protected abstract void onTimeout();

	/**
	 * signalAll must be called under the same lock the waiters hold, or it throws
	 * IllegalMonitorStateException.
	 */
	private void wakeWaiters() {
		actionLock.lock();
		try {
			// Wake up all waiting threads.
			actionCondition.signalAll();
		} finally {
			actionLock.unlock();
		}
	}

	private void waitForActionCompletion(long timeout) {
		LOGGER.info("Another thread has started the {} task. Waiting for it to complete",
				getClass().getSimpleName());

		// The deadline is fixed once, so a wake without completion does not restart the timeout.
		// For example, a timeout of 5000 gives a deadline 5 seconds after this call.
		Date wakeUpTime = new Date(System.currentTimeMillis() + timeout);

		actionLock.lock();
		try {
			// The flag is rechecked in a loop to guard against spurious wakeups. Once the deadline
			// has passed, onTimeout runs once and the waiter returns while the action goes on.
			while (actionInProgress.get()) {
				try {
					LOGGER.debug("Will wait until {} for reset completion", wakeUpTime);
					if (actionCondition.awaitUntil(wakeUpTime)) {
						// The action has completed.
					} else {
						// Timeout reached, we'll let the action continue.
						onTimeout();
						return;
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		} finally {
			actionLock.unlock();
		}
	}

}
