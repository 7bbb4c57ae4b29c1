package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Set;

/**
 * The type 3 message with which a client answers a {@link ChallengeMessage} (MS-NLMP 2.2.1.3).
 * An NT response of 24 bytes is NTLMv1, a longer one NTLMv2.
 */
public class AuthenticationMessage extends NtlmMessage {

	/**
	 * Signature, type, then the fields of the LM and NT responses, domain, user, workstation and
	 * session key, then the flags.
	 */
	private static final int FIXED_LENGTH = 64;

	private final ChallengeMessage challenge;
	private final Set<NegotiationMessage.NegotiateFlag> negotiateFlags;
	private final byte[] lmResponse;
	private final byte[] ntResponse;
	private final String domainName;
	private final String username;

	/**
	 * Reads a type 3 message.
	 *
	 * @param challenge
	 *            the challenge this message answers
	 * @throws IllegalArgumentException
	 *             if the bytes are not a type 3 message
	 */
	public AuthenticationMessage(byte[] message, ChallengeMessage challenge) {
		super(3);
		this.challenge = challenge;
		ByteBuffer buffer = NegotiationMessage.read(message, 3, FIXED_LENGTH);
		// The flags are read first because the charset of the domain and user names depends on
		// them.
		negotiateFlags = NegotiationMessage.NegotiateFlag.fromBits(buffer.getInt(60));
		// Field headers sit at 12 (LM), 20 (NT), 28 (domain) and 36 (user); the workstation (44)
		// and session key (52) are not read.
		lmResponse = field(buffer, 12);
		ntResponse = field(buffer, 20);
		Charset charset = getNegotiatedCharacterSet(negotiateFlags);
		domainName = new String(field(buffer, 28), charset);
		username = new String(field(buffer, 36), charset);
	}

	/**
	 * @return the payload bytes that the length and offset at that position point to
	 */
	private static byte[] field(ByteBuffer buffer, int position) {
		// Each field header is a 2-byte length, a 2-byte maximum length (not read) and a 4-byte
		// offset from the start of the message.
		int length = buffer.getShort(position) & 0xffff;
		int offset = buffer.getInt(position + 4);
		// Fields pointing outside the message are rejected; e.g. length 24 at offset 120 needs a
		// message of at least 144 bytes.
		if (offset < 0 || offset + length > buffer.capacity()) {
			throw new IllegalArgumentException("NTLM message field out of bounds");
		}
		return Arrays.copyOfRange(buffer.array(), offset, offset + length);
	}

	public ChallengeMessage getChallenge() {
		return challenge;
	}

	public Set<NegotiationMessage.NegotiateFlag> getNegotiateFlags() {
		return negotiateFlags;
	}

	public String getUsername() {
		return username;
	}

	public String getDomainName() {
		return domainName;
	}

	public byte[] getNtResponse() {
		return ntResponse;
	}

	/**
	 * @return 1 for an NTLMv1 response, 2 for NTLMv2
	 */
	public int getNtlmVersion() {
		// Any NT response length other than 24 is taken as NTLMv2.
		return ntResponse.length == 24 ? 1 : 2;
	}

	/**
	 * @return the client challenge of NTLMv1 with extended session security: the first 8 bytes of
	 *         the LM response
	 */
	public byte[] getNtv1ClientChallenge() {
		// copyOf pads with zeros when the LM response is shorter than 8 bytes.
		return Arrays.copyOf(lmResponse, 8);
	}

	/**
	 * @return the client's part of an NTLMv2 response
	 */
	public NtV2ClientChallenge getNtV2ClientChallenge() {
		// This skips the 16-byte NTProofStr at the start of the NT response.
		return new NtV2ClientChallenge(Arrays.copyOfRange(ntResponse, 16, ntResponse.length));
	}

	/**
	 * The NTLMv2_CLIENT_CHALLENGE that follows the 16-byte proof in an NTLMv2 response (MS-NLMP
	 * 2.2.2.7): versions, reserved, timestamp, client challenge, reserved, AV pairs, reserved.
	 */
	public static class NtV2ClientChallenge {

		private final ByteBuffer buffer;

		NtV2ClientChallenge(byte[] clientChallenge) {
			// 32 bytes is a blob with no AV pairs: 28 bytes before them and 4 reserved bytes
			// after.
			if (clientChallenge.length < 32) {
				throw new IllegalArgumentException("NTLMv2 client challenge too short");
			}
			buffer = ByteBuffer.wrap(clientChallenge).order(ByteOrder.LITTLE_ENDIAN);
		}

		public long getTimestampLdap() {
			// Within the blob, the timestamp is at 8, the client challenge at 16 to 24, and the AV
			// pairs start at 28.
			return buffer.getLong(8);
		}

		public byte[] getChallengeFromClient() {
			return Arrays.copyOfRange(buffer.array(), 16, 24);
		}

		/**
		 * @return the AV pairs, without the reserved bytes around them
		 */
		public byte[] getAttributeValuePairsBytes() {
			// The dropped bytes are the ones computeNtResponse puts back when it rebuilds the
			// blob.
			return Arrays.copyOfRange(buffer.array(), 28, buffer.capacity() - 4);
		}
	}
}
