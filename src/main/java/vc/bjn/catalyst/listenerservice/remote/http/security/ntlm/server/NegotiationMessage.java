package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * The type 1 message with which a client starts NTLM sign-in (MS-NLMP 2.2.1.1).
 */
public class NegotiationMessage extends NtlmMessage {

	/**
	 * The bits of the NegotiateFlags field (MS-NLMP 2.2.2.5).
	 */
	public enum NegotiateFlag {
		NTLMSSP_NEGOTIATE_UNICODE(0x00000001),
		NTLMSSP_NEGOTIATE_OEM(0x00000002),
		NTLMSSP_REQUEST_TARGET(0x00000004),
		NTLMSSP_NEGOTIATE_SIGN(0x00000010),
		NTLMSSP_NEGOTIATE_SEAL(0x00000020),
		NTLMSSP_NEGOTIATE_DATAGRAM(0x00000040),
		NTLMSSP_NEGOTIATE_LM_KEY(0x00000080),
		NTLMSSP_NEGOTIATE_NTLM(0x00000200),
		NTLMSSP_ANONYMOUS(0x00000800),
		NTLMSSP_NEGOTIATE_OEM_DOMAIN_SUPPLIED(0x00001000),
		NTLMSSP_NEGOTIATE_OEM_WORKSTATION_SUPPLIED(0x00002000),
		NTLMSSP_NEGOTIATE_ALWAYS_SIGN(0x00008000),
		NTLMSSP_TARGET_TYPE_DOMAIN(0x00010000),
		NTLMSSP_TARGET_TYPE_SERVER(0x00020000),
		NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY(0x00080000),
		NTLMSSP_NEGOTIATE_IDENTIFY(0x00100000),
		NTLMSSP_REQUEST_NON_NT_SESSION_KEY(0x00400000),
		NTLMSSP_NEGOTIATE_TARGET_INFO(0x00800000),
		NTLMSSP_NEGOTIATE_VERSION(0x02000000),
		NTLMSSP_NEGOTIATE_128(0x20000000),
		NTLMSSP_NEGOTIATE_KEY_EXCH(0x40000000),
		/**
		 * 0x80000000 is a negative int, but the bit tests and ORs below still work.
		 */
		NTLMSSP_NEGOTIATE_56(0x80000000);

		private final int bit;

		NegotiateFlag(int bit) {
			this.bit = bit;
		}

		/**
		 * @return the flags set in the field; reserved bits are left out
		 */
		public static Set<NegotiateFlag> fromBits(int bits) {
			// Bits without a constant are dropped, so toBits(fromBits(x)) can differ from x.
			Set<NegotiateFlag> flags = EnumSet.noneOf(NegotiateFlag.class);
			for (NegotiateFlag flag : values()) {
				if ((bits & flag.bit) != 0) {
					flags.add(flag);
				}
			}
			return flags;
		}

		public static int toBits(Set<NegotiateFlag> flags) {
			int bits = 0;
			for (NegotiateFlag flag : flags) {
				bits |= flag.bit;
			}
			return bits;
		}
	}

	private final Set<NegotiateFlag> negotiateFlags;

	/**
	 * Reads a type 1 message.
	 *
	 * @throws IllegalArgumentException
	 *             if the bytes are not a type 1 message
	 */
	public NegotiationMessage(byte[] message) {
		super(1);
		// The fixed part is the 8-byte signature, the 4-byte type and the flags at 12; anything
		// after the flags is not read.
		negotiateFlags = NegotiateFlag.fromBits(read(message, 1, 16).getInt(12));
	}

	public Set<NegotiateFlag> getNegotiateFlags() {
		return negotiateFlags;
	}

	/**
	 * Checks the signature, type and length of a received message.
	 *
	 * @return the message, to be read little-endian
	 * @throws IllegalArgumentException
	 *             if the message is not of that type or shorter than its fixed part
	 */
	static ByteBuffer read(byte[] message, int messageType, int fixedLength) {
		// A null, too short or wrongly signed message throws IllegalArgumentException.
		if (message == null || message.length < fixedLength
				|| !Arrays.equals(Arrays.copyOf(message, 8), "NTLMSSP\0".getBytes(StandardCharsets.US_ASCII))) {
			throw new IllegalArgumentException("Not an NTLM message");
		}
		ByteBuffer buffer = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
		// The type is a little-endian int at offset 8: 1 is negotiate, 2 is challenge and 3 is
		// authenticate.
		if (buffer.getInt(8) != messageType) {
			throw new IllegalArgumentException("Not an NTLM type " + messageType + " message");
		}
		return buffer;
	}
}
