package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * One AV_PAIR of the target information of a challenge message (MS-NLMP 2.2.2.1).
 */
public class AttributeValuePair {

	/**
	 * The AvId values.
	 */
	public enum Id {
		MSV_AV_EOL(0),
		MSV_AV_NB_COMPUTER_NAME(1),
		MSV_AV_NB_DOMAIN_NAME(2),
		MSV_AV_DNS_COMPUTER_NAME(3),
		MSV_AV_DNS_DOMAIN_NAME(4),
		MSV_AV_DNS_TREE_NAME(5),
		MSV_AV_FLAGS(6),
		MSV_AV_TIMESTAMP(7);

		private final int code;

		Id(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	private final Id id;
	private final byte[] value;

	/**
	 * A name, sent as UTF-16LE.
	 */
	public AttributeValuePair(Id id, String value) {
		this.id = id;
		// No terminator is added; AvLen carries the length.
		this.value = value.getBytes(StandardCharsets.UTF_16LE);
	}

	/**
	 * A 64-bit value such as a timestamp, sent little-endian.
	 */
	public AttributeValuePair(Id id, long value) {
		this.id = id;
		this.value = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array();
	}

	/**
	 * @return the pair as it is sent: AvId, AvLen and the value
	 */
	public byte[] serialize() {
		// AvLen is 16 bits, so a value must stay under 65536 bytes. E.g. MSV_AV_NB_DOMAIN_NAME
		// "AB" gives the 8 bytes 02 00 04 00 41 00 42 00.
		return ByteBuffer.allocate(4 + value.length).order(ByteOrder.LITTLE_ENDIAN)
				.putShort((short) id.getCode())
				.putShort((short) value.length)
				.put(value)
				.array();
	}
}
