package vc.bjn.catalyst.listenerservice.config;

import com.microsoft.schemas.exchange.services._2006.messages.ExchangeServices;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.axis2.AxisFault;
import org.apache.commons.pool2.ObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExchangeDiscoveryException;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.listenerservice.remote.calendar.exchange.discovery.ExchangeDiscoveryService;
import vc.bjn.catalyst.listenerservice.remote.soap.exchange.ExchangeClientFactory;
import vc.bjn.catalyst.listenerservice.remote.soap.exchange.ExchangeClientPool;

/**
 * SOAP client and pool configuration
 */
@Configuration
@Profile("default")
public class ExchangeClientConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeClientConfig.class);
    /**
     * Used when calendar.exchange.pool_size is absent from the properties file.
     */
    public static final int DEFAULT_POOL_SIZE = 16;

    /**
     * An empty value disables Exchange entirely: no pool is built and the bean is null.
     */
    @Value("${calendar.exchange.soapUri:}")
    private String soapUriString;

    @Value("${calendar.exchange.pool_size:" + DEFAULT_POOL_SIZE + "}")
    private int poolSize;

    @Value("${calendar.exchange.username:}")
    private String username;

    @Value("${calendar.exchange.password:}")
    private String encryptedPassword;

    @Value("${calendar.exchange.domain:}")
    private String domain;

    @Autowired
    private ExchangeDiscoveryService exchangeDiscoveryService;

    @Autowired
    private ExchangeClientFactory exchangeClientFactory;

    private ExchangeClientPool clientPool = null;

    /**
     * Synchronized with the clientPool check, so concurrent callers build the pool at most once. A
     * failed initialization leaves clientPool set, but the exception propagates to the caller.
     */
    @Bean
    public synchronized ObjectPool<ExchangeServices> exchangeClient() throws AxisFault, EncryptionException, URISyntaxException,
            ExchangeDiscoveryException {

        if (clientPool != null) {
            // If we've already initialized the pool, return it
            return clientPool;
        }

        // This is the first time we're letting anyone get a client, so initialize the pool
        initializePool();

        // Stays null when no SOAP URI is configured
        return clientPool;
    }

    /**
     * Fails fast: any problem with the URI, credentials, decryption or the first borrow is
     * rethrown, so the context does not start with a broken pool. Checked exceptions keep their
     * type; anything else is wrapped in a RuntimeException.
     */
    private void initializePool() throws URISyntaxException, AxisFault, EncryptionException, ExchangeDiscoveryException {
        // If there's a SOAP URI...
        if (!soapUriString.isEmpty()) {

            LOGGER.debug("Initializing Exchange SOAP client pool.");
            // Declared outside the try block so the finally clause can return the borrowed client
            // even when the test call throws.
            ExchangeServices client = null;
            try {
                URI soapUri = new URI(soapUriString);
                clientPool = new ExchangeClientPool(exchangeClientFactory, poolSize, soapUri, username, encryptedPassword, domain);

                // Retrieve first client from the pool to verify we can successfully authenticate with Exchange
                client = clientPool.borrowObject();

                // Test using a client from the pool
                exchangeDiscoveryService.testExchangeClient(client);

                // If no exception is thrown, then we have a working Exchange client
                LOGGER.info("Exchange SOAP URI: {}", soapUri);
            } catch (ExchangeDiscoveryException e) {
                // We got a login failed exception, meaning the Exchange credentials are wrong
                LOGGER.error("Exchange login failed for email {} ({}).", username, e.getMessage());
                LOGGER.error("It is recommended that you re-run Listener Service setup to enter the correct Exchange server details.");
                LOGGER.error("Otherwise, make sure calendar.exchange.username, .password, and .soapUri are correct in config.properties, and you can also try adding or removing calendar.exchange.domain");
                // Re-throw the exception, so we know we need to re-run Setup to fix the stored Exchange details
                throw e;
            } catch (URISyntaxException e) {
                // If calendar.exchange.soapUri is not a valid URI, then we need to re-run setup to fix this
                LOGGER.error("Invalid Exchange SOAP server URI \"{}\". It should look like \"{}\".", soapUriString, "https://my-exchange/EWS/Exchange.asmx");
                // Re-throw the exception, so we know we need to re-run Setup to fix the stored SOAP URI
                throw e;
            } catch (AxisFault e) {
                // Some other problem initializing SOAP
                LOGGER.error("Error initializing SOAP client", e);
                // Re-throw the exception, so we know we need to re-run Setup to fix the stored Exchange details
                throw e;
            } catch (EncryptionException e) {
                // We got a bad decrypt exception, meaning the Exchange credentials are broken
                LOGGER.error("Error initializing Exchange SOAP client due to improperly encrypted calendar.exchange.password in config.properties.");
                LOGGER.error("Please re-enter the correct Exchange username and password by re-running setup or editing config.properties.");
                // Re-throw the exception, so we know we need to re-run Setup to fix the stored Exchange details
                throw e;
            } catch (Exception e) {
                // Some other problem borrowing the first client
                LOGGER.error("Error borrowing first client from new pool", e);
                // Re-throw the exception, so we know we need to identify and fix the root cause here
                throw new RuntimeException("Failed to borrow first Exchange client from pool", e);
            } finally {
                // Only a successfully borrowed client is returned. clientPool is non-null here
                // because the borrow happens after the pool is assigned.
                if (client != null) {
                    clientPool.returnObject(client);
                }
            }
        }
    }
}
