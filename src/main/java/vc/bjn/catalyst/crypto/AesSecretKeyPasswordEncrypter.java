package vc.bjn.catalyst.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts passwords for the config file with AES in GCM mode. The key is derived from the key
 * material (the username the password belongs to), and GCM authenticates the text, so decrypting
 * with another username always fails. The encrypted text is <code>{AES}</code> followed by the
 * Base64 of the IV and the cipher text.
 */
public class AesSecretKeyPasswordEncrypter implements TwoWayEncrypter {

	private static final String PREFIX = "{AES}";
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	/**
	 * 12-byte IV and 128-bit tag: the output is the IV, then the cipher text with the 16-byte tag
	 * appended.
	 */
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	private final SecureRandom random = new SecureRandom();

	@Override
	public String encrypt(String plainText, byte[] keyMaterial) throws EncryptionException {
		byte[] iv = new byte[IV_LENGTH];
		// A fresh random IV per call, so encrypting the same password twice gives different text.
		random.nextBytes(iv);
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, deriveKey(keyMaterial), new GCMParameterSpec(TAG_BITS, iv));
			byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			// Example: a 6-byte password gives 22 bytes of cipher text, 34 with the IV, 48 Base64
			// characters, 53 with {AES}.
			byte[] ivAndCipherText = Arrays.copyOf(iv, IV_LENGTH + cipherText.length);
			System.arraycopy(cipherText, 0, ivAndCipherText, IV_LENGTH, cipherText.length);
			return PREFIX + Base64.getEncoder().encodeToString(ivAndCipherText);
		} catch (GeneralSecurityException e) {
			throw new EncryptionException("Unable to encrypt", e);
		}
	}

	@Override
	public String decrypt(String encryptedText, byte[] keyMaterial) throws EncryptionException {
		// Checked first so malformed Base64 or short text fails as EncryptionException, not
		// IllegalArgumentException.
		if (!isEncryptedPassword(encryptedText)) {
			throw new EncryptionException("Text is not in the encrypted password format");
		}
		byte[] ivAndCipherText = Base64.getDecoder().decode(encryptedText.substring(PREFIX.length()));
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, deriveKey(keyMaterial), new GCMParameterSpec(TAG_BITS, ivAndCipherText, 0, IV_LENGTH));
			byte[] plainText = cipher.doFinal(ivAndCipherText, IV_LENGTH, ivAndCipherText.length - IV_LENGTH);
			return new String(plainText, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new EncryptionException("Unable to decrypt; was the text encrypted with other key material?", e);
		}
	}

	@Override
	public boolean isEncryptedPassword(String text) {
		if (text == null || !text.startsWith(PREFIX)) {
			return false;
		}
		try {
			// The shortest valid text is IV plus tag: 12 + 128/8 = 28 bytes.
			return Base64.getDecoder().decode(text.substring(PREFIX.length())).length >= IV_LENGTH + TAG_BITS / 8;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Decrypts encrypted text and hands plain text back as it is.
	 */
	public String decryptIfNecessary(String possiblyEncryptedText, byte[] keyMaterial) throws EncryptionException {
		return isEncryptedPassword(possiblyEncryptedText) ? decrypt(possiblyEncryptedText, keyMaterial) : possiblyEncryptedText;
	}

	private SecretKeySpec deriveKey(byte[] keyMaterial) throws GeneralSecurityException {
		// SHA-256 always yields 32 bytes, so key material of any length gives an AES-256 key.
		return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(keyMaterial), "AES");
	}
}
