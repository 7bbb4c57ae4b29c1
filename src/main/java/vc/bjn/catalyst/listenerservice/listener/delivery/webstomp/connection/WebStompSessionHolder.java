package vc.bjn.catalyst.listenerservice.listener.delivery.webstomp.connection;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;

import vc.bjn.catalyst.common.concurrent.ExclusiveBlockingAction;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.remote.CloseableResourceHolder;

/**
 * Holds a single session. This is in a separate class so that we always have just one.
 * When we get disconnected, we want to know to tell code that was using the older session to do
 * the right thing. Everybody is sharing a Holder, and so we can signal appropriately.
 */
public class WebStompSessionHolder implements CloseableResourceHolder {

    /**
     * One holder is shared by all consumers so that a reset is visible to everyone using the
     * session.
     */
    private WebStompSessionManager sessionManager;

    private volatile WebStompClientSession session;

    private ResetAction resetAction = new ResetAction();

    private static final Logger LOGGER = LoggerFactory.getLogger(WebStompSessionHolder.class);

    public WebStompSessionHolder(WebStompSessionManager webStompConnectionManager) {
        this.sessionManager = webStompConnectionManager;
    }

    @SuppressWarnings("resource")
    public StompSession getSession() throws IOException, EncryptionException {
        // The session is created lazily under the lock, so concurrent first callers create only
        // one session.
        WebStompClientSession current;
        synchronized(this) {
            current = this.session;
            if (current == null) {
                current = this.session = this.sessionManager.createSession();
            }
        }

        // The session read under the lock is used, so a close in between does not null it here.
        return current.getStompSession();
    }

    @Override
    public void close() throws IOException {
        if (session != null) {
            session.terminate();
            session = null;
        }
    }

    public StompSession.Subscription subscribe(StompHeaders subscribeHeaders, StompFrameHandler frameHandler) throws IOException, EncryptionException {
        return this.getSession().subscribe(subscribeHeaders, frameHandler);
    }

    public void reset() {
        // Runs the reset exclusively with a 20 second wait. onComplete or onTimeout fires
        // depending on whether it finished in time.
        resetAction.performAction(20_000L);
    }

    private final class ResetAction extends ExclusiveBlockingAction {

        @Override
        protected void onComplete() {
            LOGGER.info("Session creation action complete");

            // Listeners are told about the replacement only after a reset finishes, whether or not
            // the new session was created.
            sessionManager.notifyConnectionReplaced();
        }

        @Override
        protected void onTimeout() {
            LOGGER.info("Timed out while waiting for reset completion. " +
                 " It is now {}. We don't expect this to happen, so please note the following thread dump.",
                 new Date());

            //for debugging

            Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
            StringBuilder threadStack = new StringBuilder();

            for (Map.Entry<Thread, StackTraceElement[]> entry : allStackTraces.entrySet()) {
                Thread thread = entry.getKey();
                StackTraceElement[] stack = entry.getValue();

                threadStack.append(thread.toString());
                threadStack.append("\n");

                for (StackTraceElement stackTraceElement : stack) {
                    threadStack.append("\t");
                    threadStack.append(stackTraceElement.toString());
                    threadStack.append("\n");
                }
            }

            LOGGER.info("Thread dump:\n" + threadStack.toString());

            ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

            // findDeadlockedThreads returns null when there are none, hence the null check.
            long[] deadlockedThreads = threadMXBean.findDeadlockedThreads();

            if (deadlockedThreads != null) {
                LOGGER.info("Found deadlocked threads:");
                ThreadInfo[] threadInfos = threadMXBean.getThreadInfo(deadlockedThreads);

                if (threadInfos != null) {
                    for (ThreadInfo threadInfo : threadInfos) {
                        LOGGER.info(threadInfo.toString());
                    }
                }
            }
        }

        @Override
        protected void run() {
            LOGGER.info("Terminating old session");
            // No session is there before the first getSession, or after a failed reset.
            if (session != null) {
                session.terminate();
            }

            try {
                LOGGER.info("Creating new session");
                session = sessionManager.createSession();
            } catch (IOException | EncryptionException e) {
                LOGGER.error("Got an error trying to create a new session", e);
                // The terminated session is dropped, so the next getSession creates a new one.
                session = null;
            }

        }

    }
}
