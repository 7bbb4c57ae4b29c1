package vc.bjn.catalyst.listenerservice.remote;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

/**
 * Finds the address at which other machines of the network reach this one.
 */
public final class LocalHostResolver {

	/**
	 * Only static methods, so there are no instances.
	 */
	private LocalHostResolver() {
	}

	/**
	 * @return the local host's address, or, when that is a loopback address, the first IPv4 address
	 *         of an interface that is up and not a loopback
	 */
	public static InetAddress resolveLocalHost() throws UnknownHostException {
		InetAddress localHost = InetAddress.getLocalHost();
		// A non-loopback result is returned as is, even when it is IPv6.
		if (!localHost.isLoopbackAddress()) {
			return localHost;
		}
		try {
			// Interfaces come in the order the system lists them, so "first" depends on that
			// order.
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
						// Only IPv4 addresses are taken. IPv6 addresses of the same interface are
						// passed over.
						if (address instanceof Inet4Address) {
							return address;
						}
					}
				}
			}
		} catch (SocketException e) {
			// Only the message is kept; the SocketException is not chained as the cause.
			throw new UnknownHostException("Unable to list network interfaces: " + e.getMessage());
		}
		// With no usable interface, the loopback address is returned after all.
		return localHost;
	}
}
