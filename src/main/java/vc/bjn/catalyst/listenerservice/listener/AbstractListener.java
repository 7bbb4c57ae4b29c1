package vc.bjn.catalyst.listenerservice.listener;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

import vc.bjn.catalyst.data.entity.MessagingNetConfig;
import vc.bjn.catalyst.storm.client.GeneratedStormClientException;
import vc.bjn.catalyst.storm.client.StormClient;

/**
 * Takes Relay's commands for this listener service: once the context is up, it listens on the
 * topic named by the listener service id.
 */
public abstract class AbstractListener implements ApplicationListener<ContextRefreshedEvent> {

    @Value("${amqp.username}")
    protected String amqpUsername;

    @Value("${amqp.password}")
    protected String amqpPassword;

    @Value("${listenerServiceId}")
    protected String listenerServiceId;

    @Autowired
    private StormClient stormClient;

    /**
     * @return where Relay says its message broker is
     */
    protected MessagingNetConfig getMessagingNetConfig() throws GeneratedStormClientException {
        return stormClient.getMessagingNetConfig();
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // Spring publishes this event on every refresh, and on refreshes of child contexts too, so
        // listen can run more than once with the same topic.
        listen(listenerServiceId);
    }

    /**
     * Listens on every topic given.
     */
    public abstract void listen(String... topics);

    protected abstract String getEnterpriseName();

    public abstract boolean isHealthy();
}
