package vc.bjn.catalyst.listenerservice.config;

/**
 * Constants that define qualifier labels for injections in this application.
 * Use these constants to ensure quick and trustworthy discovery of qualifier usages in code.
 */
public interface Qualifiers {
	String CLIENT_RELAY = "httpClient.relay";
	String CLIENT_DISPATCHER = "httpClient.dispatcher";
	String CLIENT_EXCHANGE = "httpClient.exchange";
}
