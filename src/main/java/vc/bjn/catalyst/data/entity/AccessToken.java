package vc.bjn.catalyst.data.entity;

/**
 * An OAuth access token for the Relay API.
 */
public class AccessToken {

	/**
	 * Held as given; nothing here checks or trims the token.
	 */
	private String accessToken;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
}
