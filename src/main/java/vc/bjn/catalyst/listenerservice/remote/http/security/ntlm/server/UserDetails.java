package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server;

/**
 * A user who may sign in with NTLM, and the password the sign-in is checked against.
 */
public class UserDetails {

	private final String username;
	private final String domain;
	/**
	 * Not final, so that clearPassword can drop it.
	 */
	private String password;

	public UserDetails(String username, String domain, String password) {
		this.username = username;
		this.domain = domain;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getDomain() {
		return domain;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Forgets the password once it is no longer needed.
	 */
	public void clearPassword() {
		// From here on getPassword returns null, so any check made after clearing has nothing to
		// compare against.
		password = null;
	}
}
