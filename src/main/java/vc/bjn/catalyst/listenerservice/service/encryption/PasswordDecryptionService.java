package vc.bjn.catalyst.listenerservice.service.encryption;

import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Service;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;

/**
 * Decrypts the passwords of config.properties, each encrypted with its username; a password
 * that is not encrypted, empty among them, is handed back as it is.
 */
@Service
public class PasswordDecryptionService {

	/**
	 * @throws IllegalArgumentException
	 *             if the password was not encrypted with this username
	 */
	public String decryptPassword(String encryptedPassword, String username) {
		try {
			// The username's UTF-8 bytes are the key input, so the username must be non-null and
			// spelled exactly as it was at encryption. For example, "ü" is two bytes in UTF-8.
			return new AesSecretKeyPasswordEncrypter().decryptIfNecessary(encryptedPassword, username.getBytes(StandardCharsets.UTF_8));
		} catch (EncryptionException e) {
			// This message points the user at the --encrypt-password option.
			throw new IllegalArgumentException("The password for " + username
					+ " is not correctly encrypted; encrypt it with --encrypt-password", e);
		}
	}
}
