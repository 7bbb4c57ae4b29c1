package vc.bjn.catalyst.listenerservice.remote.soap;

import java.net.URI;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * Makes the clients of a {@link SoapClientPool}, all for one server and account.
 */
public class SoapPooledObjectFactory<S> extends BasePooledObjectFactory<S> {

	/**
	 * Makes stubs that implement S.
	 */
	private final SoapClientFactory<?> factory;
	/**
	 * May be null; each stub then gets no address, and the borrower has to aim it.
	 */
	private final URI soapUri;
	private final String username;
	/**
	 * Handed on unchanged, as given to the constructor.
	 */
	private final String password;
	private final String domain;

	/**
	 * @param soapUri
	 *            the server, or null where the borrower aims each client
	 * @param password
	 *            the password, plain or encrypted with the username
	 */
	public SoapPooledObjectFactory(SoapClientFactory<?> factory, URI soapUri, String username, String password, String domain) {
		this.factory = factory;
		this.soapUri = soapUri;
		this.username = username;
		this.password = password;
		this.domain = domain;
	}

	@Override
	@SuppressWarnings("unchecked")
	public S create() throws Exception {
		// The cast is unchecked. If the factory's stubs do not implement S, the failure shows only
		// where a borrower uses the client, not here.
		return (S) factory.createClient(soapUri, username, password, domain);
	}

	@Override
	public PooledObject<S> wrap(S client) {
		// The pool tracks each client's borrow state through this wrapper.
		return new DefaultPooledObject<>(client);
	}
}
