/*
 * Binds one Exchange server, account and domain to a pool of Exchange Web Services clients, all
 * made by the given factory.
 */
package vc.bjn.catalyst.listenerservice.remote.soap.exchange;

import com.microsoft.schemas.exchange.services._2006.messages.ExchangeServices;

import java.net.URI;

import vc.bjn.catalyst.listenerservice.remote.soap.SoapClientPool;
import vc.bjn.catalyst.listenerservice.remote.soap.SoapPooledObjectFactory;

/**
 * The clients of one Exchange server and account.
 */
public class ExchangeClientPool extends SoapClientPool<ExchangeServices> {

	public ExchangeClientPool(ExchangeClientFactory exchangeClientFactory, int poolSize, URI soapUri, String username,
			String encryptedPassword, String domain) {
		// The password is passed on still encrypted, and the factory's stubs are cast to
		// ExchangeServices when created.
		super(new SoapPooledObjectFactory<ExchangeServices>(exchangeClientFactory, soapUri, username, encryptedPassword, domain), poolSize);
	}
}
