/*
 * Mutable holder for a sign-in's username and password plus the Enterprise entity they belong to.
 * Setters store values as given, with no checks, and unset fields read back as null.
 */
package vc.bjn.catalyst.listenerservice.wizard.model;

import vc.bjn.catalyst.data.entity.Enterprise;

/**
 * The Relay sign-in the wizard collected, and the enterprise it belongs to.
 */
public class LoginInfo {

	private String username;
	private String password;
	private Enterprise enterprise;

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

	public Enterprise getEnterprise() {
		return enterprise;
	}

	public void setEnterprise(Enterprise enterprise) {
		this.enterprise = enterprise;
	}
}
