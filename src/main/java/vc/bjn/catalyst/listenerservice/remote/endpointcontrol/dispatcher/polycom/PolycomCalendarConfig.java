package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom;

/**
 * The calendar settings a Polycom endpoint is given, pointing it at this program's Pseudo-Exchange
 * Web Service.
 */
public interface PolycomCalendarConfig {

	/**
	 * false turns the endpoint's calendar off.
	 */
	void setEnabled(boolean enabled);

	void setServerAddress(String serverAddress);

	void setDomain(String userDomain);

	void setUsername(String username);

	void setPassword(String password);

	void setMailboxAddress(String mailboxAddress);
}
