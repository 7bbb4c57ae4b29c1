package vc.bjn.catalyst.listenerservice.remote.soap;

import java.net.URI;
import java.util.Arrays;

import org.apache.axis2.AxisFault;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.client.Stub;
import org.apache.axis2.java.security.SSLProtocolSocketFactory;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpMethodRetryHandler;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.client.BackportedNTLMScheme;
import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;
import vc.bjn.catalyst.remote.http.HttpClientConfig;

/**
 * Generates and configures Axis2 SOAP clients.
 */
public abstract class SoapClientFactory<S extends Stub> {

	private static final Logger LOGGER = LoggerFactory.getLogger(SoapClientFactory.class);

	/**
	 * The URL of the proxy with which this module should communicate.  Empty if no proxy should be used;
	 * fully-qualified domain names require a protocol ("<code>http://</code>"; "<code>https://</code>").
	 */
	@Value("${proxy.uri:}") // if omitted, defaults to the empty string
	private URI proxyUri;

	/**
	 * Username to send with requests to the proxy indicated in property <code>proxy.uri</code>.
	 * Ignored if no proxy host is specified.
	 */
	@Value("${proxy.username:}") // if omitted, defaults to the empty string
	private String proxyUsername;

	/**
	 * Password to send with requests to the proxy indicated in property <code>proxy.uri</code>.
	 * Ignored if no proxy host is specified.
	 */
	@Value("${proxy.password:}") // if omitted, defaults to the empty string
	private String encryptedProxyPassword;

	@Autowired
	private PasswordDecryptionService passwordDecryptionService;

	/**
	 * <code>true</code> if the developer proxy should be used;
	 * otherwise <code>false</code>.
	 */
	private static final boolean ENABLE_DEVELOPER_PROXY = false;

	/**
	 * Setup order: stub, chunking off, retries off, optional NTLM/Basic credentials, an https
	 * socket factory, and then at most one proxy.
	 */
	public S createClient(final URI soapUri,
                          final String username,
                          final String password,
                          final String domain) throws AxisFault, EncryptionException {
		final S client = instantiateStub(soapUri);
		final ServiceClient serviceClient = client._getServiceClient();

		configureTransferEncoding(serviceClient);
		configureRetries(serviceClient);
		// If only one of username or password has text, configureAuthentication throws. A
		// half-filled credential pair fails instead of sending requests without credentials.
		if (StringUtils.hasText(username) || StringUtils.hasText(password)) {
			configureAuthentication(serviceClient, soapUri, username, password, domain);
		}
		// Only https URIs get the custom socket factory. getPort() returns -1 when the URI names
		// no port, and configureSelfSignedSSL maps that to 443.
		if (soapUri != null && "https".equals(soapUri.getScheme())) {
			configureSelfSignedSSL(serviceClient, soapUri.getPort());
		}
		// shouldUseProxy() is checked first, so proxyUri is read only when the subclass opts in. A
		// proxy URI without an explicit port is never used.
		if (shouldUseProxy() && proxyUri.getHost() != null && proxyUri.getPort() != -1) {
			configureInstanceProxy(serviceClient);
		} else if (ENABLE_DEVELOPER_PROXY) {
			// fall back on the developer proxy if allowed
			configureDeveloperProxy(serviceClient);
		}
		return client;
	}

	/**
	 * Creates a new instance of the given subclass stub.
	 *
	 * @param soapUri
	 *         the base WSDL URL
	 * @return a new stub, never <code>null</code>
	 * @throws AxisFault
	 *         if the client could not be created
	 */
	protected abstract S instantiateStub(final URI soapUri) throws AxisFault;

	/**
	 * Gets whether to use the proxy set at {@link #proxyUri} property by default.
	 *
	 * @return <code>true</code> if a proxy should be used; otherwise <code>false</code>
	 */
	protected abstract boolean shouldUseProxy();

