/*
 * Plain holder that the Exchange setup step fills from its form and stores in the configuration;
 * it does no checking itself.
 */
package vc.bjn.catalyst.listenerservice.wizard.model;

import java.net.URI;

/**
 * The Exchange server and account the listener reads calendars with.
 */
public class ExchangeInfo {

	/**
	 * Null when the form field was blank or did not parse as a URI.
	 */
	private URI soapUri;
	private String username;
	/**
	 * Holds the password as entered in the form, trimmed.
	 */
	private String password;
	private String domain;

	public URI getSoapUri() {
		return soapUri;
	}

	public void setSoapUri(URI soapUri) {
		this.soapUri = soapUri;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}
}
