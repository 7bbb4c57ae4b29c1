package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server;

/**
 * Base class for all messages that are sent from the server to the client.
 */
public abstract class OutgoingNtlmMessage extends NtlmMessage {

	/**
	 * Constructor for use by subclasses.
	 *
	 * @param messageType The value of {@link #getMessageType()}.
	 */
	protected OutgoingNtlmMessage(int messageType) {
		super(messageType);
	}

	/**
	 * Converts this NTLM message to a packed byte array.
	 *
	 * @return The new byte array.
	 */
	protected abstract byte[] serialize();

	/**
	 * Returns a converted reply string detailing this NTLM message.
	 * The return value is intended to be sent to the client in the form <code>NTLM ${BASE64NTLMMESSAGE}</code>
	 * as part of the <code>WWW-Authenticate:</code> header on the server's response to the client.
	 *
	 * @return The base-64 encoded contents of this NTLM message.
	 */
	public String getWwwAuthenticateHeaderValue() {
		// MIME_NO_LINEFEEDS keeps the Base64 on a single line because a header value cannot
		// contain line breaks. The "NTLM " prefix, including its space, is part of the header
		// format.
		return "NTLM " + BASE64.encode(serialize());
	}
}
