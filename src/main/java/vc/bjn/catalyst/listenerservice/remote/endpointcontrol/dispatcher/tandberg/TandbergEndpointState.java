package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import org.w3c.dom.Document;

/**
 * A Tandberg endpoint's status and configuration documents.
 */
public class TandbergEndpointState {

	/**
	 * Both documents are held as parsed DOM, not mapped to fields.
	 */
	public Document status;

	public Document configuration;
}
