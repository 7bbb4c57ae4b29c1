package vc.bjn.catalyst.storm.client;

/**
 * A call to the Relay API failed.
 */
public class GeneratedStormClientException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so every caller of StormClient must handle a failed call.
	 */
	public GeneratedStormClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
