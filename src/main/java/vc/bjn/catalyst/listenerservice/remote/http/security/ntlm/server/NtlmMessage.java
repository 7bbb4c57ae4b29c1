package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server;

import com.fasterxml.jackson.core.Base64Variant;
import com.fasterxml.jackson.core.Base64Variants;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Set;

/**
 * Base class for all NTLM messages.
 */
public abstract class NtlmMessage {

	/**
	 * The encoding used to represent NTLM messages as text in HTTP headers.
	 */
	protected static final Base64Variant BASE64 = Base64Variants.MIME_NO_LINEFEEDS;

	/**
	 * Sequence of characters marking the beginning of each NTLM message.
	 */
	private static final String SIGNATURE = "NTLMSSP\0";

	/**
	 * The type of this NTLM message.
	 */
	private final int messageType;

	/**
	 * Constructor for use by subclasses.
	 *
	 * @param messageType The value of {@link #messageType}.
	 */
	protected NtlmMessage(int messageType) {
		this.messageType = messageType;
	}

	/**
	 * Returns the message signature for this NTLM message.
	 *
	 * @return The signature provided with this message.
	 */
	public String getSignature() {
		// Eight characters: the seven letters plus a trailing NUL. Every message type shares the
		// same signature.
		return SIGNATURE;
	}

	/**
	 * Returns the message type of this NTLM message.
	 *
	 * @return The type of this message.
	 */
	public int getMessageType() {
		return messageType;
	}

    /**
     * This is the character set used when NTLMSSP_NEGOTIATE_UNICODE is absent. Cp850 is not one of
     * the charsets Java guarantees, so its absence is caught instead of failing the handshake.
     */
    protected static final Charset getOemCharset() {
        try {
            return Charset.forName("Cp850");
        } catch (UnsupportedCharsetException e) {
            // US-ASCII is guaranteed to be available on every JVM
            return StandardCharsets.US_ASCII;
        }
    }


    /**
     * UTF-16LE uses two bytes per character, so "AB" encodes to 4 bytes. The OEM charset uses one
     * byte per character.
     */
    protected static final Charset getNegotiatedCharacterSet(final Set<NegotiationMessage.NegotiateFlag> negotiationFlags) {
        return negotiationFlags.contains(NegotiationMessage.NegotiateFlag.NTLMSSP_NEGOTIATE_UNICODE) ? StandardCharsets.UTF_16LE : getOemCharset();
    }
}
