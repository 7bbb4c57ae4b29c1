package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.MD4Digest;
import org.springframework.stereotype.Component;

/**
 * The NTLM computations of MS-NLMP 3.3: the response keys NTOWFv1 and NTOWFv2, and the NT
 * responses of NTLMv1 (with and without extended session security) and NTLMv2.
 */
@Component
public class NtlmCrypto {

	/**
	 * @return MD4 of the UTF-16LE password
	 */
	public byte[] ntowfv1(UserDetails user) {
		// The password is hashed as UTF-16LE; e.g. "ab" hashes the 4 bytes 61 00 62 00.
		byte[] password = user.getPassword().getBytes(StandardCharsets.UTF_16LE);
		MD4Digest md4 = new MD4Digest();
		md4.update(password, 0, password.length);
		byte[] hash = new byte[md4.getDigestSize()];
		md4.doFinal(hash, 0);
		return hash;
	}

	/**
	 * @return HMAC-MD5, keyed with NTOWFv1, of the upper-case user name and the domain in UTF-16LE
	 */
	public byte[] ntowfv2(UserDetails user) {
		// Locale.ROOT keeps the upper-casing independent of the default locale, while the domain
		// keeps its case.
		return hmacMd5(ntowfv1(user),
				(user.getUsername().toUpperCase(Locale.ROOT) + user.getDomain()).getBytes(StandardCharsets.UTF_16LE));
	}

	/**
	 * @param ntlmVersion
	 *            1 or 2
	 * @param extendedSessionSecurity
	 *            for NTLMv1: whether the client challenge is mixed into the server's
	 * @param responseKeyNT
	 *            NTOWFv1 for NTLMv1, NTOWFv2 for NTLMv2
	 * @param timestamp
	 *            for NTLMv2: the client's timestamp
	 * @param attributeValuePairs
	 *            for NTLMv2: the AV pairs the client sent
	 * @return the NT response the client must have sent
	 */
	public byte[] computeNtResponse(int ntlmVersion, boolean extendedSessionSecurity, byte[] responseKeyNT,
			byte[] serverChallenge, byte[] clientChallenge, long timestamp, byte[] attributeValuePairs) {
		// NTLMv1 runs DESL over the server challenge, or with extended session security over the
		// first 8 bytes of MD5(server challenge + client challenge); the result is always 24
		// bytes.
		if (ntlmVersion == 1) {
			byte[] challenge = serverChallenge;
			if (extendedSessionSecurity) {
				challenge = Arrays.copyOf(md5(concat(serverChallenge, clientChallenge)), 8);
			}
			return desl(responseKeyNT, challenge);
		}
		// The blob is types 1 and 1, 6 zero bytes, the timestamp, the client challenge, 4 zero
		// bytes, the AV pairs and 4 zero bytes. It must match the client's bytes exactly.
		byte[] temp = concat(new byte[] { 1, 1, 0, 0, 0, 0, 0, 0 },
				ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(timestamp).array(),
				clientChallenge, new byte[4], attributeValuePairs, new byte[4]);
		// The result is NTProofStr (16 bytes of HMAC-MD5) followed by the blob, so a matching
		// result is as long as the client's NT response.
		return concat(hmacMd5(responseKeyNT, concat(serverChallenge, temp)), temp);
	}

	/**
	 * DES of the data under each 7-byte third of the key padded to 21 bytes.
	 */
	private static byte[] desl(byte[] key, byte[] data) {
		// The 16-byte NTOWFv1 is padded with 5 zero bytes to 21, giving three 7-byte DES keys.
		byte[] keyBytes = Arrays.copyOf(key, 21);
		try {
			byte[] result = new byte[24];
			Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
			for (int i = 0; i < 3; i++) {
				des.init(Cipher.ENCRYPT_MODE, desKey(keyBytes, i * 7));
				// The data must be exactly 8 bytes for unpadded ECB; each key yields 8 of the 24
				// result bytes.
				System.arraycopy(des.doFinal(data), 0, result, i * 8, 8);
			}
			return result;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("DES is not available", e);
		}
	}

	/**
	 * Spreads 7 key bytes over the 8 bytes of a DES key, with odd parity in each low bit.
	 */
	private static SecretKeySpec desKey(byte[] bytes, int offset) {
		byte[] key = new byte[8];
		for (int i = 0; i < 8; i++) {
			// Key byte i takes 7 bits spanning input bytes i−1 and i; e.g. byte 1 is the low bit
			// of byte 0 followed by the high 6 bits of byte 1.
			int high = i == 0 ? 0 : (bytes[offset + i - 1] & 0xff) << (8 - i);
			int low = i == 7 ? 0 : (bytes[offset + i] & 0xff) >>> i;
			int value = (high | low) & 0xfe;
			// The low bit is set only when the other 7 bits hold an even count of ones, giving
			// each byte odd parity.
			key[i] = (byte) (Integer.bitCount(value) % 2 == 0 ? value | 1 : value);
		}
		return new SecretKeySpec(key, "DES");
	}

	private static byte[] hmacMd5(byte[] key, byte[] data) {
		try {
			Mac mac = Mac.getInstance("HmacMD5");
			mac.init(new SecretKeySpec(key, "HmacMD5"));
			return mac.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("HmacMD5 is not available", e);
		}
	}

	private static byte[] md5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("MD5 is not available", e);
		}
	}

	private static byte[] concat(byte[]... arrays) {
		int length = 0;
		for (byte[] array : arrays) {
			length += array.length;
		}
		ByteBuffer buffer = ByteBuffer.allocate(length);
		for (byte[] array : arrays) {
			buffer.put(array);
		}
		return buffer.array();
	}
}
