package vc.bjn.catalyst.data.message.command;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * A command that Relay sends a Listener Service for one of its endpoints. Serialized as JSON with a
 * minimal class name, so the concrete command survives the trip.
 *
 * @param <R> the type of the command's result
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS)
public abstract class RemoteCommand<R> {

	/**
	 * Type ids come from class names, so renaming or moving a command changes its JSON.
	 */
	private Endpoint endpoint;

	public Endpoint getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(Endpoint endpoint) {
		this.endpoint = endpoint;
	}
}