    /**
     * Configures SOAP client authentication for use with an NTLM-enabled server such as IIS.
     *
     * @param serviceClient
     *         the implementation of the client
     * @param soapUri
     *         the base WSDL URI
     * @param username
     *         the user's NTLM-compatible username
     * @param possiblyEncryptedPassword
     *         the user's corresponding password.
     *         This method will attempt transparent decryption, but the provided value
     *         does not have to be encrypted.
     * @param domain
     *         the user's domain name
     * @throws EncryptionException
     *         if the given password cannot be decrypted
     */
    private void configureAuthentication(final ServiceClient serviceClient,
                                         final URI soapUri,
                                         final String username,
                                         final String possiblyEncryptedPassword,
                                         final String domain) throws EncryptionException {
        // Both checks throw an unchecked exception with no message. The cause appears only in the
        // error log.
        if (username == null || username.isEmpty()) {
            LOGGER.error("SOAP client auth config error: empty username");
            throw new RuntimeException();
        }
        if (possiblyEncryptedPassword == null || possiblyEncryptedPassword.isEmpty()) {
            LOGGER.error("SOAP client auth config error: empty password");
            throw new RuntimeException();
        }
        // AuthPolicy is a static registry, so this replaces the NTLM scheme for every
        // commons-httpclient client in the JVM. Repeated calls register the same class again.
        AuthPolicy.registerAuthScheme(AuthPolicy.NTLM, BackportedNTLMScheme.class);

        final HttpTransportProperties.Authenticator authenticator = new HttpTransportProperties.Authenticator();
        // NTLM is listed before BASIC, so it is preferred when the server offers both schemes.
        authenticator.setAuthSchemes(Arrays.asList(AuthPolicy.NTLM, AuthPolicy.BASIC));
        // A null domain is sent as an empty string instead of null.
        authenticator.setDomain(domain != null ? domain : "");
        if (soapUri != null) {
            authenticator.setHost(soapUri.getHost());
        }
        authenticator.setUsername(username);
        // The username bytes are passed alongside the password, so an encrypted value only
        // decrypts with the username it was stored for. Plain values are accepted too.
        authenticator.setPassword(new AesSecretKeyPasswordEncrypter().decryptIfNecessary(possiblyEncryptedPassword, username.getBytes()));
        serviceClient.getOptions().setProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_", authenticator);
        LOGGER.trace("username: {}, domain: {}", username, domain);
    }

	/**
	 * Configures SOAP client to accept a self-signed certificate.
	 *
	 * @param serviceClient
	 *            the implementation of the client
	 */
	public static void configureSelfSignedSSL(final ServiceClient serviceClient, int sslPort) {
		// -1 is what URI.getPort() returns when no port is given.
		if (sslPort == -1) {
			// There is no explicit port so we have to choose a reasonable port to be the SSL port
			sslPort = 443;
		}
		final Protocol customProtocol = new Protocol(
			"https",
			new SSLProtocolSocketFactory(HttpClientConfig.createGullibleSslContext()),
			sslPort);
		// The protocol is set only on this client's options, so other clients keep their own https
		// handling.
		serviceClient.getOptions().setProperty("CUSTOM_PROTOCOL_HANDLER", customProtocol);
	}

	/**
	 * Sets the appropriate flags to disable chunked transfer encoding.
	 *
	 * @param serviceClient
	 *            the implementation of the client
	 */
	private void configureTransferEncoding(final ServiceClient serviceClient) {
		// Requests go out with a fixed Content-Length instead of chunked transfer encoding.
		serviceClient.getOptions().setProperty("__CHUNKED__", false);
	}

	/**
	 * Configures the given client to send requests via the developer proxy.
	 *
	 * @param serviceClient
	 *            the implementation of the client
	 */
	private static void configureDeveloperProxy(final ServiceClient serviceClient) {
		final HttpTransportProperties.ProxyProperties proxy = new HttpTransportProperties.ProxyProperties();
		proxy.setProxyName("devproxy.example");
		proxy.setProxyPort(9998);
		serviceClient.getOptions().setProperty("PROXY", proxy);
	}

	/**
	 * Configures the given client to send requests via the proxy specified in the application.
	 *
	 * @param serviceClient
	 *            the implementation of the client
	 */
	private void configureInstanceProxy(final ServiceClient serviceClient) {
		final HttpTransportProperties.ProxyProperties proxy = new HttpTransportProperties.ProxyProperties();
		proxy.setProxyName(proxyUri.getHost());
		proxy.setProxyPort(proxyUri.getPort());
		// Proxy credentials are set only when proxy.username is non-empty. A proxy.password given
		// without a username is ignored.
		if (!this.proxyUsername.isEmpty()) {
			proxy.setUserName(proxyUsername);
			proxy.setPassWord(passwordDecryptionService.decryptPassword(encryptedProxyPassword, proxyUsername));
		}
		serviceClient.getOptions().setProperty("PROXY", proxy);
	}

	/**
	 * Disables automatic retries of failed requests.
	 *
	 * @param serviceClient
	 *            the client to configure
	 */
	private void configureRetries(final ServiceClient serviceClient) {
		final HttpMethodParams methodParams = new HttpMethodParams();
		// Zero retries, and no retry of requests already sent: a failed call surfaces at once and
		// is never resent automatically.
		final HttpMethodRetryHandler retryHandler = new DefaultHttpMethodRetryHandler(0, false);
		methodParams.setParameter("http.method.retry-handler", retryHandler);
		serviceClient.getOptions().setProperty("HTTP_METHOD_PARAMS", methodParams);
	}

	/**
	 * Enable WS-Addressing on the specified client.
	 *
	 * @param client
	 *            the client to enable WS-Addressing on
	 * @throws AxisFault
	 *             if WS-Addressing cannot be enabled
	 */
	protected static void enableWSAddressing(final Stub client) throws AxisFault {
		// engageModule throws AxisFault if the "addressing" module cannot be engaged on this
		// client.
		client._getServiceClient().engageModule("addressing");
	}
}
