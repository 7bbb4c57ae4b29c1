/*
 * Wraps the Tyrus client manager so that each WebSocket connect can go through an authenticating
 * HTTP proxy. If proxying is switched on and a proxy URI is set, connectToServer adds the proxy
 * URI and a Basic Proxy-Authorization header to the manager's properties, then hands the connect
 * to the standard implementation. The proxy password is held in stored form and is decrypted with
 * the injected service, keyed by the proxy username, on every connect.
 */
package vc.bjn.catalyst.listenerservice.listener.delivery.webstomp;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.Session;

import org.glassfish.tyrus.client.ClientManager;
import org.glassfish.tyrus.client.ClientProperties;
import org.glassfish.tyrus.core.Base64Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;

/**
 * Custom container class for setting client proxy details on web socket connection establishment
 *
 */
public class CustomContainer extends ClientManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomContainer.class);
    private boolean shouldUseProxy;
    private URI proxyUri;
    private String proxyUsername;
    private String proxyPassword;
    private PasswordDecryptionService passwordDecryptionService;

    public CustomContainer(boolean shouldUseProxy, URI proxyUri, String proxyUsername, String proxyPassword,
                           PasswordDecryptionService passwordDecryptionService) {
        this.shouldUseProxy = shouldUseProxy;
        this.proxyUri = proxyUri;
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;
        this.passwordDecryptionService = passwordDecryptionService;
    }

    @Override
    public Session connectToServer(Endpoint endpointInstance, ClientEndpointConfig cec, URI path) throws DeploymentException, IOException {

        // The proxy entries are written into these properties before the super call, so Tyrus sees
        // them when it opens this connection.
        Map<String, Object> properties = getProperties();

        // Both conditions must hold: with the switch on but no URI (the property default is
        // empty), the connection goes direct and no header is sent.
        if (shouldUseProxy && proxyUri != null) {

            LOGGER.info("Configuring client proxy URI {}", proxyUri);
            properties.put(ClientProperties.PROXY_URI, proxyUri.toString());

            Map<String, String> proxyHeaders = new HashMap<>();
            // The value is "username:password" in UTF-8, Base64-encoded. For example, username "u"
            // with decrypted password "p" gives "u:p", bytes 75 3A 70, which gives "Basic dTpw".
            proxyHeaders.put("Proxy-Authorization",
                    "Basic " + Base64Utils.encodeToString((proxyUsername + ":" + passwordDecryptionService.decryptPassword(proxyPassword,
                            proxyUsername)).getBytes(Charset.forName("UTF-8")), false));
            properties.put(ClientProperties.PROXY_HEADERS, proxyHeaders);
        }

        LOGGER.info("Connecting to {}", path);
        // Runs with or without a proxy, so the non-proxy path is the plain ClientManager connect.
        return super.connectToServer(endpointInstance, cec, path);
    }

    public boolean shouldUseProxy() {
        return shouldUseProxy;
    }

    public URI getProxyUri() {
        return proxyUri;
    }
}
