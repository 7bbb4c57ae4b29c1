package vc.bjn.catalyst.storm.client.auth;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;

import vc.bjn.catalyst.data.entity.AccessToken;

/**
 * Holds the credentials of a {@link StormAuthFilter} and builds its <code>Authorization</code>
 * header, whatever client stack sends the request.
 */
public class StormAuthFilterBase implements StormAuthFilter {

	/**
	 * The value of the Authorization header, or null without credentials.
	 */
	private volatile String authorization;

	@Override
	public void setCredentials(String username, byte[] password) {
		// For example, "u" and "p" give "u:p", which is sent as "Basic dTpw". A null username
		// becomes "null:", and a null password throws NullPointerException.
		byte[] user = (username + ":").getBytes(StandardCharsets.UTF_8);
		byte[] userAndPassword = Arrays.copyOf(user, user.length + password.length);
		System.arraycopy(password, 0, userAndPassword, user.length, password.length);
		authorization = "Basic " + Base64.getEncoder().encodeToString(userAndPassword);
	}

	@Override
	public void setCredentials(String username, String password) {
		setCredentials(username, password.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void setCredentials(String relayAccessToken) {
		authorization = "Bearer " + relayAccessToken;
	}

	@Override
	public void setCredentials(AccessToken accessToken) {
		setCredentials(accessToken.getAccessToken());
	}

	@Override
	public void clear() {
		authorization = null;
	}

	/**
	 * @return true when credentials are set and the request carries no Authorization header of its
	 *         own
	 */
	public boolean shouldAddHeader(MultivaluedMap<String, Object> headers) {
		// The field is volatile, so credentials set on one thread are seen by the threads sending
		// requests.
		return authorization != null && !headers.containsKey(HttpHeaders.AUTHORIZATION);
	}

	/**
	 * @return the Authorization header, or null without credentials
	 */
	public Map<String, List<Object>> createHeader() {
		// Read once, so the null check and the returned value come from the same write even if
		// clear runs meanwhile.
		String value = authorization;
		if (value == null) {
			return null;
		}
		return Collections.singletonMap(HttpHeaders.AUTHORIZATION, Collections.<Object>singletonList(value));
	}
}
