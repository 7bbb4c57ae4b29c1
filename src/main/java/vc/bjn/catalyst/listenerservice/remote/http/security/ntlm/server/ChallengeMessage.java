package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * The type 2 message with which the server answers a {@link NegotiationMessage} (MS-NLMP
 * 2.2.1.2). The caller sets its flags, challenge, target name and target information.
 */
public class ChallengeMessage extends OutgoingNtlmMessage {

	/**
	 * Signature, type, target name fields, flags, challenge, reserved, target info fields and
	 * version.
	 */
	private static final int HEADER_LENGTH = 56;

	/**
	 * The version field: Windows 6.1 build 7601, NTLM revision 15.
	 */
	private static final byte[] VERSION = { 6, 1, (byte) 0xb1, 0x1d, 0, 0, 0, 0x0f };

	private final Set<NegotiationMessage.NegotiateFlag> negotiateFlags = EnumSet.noneOf(NegotiationMessage.NegotiateFlag.class);
	private final List<AttributeValuePair> targetInfo = new ArrayList<>();
	private byte[] serverChallenge;
	private String targetName;

	/**
	 * @param negotiationMessage
	 *            the message this challenge answers
	 */
	public ChallengeMessage(NegotiationMessage negotiationMessage) {
		super(2);
	}

	public Set<NegotiationMessage.NegotiateFlag> getNegotiateFlags() {
		return negotiateFlags;
	}

	public List<AttributeValuePair> getTargetInfo() {
		return targetInfo;
	}

	public byte[] getServerChallenge() {
		return serverChallenge;
	}

	public void setServerChallenge(byte[] serverChallenge) {
		this.serverChallenge = serverChallenge;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	@Override
	protected byte[] serialize() {
		// The target name's charset follows the flags set on this message, so the flags must be
		// complete before serializing.
		byte[] name = targetName.getBytes(getNegotiatedCharacterSet(negotiateFlags));
		ByteArrayOutputStream info = new ByteArrayOutputStream();
		for (AttributeValuePair pair : targetInfo) {
			byte[] bytes = pair.serialize();
			info.write(bytes, 0, bytes.length);
		}
		info.write(new byte[4], 0, 4); // MsvAvEOL
		byte[] infoBytes = info.toByteArray();

		ByteBuffer buffer = ByteBuffer.allocate(HEADER_LENGTH + name.length + infoBytes.length).order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(getSignature().getBytes(StandardCharsets.US_ASCII));
		buffer.putInt(getMessageType());
		// These are the name's length, maximum length and offset. The name sits right after the
		// 56-byte header and the target info after the name; e.g. a 12-byte name puts the info at
		// 68.
		buffer.putShort((short) name.length).putShort((short) name.length).putInt(HEADER_LENGTH);
		buffer.putInt(NegotiationMessage.NegotiateFlag.toBits(negotiateFlags));
		// The challenge must be exactly 8 bytes, or every later field lands out of place.
		buffer.put(serverChallenge);
		// Reserved: 8 zero bytes.
		buffer.putLong(0);
		buffer.putShort((short) infoBytes.length).putShort((short) infoBytes.length).putInt(HEADER_LENGTH + name.length);
		buffer.put(VERSION);
		buffer.put(name);
		buffer.put(infoBytes);
		return buffer.array();
	}
}
