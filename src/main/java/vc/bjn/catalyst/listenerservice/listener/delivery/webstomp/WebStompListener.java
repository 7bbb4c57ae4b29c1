/*
 * Runs the listener under the "webstomp" profile. It supplies the connection-options strategy, and
 * the session manager uses that strategy instead of its own single-option fallback. It subscribes
 * one delivery handler per topic through the subscription manager, and reports health from that
 * manager. The strategy builds one option from the inherited AMQP credentials. The endpoint comes
 * either from the ws.uri property or, when that property is empty, from the MessagingNetConfig
 * fetched at the time options are requested.
 */
package vc.bjn.catalyst.listenerservice.listener.delivery.webstomp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Profile;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.converter.MessageConverter;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.data.entity.MessagingNetConfig;
import vc.bjn.catalyst.listenerservice.handler.Handlers;
import vc.bjn.catalyst.listenerservice.listener.AbstractListener;
import vc.bjn.catalyst.listenerservice.listener.delivery.ListenerDeliveryHandler;
import vc.bjn.catalyst.listenerservice.listener.delivery.webstomp.connection.WebStompConnectionOptions;
import vc.bjn.catalyst.listenerservice.listener.delivery.webstomp.connection.WebStompConnectionOptionsStrategy;
import vc.bjn.catalyst.listenerservice.listener.delivery.webstomp.connection.WebStompSubscriptionManager;
import vc.bjn.catalyst.storm.client.GeneratedStormClientException;

/**
 * WebStomp listener implementation.
 */
@Component
@EnableScheduling
@Profile("webstomp")
public class WebStompListener extends AbstractListener {

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private Handlers handlers;

    @Autowired
    private WebStompSubscriptionManager manager;

    @Value("${ws.uri:}")
    private String wsUri;

    private static final Logger LOGGER = LoggerFactory.getLogger(WebStompListener.class);

    /**
     * Because this bean exists, WebStompSessionManager's optional autowire of the strategy is
     * filled. Each call to getWebStompConnectionOptions is evaluated again, so a remote lookup
     * happens on every session creation.
     */
    @Bean
    public WebStompConnectionOptionsStrategy getConnectionOptionsStrategy() {
        return new WebStompConnectionOptionsStrategy() {

            @Override
            public WebStompConnectionOptions[] getWebStompConnectionOptions() {
                // At most one option is ever added here. The capacity of 2 only sizes the list.
                List<WebStompConnectionOptions> options = new ArrayList<>(2);
                // The property defaults to an empty string, so an unset ws.uri takes the
                // remote-config branch.
                if (wsUri == null || wsUri.isEmpty()) {
                    try {
                        // getMessagingNetConfig is inherited and may throw
                        // GeneratedStormClientException. Its webstomp section supplies both the
                        // URI and the node.
                        MessagingNetConfig messagingNetConfig = getMessagingNetConfig();
                        WebStompConnectionOptions option = new WebStompConnectionOptions()
                            .setUsername(amqpUsername)
                            .setPassword(amqpPassword)
                            .setWsUri(messagingNetConfig.getWebstomp().getUri())
                            .setNode(messagingNetConfig.getWebstomp().getNode());
                        options.add(option);
                    } catch (GeneratedStormClientException e) {
                        // The list stays empty, so an empty array is returned. createSession then
                        // tries no options and throws IOException("Failed to connect to any
                        // server!").
                        LOGGER.warn("I wasn't able to retrieve MessagingNetConfig, using defaults instead.");
                    }
                } else {
                    // The node is fixed at 1, so createSession sends an "X-node: 1" handshake
                    // header for this option.
                    return new WebStompConnectionOptions[]{new WebStompConnectionOptions()
                        .setUsername(amqpUsername).setPassword(amqpPassword).setWsUri(wsUri).setNode(1)};
                }
                return options.toArray(new WebStompConnectionOptions[0]);
            }

        };
    }

    @Override
    public void listen(String... topics) {
        // Each topic gets its own ListenerDeliveryHandler over the shared mapper and handlers. An
        // IOException on one topic is logged, and the loop goes on to the rest. No topics means
        // nothing is subscribed.
        for (String topic : topics) {
            try {
                manager.startConsumerForQueue(new ListenerDeliveryHandler(objectMapper, handlers), topic);
            } catch (IOException e) {
                LOGGER.error("Error subscribing to my topic!", e);
            }
        }
    }

    @Override
    protected String getEnterpriseName() {
        // The enterprise name is the AMQP login name used for the connection.
        return amqpUsername;
    }

    /**
     * Converts between objects and JSON through the injected ObjectMapper. Serialization failures
     * yield null rather than an exception.
     */
    private final class JsonMessageConverter implements MessageConverter {

        @Override
        public Message<?> toMessage(Object payload, MessageHeaders headers) {
            LOGGER.debug("toMessage");

            try {
                String json = objectMapper.writeValueAsString(payload);
                // The incoming headers are not carried over; the message is built with a String
                // JSON body and null headers.
                return MessageBuilder.createMessage(json, null);
            } catch (JsonProcessingException e) {
                LOGGER.error("Unable to serialize", e);
                return null;
            }

        }

        @Override
        public Object fromMessage(Message<?> message, Class<?> targetClass) {
            LOGGER.debug("fromMessage to target " + targetClass);

            try {
                // The payload is cast to byte[], which matches the byte[] payload type that
                // ListenerSessionHandler declares. Only IOException from Jackson is caught here.
                Object object = objectMapper.readValue((byte[]) message.getPayload(), targetClass);
                LOGGER.debug("Deserialized to {}", object);
                return object;
            } catch (IOException e) {
                LOGGER.error("Deserialization error", e);
                return null;
            }
        }

    }

    @Override
    public boolean isHealthy() {
        // Health is decided entirely by the subscription manager.
        return this.manager.isHealthy();
    }

}
