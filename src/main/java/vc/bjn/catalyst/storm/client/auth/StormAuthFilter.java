package vc.bjn.catalyst.storm.client.auth;

import vc.bjn.catalyst.data.entity.AccessToken;

/**
 * Client filter that signs requests to the Relay API in, with basic credentials or an access
 * token.
 */
public interface StormAuthFilter {

	void setCredentials(String username, byte[] password);

	void setCredentials(String username, String password);

	/**
	 * In StormAuthFilterBase, each overload replaces whatever credentials were set before.
	 */
	void setCredentials(String relayAccessToken);

	void setCredentials(AccessToken accessToken);

	/**
	 * Forget the credentials; later requests go out without them.
	 */
	void clear();
}
