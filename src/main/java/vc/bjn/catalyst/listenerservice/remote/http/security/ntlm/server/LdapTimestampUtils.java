package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server;

import java.util.Date;

/**
 * Converts dates to the timestamps of NTLM and LDAP: 100-nanosecond intervals since January 1,
 * 1601 (UTC).
 */
public final class LdapTimestampUtils {

	/**
	 * Milliseconds from January 1, 1601 to January 1, 1970.
	 */
	private static final long EPOCH_DIFFERENCE_MILLIS = 11644473600000L;

	private LdapTimestampUtils() {
	}

	/**
	 * @param date
	 *            the date to convert, or null for now
	 */
	public static long convert(Date date) {
		long millis = date == null ? System.currentTimeMillis() : date.getTime();
		// This shifts to the 1601 epoch, then turns milliseconds into 100 ns units; e.g. the Unix
		// epoch gives 11644473600000 × 10000 = 116444736000000000.
		return (millis + EPOCH_DIFFERENCE_MILLIS) * 10000L;
	}
}
