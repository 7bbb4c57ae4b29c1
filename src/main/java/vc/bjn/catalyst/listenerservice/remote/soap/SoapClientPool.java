package vc.bjn.catalyst.listenerservice.remote.soap;

import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.GenericObjectPool;

/**
 * A pool that lends at most its size of SOAP clients at once; a borrower waits for a returned one.
 */
public class SoapClientPool<S> extends GenericObjectPool<S> {

	public SoapClientPool(PooledObjectFactory<S> factory, int poolSize) {
		super(factory);
		// Borrowers beyond this many wait for a client to be returned.
		setMaxTotal(poolSize);
		// Idle capacity is the full pool size, so no returned client is destroyed just for being
		// idle.
		setMaxIdle(poolSize);
	}
}
