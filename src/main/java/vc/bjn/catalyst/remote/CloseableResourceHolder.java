package vc.bjn.catalyst.remote;

import java.io.Closeable;

/**
 * Holds a connection or session that must be closed when it is no longer used.
 */
public interface CloseableResourceHolder extends Closeable {
}
