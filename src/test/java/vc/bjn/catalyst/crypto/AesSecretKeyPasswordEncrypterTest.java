/*
 * Exercises AesSecretKeyPasswordEncrypter round trips. Text encrypted with one key byte array
 * decrypts only with the same bytes. decryptIfNecessary passes unrecognized strings through
 * unchanged, while decrypt throws on them.
 */
package vc.bjn.catalyst.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class AesSecretKeyPasswordEncrypterTest {

	private final AesSecretKeyPasswordEncrypter encrypter = new AesSecretKeyPasswordEncrypter();

	@Test
	public void decryptsOnlyWithTheSameUsername() throws EncryptionException {
		// The non-ASCII character makes the round trip also check that the text's encoding
		// survives.
		String encrypted = encrypter.encrypt("s3cret pässword", "acme".getBytes(StandardCharsets.UTF_8));

		assertNotEquals("s3cret pässword", encrypted);
		assertTrue(encrypter.isEncryptedPassword(encrypted));
		assertEquals("s3cret pässword", encrypter.decrypt(encrypted, "acme".getBytes(StandardCharsets.UTF_8)));
		assertEquals("s3cret pässword", encrypter.decryptIfNecessary(encrypted, "acme".getBytes(StandardCharsets.UTF_8)));
		try {
			// A key differing in one byte must make decrypt throw EncryptionException rather than
			// return wrong text.
			encrypter.decrypt(encrypted, "acmf".getBytes(StandardCharsets.UTF_8));
			fail("decrypted with another username");
		} catch (EncryptionException expected) {
		}
	}

	@Test
	public void plainTextIsNotEncryptedAndPassesThrough() throws EncryptionException {
		assertFalse(encrypter.isEncryptedPassword("plain password"));
		// A string that starts with {AES} but whose rest is not Base64 is still not recognized, so
		// the check looks past the prefix.
		assertFalse(encrypter.isEncryptedPassword("{AES}not base64!"));
		assertEquals("plain password", encrypter.decryptIfNecessary("plain password", "acme".getBytes(StandardCharsets.UTF_8)));
		try {
			encrypter.decrypt("plain password", "acme".getBytes(StandardCharsets.UTF_8));
			fail("decrypted plain text");
		} catch (EncryptionException expected) {
		}
	}
}
