/*
 * Mutable holder for the listener service being configured: its id, its name and a flag for
 * whether other listeners exist. Setters store values unchecked, and unset fields read back as
 * null or false.
 */
package vc.bjn.catalyst.listenerservice.wizard.model;

/**
 * The listener service the wizard configures.
 */
public class ListenerInfo {

	private String listenerServiceId;
	private String listenerServiceName;
	private boolean hasOtherListeners;

	public String getListenerServiceId() {
		return listenerServiceId;
	}

	public void setListenerServiceId(String listenerServiceId) {
		this.listenerServiceId = listenerServiceId;
	}

	public String getListenerServiceName() {
		return listenerServiceName;
	}

	public void setListenerServiceName(String listenerServiceName) {
		this.listenerServiceName = listenerServiceName;
	}

	public boolean hasOtherListeners() {
		return hasOtherListeners;
	}

	public void setHasOtherListeners(boolean hasOtherListeners) {
		this.hasOtherListeners = hasOtherListeners;
	}
}
