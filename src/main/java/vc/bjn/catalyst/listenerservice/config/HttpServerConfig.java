package vc.bjn.catalyst.listenerservice.config;

import com.google.common.io.Resources;

import java.io.IOException;
import java.net.BindException;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.glassfish.grizzly.http.HttpProbe;
import org.glassfish.grizzly.http.server.AddOn;
import org.glassfish.grizzly.http.server.HttpHandlerRegistration;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.grizzly.http.server.ServerConfiguration;
import org.glassfish.grizzly.ssl.SSLContextConfigurator;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.crypto.Enigmafy;
import vc.bjn.catalyst.listenerservice.remote.http.handlers.HttpHandlerBean;
import vc.bjn.catalyst.listenerservice.remote.http.logging.SLF4JGrizzlyWireProbe;
import vc.bjn.catalyst.listenerservice.service.userswitcher.UserSwitcherException;
import vc.bjn.catalyst.listenerservice.service.userswitcher.UserSwitcherService;

/**
 * Serves HTTP(s) using Grizzly.
 *
 */
@Configuration
@Profile("default")
public class HttpServerConfig {
	private static final Logger LOGGER = LoggerFactory.getLogger(HttpServerConfig.class);
	/**
	 * Loaded from the classpath, not the file system.
	 */
	private static final String KEYSTORE_FILENAME = "httpserver.jks";
	private static final String MYSTERY = "WidFZVpvATAtJB1EJggaDkQmMRcGIzxRLjIpan5ed1JwM0YtKnBTZx1ULEpFImRsa0VMP3VeNC9ZV0QcFgUrMg==";
	/**
	 * Comma-separated. Spaces are stripped when parsing, so "443, 8443" also works.
	 */
	private static final String DEFAULT_PORTS = "443,8443";

	@Autowired(required = false)
	private List<AddOn> httpAddOns;

	@Autowired(required = false)
	private List<HttpHandlerBean> httpHandlers;

	@Autowired
	private UserSwitcherService userSwitcherService;

	/**
	 * Sets drop duplicate ports from the property, e.g. "443,443" yields a single listener.
	 */
	private final Set<Integer> desiredListeningPorts = new HashSet<>();
	private final Set<Integer> successfulListeningPorts = new HashSet<>();

