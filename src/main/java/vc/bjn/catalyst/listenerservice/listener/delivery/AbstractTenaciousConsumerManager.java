package vc.bjn.catalyst.listenerservice.listener.delivery;

import java.io.IOException;

import org.springframework.scheduling.annotation.Scheduled;

/**
 * Keeps consumers subscribed, checking on a schedule that they are healthy and restarting them
 * when they are not.
 */
public abstract class AbstractTenaciousConsumerManager {

    /**
     * Milliseconds between health checks.
     */
    private static final long CHECK_INTERVAL = 60_000L;

    /**
     * fixedDelay counts from the end of the previous check, so a slow check never overlaps the
     * next. The first check runs one interval after startup.
     */
    @Scheduled(initialDelay = CHECK_INTERVAL, fixedDelay = CHECK_INTERVAL)
    public void scheduledCheck() {
        // The health result is not used here.
        checkConsumers();
    }

    /**
     * @return true when the consumers were healthy; otherwise they are being restarted
     */
    public abstract boolean checkConsumers();

    public abstract void startConsumerForQueue(DeliveryHandler delegate, String topic) throws IOException;

    public abstract boolean isHealthy();
}
