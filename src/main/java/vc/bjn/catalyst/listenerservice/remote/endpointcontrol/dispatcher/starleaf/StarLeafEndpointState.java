package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.starleaf;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * The parts of a StarLeaf endpoint's <code>/state</code> the dispatcher reads.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StarLeafEndpointState {

	/**
	 * Both are kept as raw JSON trees, and other members of the state are ignored when mapping.
	 */
	public JsonNode calls;

	public JsonNode audio;
}