	@Bean (destroyMethod = "shutdown")
	public HttpServer httpServer(@Value("${http.server.ports:" + DEFAULT_PORTS + "}") String httpListeningPorts) throws IOException {
		for (String httpListeningPort: StringUtils.delimitedListToStringArray(httpListeningPorts, ",", " ")) {
			// A non-numeric entry throws NumberFormatException and the server bean fails.
			desiredListeningPorts.add(Integer.parseInt(httpListeningPort));
		}
		// Never listen on port 8880.
		desiredListeningPorts.remove(8880);

		HttpServer server = new HttpServer();
		ServerConfiguration config = server.getServerConfiguration();
		config.setName("Pseudo-Exchange Web Service");

		SSLContextConfigurator sslContextConfigurator = new SSLContextConfigurator();
		sslContextConfigurator.setKeyStoreBytes(Resources.asByteSource(Resources.getResource(KEYSTORE_FILENAME)).read());
		sslContextConfigurator.setKeyPass(Enigmafy.undo(MYSTERY));
		// Server-side TLS with client mode off and no client certificate wanted or needed.
		SSLEngineConfigurator sslEngineConfigurator = new SSLEngineConfigurator(sslContextConfigurator.createSSLContext(), false, false, false);

		// Handlers and add-ons are optional injections, so either list may be null when no beans
		// exist.
		if (httpHandlers != null) {
			for (HttpHandlerBean httpHandler : httpHandlers) {
				// TODO probably need something fancier here to get the mapping from the handler
				// or to not use the AddOn piece.
				// Seems like the above would allow a bit more flexibility when adding new handlers.
				config.addHttpHandler(httpHandler,
						HttpHandlerRegistration.builder()
								.contextPath("")
								.urlPattern(httpHandler.getMapping())
								.build());
				LOGGER.debug("registered HTTP handler {}", httpHandler.getClass().getSimpleName());
			}
		}

		// Probes must be added before start for wire logging to cover every request.
		if (SLF4JGrizzlyWireProbe.isEnabled()) {
			config.getMonitoringConfig().getHttpConfig().addProbes(new SLF4JGrizzlyWireProbe());
		}

		// Start the server before adding network listeners, so each listener is started as it is added
		server.start();

		// Poor man's error handling, try to start a listener on each port, if we can't then mention that.
		for(Integer desiredListeningPort: desiredListeningPorts){
			// Create the listener for this port; if it fails to bind, starting it again below shows
			// what type of exception was raised.
			NetworkListener networkListener = new NetworkListener("grizzly-pseudo-ews-"+desiredListeningPort, "0.0.0.0", desiredListeningPort);
			// Every listener uses TLS; there is no plain HTTP listener.
			networkListener.setSecure(true);
			networkListener.setChunkingEnabled(false);
			networkListener.setSSLEngineConfig(sslEngineConfigurator);

			// Register the Grizzly AddOns on each listener
			if (httpAddOns != null) {
				for (AddOn addOn : httpAddOns) {
					networkListener.registerAddOn(addOn);
				}
			}

			// Register the listener in the HTTP Server, so that we can call .start on it below,
			// and in the process determine whether or not the bind was successful.
			server.addListener(networkListener);

			// Use the return value of .isStarted to determine whether we've bound successfully
			if (!networkListener.isStarted()) {
				LOGGER.warn("Pseudo Exchange Web Services are unable to listen on port {}.", desiredListeningPort);
				LOGGER.warn("Relay may not be able to push scheduled meetings to Polycom endpoints.");
				// Other unbound ports are only warned about in general terms; 443 has an extra
				// device-specific note.
				if (desiredListeningPort == 443) {
					LOGGER.warn("Specifically, Polycom RealPresence Group series endpoints require port 443 for calendar synchronization.");
				}

				try {
					// Fire the start method of the previously instantiated listener, so we know what sort of exception we get.
					networkListener.start();
				} catch (BindException e) {
					LOGGER.warn("Port {} is already in use by another program on this computer.", desiredListeningPort);
					LOGGER.warn("Try shutting down the other program on this computer that is listening on port {}, then restart the Listener Service.", desiredListeningPort);
				} catch (SocketException e) {
					// Matches the exact JDK message text, so any other socket failure is logged as
					// a generic error.
					if ("Permission denied".equals(e.getMessage())) {
						LOGGER.warn("Port {} is a privileged port on *nix, and the Listener Service was not started as root.", desiredListeningPort);
						LOGGER.warn("Ensure you are starting the Listener Service as the root user.");
						LOGGER.warn("If you don't want the Listener Service to continue running as root after binding to this port, run Java with the additional runas.user property, e.g. java -Drunas.user=nobody -jar listenerservice-jar-with-dependencies.jar");
						LOGGER.warn("If you don't have permissions or don't wish to start the Listener Service as root, you can ask your administrator to add an iptables or ipchains rule which forwards port {} to a non-privileged Listener Service port like 8443.", desiredListeningPort);

					} else {
						LOGGER.error("Encountered a socket exception while binding to port {}.", desiredListeningPort, e);
					}
				}
			} else {
				// Keep track of which ports the HTTP Server successfully started a listener on.
				LOGGER.info("Pseudo Exchange Web Services listening on port {}", desiredListeningPort);
				successfulListeningPorts.add(desiredListeningPort);
			}
		}

		// The server is still returned with no listeners, so the context keeps starting up.
		if (successfulListeningPorts.isEmpty()) {
			LOGGER.error("Unable to listen for HTTP requests on any port.");
			LOGGER.error("Relay will not be able to push scheduled meetings to Polycom endpoints.");
		}

		return server;
	}

	/**
	 * Now that the Grizzly HttpServer has bound any privileged ports and is listening, switch to the
	 * user given by the runas.user property. If no runas.user is given, nothing changes; if switching
	 * fails, the process keeps running as the current user.
	 * @param httpServer the started server, required so that this runs after the ports are bound
	 */
	@Autowired
	private void switchUser(HttpServer httpServer) {
		String username = System.getProperty("runas.user");

		if (StringUtils.hasText(username)) {
			try {
				userSwitcherService.getUser(username).switchToWithPrimaryGroup();
			} catch (UserSwitcherException e) {
				String oldUsername = System.getProperty("user.name");

				LOGGER.warn("Failed to switch user of Listener Service Java process from {} to {}, will continue running as {}.", oldUsername, username, oldUsername, e);
			} catch (UnsupportedOperationException e) {
				// User switching is not supported on this platform, just continue.
			}
		}
	}

	/**
	 * Read-only view that reflects ports that successfully bound.
	 */
	public Set<Integer> getSuccessfulListeningPorts() {
		return Collections.unmodifiableSet(successfulListeningPorts);
	}
}
