/*
 * Mutable state that the setup wizard steps share: each step stores its part (login, listener,
 * Exchange, private key file) and may queue actions. The actions run later and read and update
 * this same object, so what a step stores can still change what an already queued action does.
 */
package vc.bjn.catalyst.listenerservice.wizard.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import vc.bjn.catalyst.listenerservice.wizard.action.AbstractConfigurationAction;

/**
 * What the setup wizard has collected so far, and the actions it will perform.
 */
public class ConfigurationInfo {

	private LoginInfo loginInfo;
	private ListenerInfo listenerInfo;
	private ExchangeInfo exchangeInfo;
	private File privateKeyFile;
	/**
	 * Never null; duplicates are kept.
	 */
	private final List<AbstractConfigurationAction> actions = new ArrayList<>();

	public LoginInfo getLoginInfo() {
		return loginInfo;
	}

	public void setLoginInfo(LoginInfo loginInfo) {
		this.loginInfo = loginInfo;
	}

	public ListenerInfo getListenerInfo() {
		return listenerInfo;
	}

	public void setListenerInfo(ListenerInfo listenerInfo) {
		this.listenerInfo = listenerInfo;
	}

	public ExchangeInfo getExchangeInfo() {
		return exchangeInfo;
	}

	public void setExchangeInfo(ExchangeInfo exchangeInfo) {
		this.exchangeInfo = exchangeInfo;
	}

	public File getPrivateKeyFile() {
		return privateKeyFile;
	}

	public void setPrivateKeyFile(File privateKeyFile) {
		this.privateKeyFile = privateKeyFile;
	}

	/**
	 * @return the actions in the order they were added
	 */
	public List<AbstractConfigurationAction> getActions() {
		// The live list, not a copy, so a caller that changes it changes the queued actions.
		return actions;
	}

	public void addAction(AbstractConfigurationAction action) {
		actions.add(action);
	}
}
