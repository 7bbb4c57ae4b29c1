package vc.bjn.catalyst.listenerservice.listener.delivery.webstomp.connection;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Profile;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandler;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.stereotype.Component;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.crypto.TwoWayEncrypter;
import vc.bjn.catalyst.listenerservice.listener.delivery.ConnectionShutdownReasonParser;
import vc.bjn.catalyst.listenerservice.listener.delivery.webstomp.CustomContainer;
import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;

/**
 * Manages establishing and maintaining a single connection. It is up to other classes to determine how many they want, and whether they want to
 * spread consumers across connections.
 *
 */
@Component
@EnableScheduling
@Profile("webstomp")
public class WebStompSessionManager implements SchedulingConfigurer {

    /**
     * Used both as the STOMP heartbeat interval and as the connect wait, in milliseconds.
     */
    public static final int TIMEOUT = 10_000;

    @Autowired(required = false)
    private WebStompConnectionOptionsStrategy connectionStrategy;

    @Autowired
    private List<WebStompSessionEventListener> listeners;

    @Autowired
    private ConnectionShutdownReasonParser parser;

    @Value("${amqp.username}")
    private String amqpUsername;

    @Value("${amqp.password:}")
    private String amqpPassword;

    @Value("${ws.uri:}")
    private String wsUri;

    @Value("${proxy.relay:false}")
    private boolean shouldProxyRelay;

    @Value("${proxy.uri:}")
    private URI proxyUri;

    @Value("${proxy.username:}")
    private String proxyUsername;

    @Value("${proxy.password:}")
    private String encryptedProxyPassword;

    @Autowired
    private PasswordDecryptionService passwordDecryptionService;

    private volatile TaskScheduler taskScheduler;

    private static final Logger LOGGER = LoggerFactory.getLogger(WebStompSessionManager.class);

    public WebStompSessionManager() {

    }

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {

        // Reuses the registrar's scheduler when present so heartbeats share the application's
        // scheduling threads.
        this.taskScheduler = taskRegistrar.getScheduler();

        //if we don't have a task scheduler, add a default one
        if (this.taskScheduler == null) {
            // The fallback pool has 2 threads and must be initialized before any STOMP client uses
            // it for heartbeats.
            ThreadPoolTaskScheduler heartbeatScheduler = new ThreadPoolTaskScheduler();
            heartbeatScheduler.setPoolSize(2);
            heartbeatScheduler.setThreadNamePrefix("WebStomp heartbeat pool");
            heartbeatScheduler.initialize();
            this.taskScheduler = heartbeatScheduler;
        }

    }

    @SuppressWarnings("resource")
    @Bean
    public WebStompSessionHolder getSession() {
        // With no strategy bean, options come from this class's own properties. Node is left
        // unset, so no X-node header is sent.
        if (connectionStrategy == null) {
            WebStompConnectionOptions options = new WebStompConnectionOptions();
            options.setUsername(amqpUsername).setPassword(amqpPassword).setWsUri(wsUri);
            final WebStompConnectionOptions[] optionsList = {options};

            connectionStrategy = new WebStompConnectionOptionsStrategy() {
                @Override
                public WebStompConnectionOptions[] getWebStompConnectionOptions() {
                    return optionsList;
                }
            };
        }

        return new WebStompSessionHolder(this);
    }


    public void notifyConnectionReplaced() {
        for (WebStompSessionEventListener webStompSessionEventListener : this.listeners) {
            webStompSessionEventListener.onConnectionReplaced();
        }
    }

    /**
     * Builds instances of WebStompClientSession based on the connection strategy. We run through each strategy, and then attempt to bind the
     * successful client and session to the WebStompClientSession.
     */
    public WebStompClientSession createSession() throws IOException, EncryptionException {

        for (WebStompConnectionOptions webStompConnectionOption : connectionStrategy.getWebStompConnectionOptions()) {
            // Made anew for each option, so an X-node header carries only that option's node.
            final WebSocketHttpHeaders handshakeHeaders = new WebSocketHttpHeaders();

            //for every connection option, we must create a new client, callbacks, etc. Also must explicitly stop the client on failure. See below
            @SuppressWarnings("resource")
            StandardWebSocketClient transport = this.createWebSocketClient();

            WebSocketStompClient stompClient = createStompClient(transport);

            // Set heartbeat value on the Stomp Client
            stompClient.setTaskScheduler(taskScheduler);

            // Set heartbeat properties on the connection. Both sides will send and receive heartbeats.
            StompHeaders connectHeaders = new StompHeaders();
            connectHeaders.setLogin(webStompConnectionOption.getUsername());

            // The heartbeat is in milliseconds and is an array where the first element is how often the client
            // sends heartbeats to the server and the second element is how often the client expects
            // heartbeats from the server.
            connectHeaders.setHeartbeat(new long[] {TIMEOUT, TIMEOUT});

            //accept both plain text and encrypted passwords
            TwoWayEncrypter decrypter = new AesSecretKeyPasswordEncrypter();
            String password;

            // Plain-text passwords are accepted but logged as errors. Encrypted ones are decrypted
            // using the amqp.username bytes as the key material, not the option's own username.
            if (!decrypter.isEncryptedPassword(webStompConnectionOption.getPassword())) {
                LOGGER.error("Password does not appear to be in the expected encrypted format.");
                LOGGER.error("Please use --encrypt-password to encrypt the password.");
                password = webStompConnectionOption.getPassword();
            } else {
                password = decrypter.decrypt(webStompConnectionOption.getPassword(), this.amqpUsername.getBytes("UTF-8"));
            }

            //set the password
            connectHeaders.setPasscode(password);

            // The header is sent only when a node was given.
            if (webStompConnectionOption.getNode() != null) {
                handshakeHeaders.add("X-node", String.valueOf(webStompConnectionOption.getNode()));
            }

            StompSessionHandler handler = createSessionHandler();

            LOGGER.debug("Connecting to {}", webStompConnectionOption);

            ListenableFuture<StompSession> connect = stompClient.connect(webStompConnectionOption.getWsUri(), handshakeHeaders, connectHeaders, handler);

            //wait for TIMEOUT milliseconds
            try {
                // Blocks for up to TIMEOUT (10 seconds) per option. The first option to connect
                // wins and the remaining options are not tried.
                StompSession stompSession = connect.get(TIMEOUT, TimeUnit.MILLISECONDS);

                WebStompClientSession session = new WebStompClientSession();
                session.setStompClient(stompClient);
                session.setStompSession(stompSession);

                return session;

            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                LOGGER.error("Failed to connect using options {}", webStompConnectionOption, e);

                //close client so it cleans up its resources
                stompClient.stop();
            }

        }

        LOGGER.error("Failed to connect to any server. Giving up.");
        // This is reached when every option failed, or when the strategy returned no options at
        // all.
        throw new IOException("Failed to connect to any server!");
    }

    /**
     * These factory methods are protected so tests or subclasses can substitute the handler and
     * clients.
     */
    protected ListenerSessionHandler createSessionHandler() {
        return new ListenerSessionHandler(this.listeners, this.parser);
    }

    protected WebSocketStompClient createStompClient(StandardWebSocketClient transport) {
        return new WebSocketStompClient(transport);
    }

    protected StandardWebSocketClient createWebSocketClient() {
        return new StandardWebSocketClient(new CustomContainer(shouldProxyRelay, proxyUri, proxyUsername, encryptedProxyPassword,
                passwordDecryptionService));
    }

}
