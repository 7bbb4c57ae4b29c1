package vc.bjn.catalyst.crypto;

/**
 * Encrypts text so that the same key material decrypts it again.
 */
public interface TwoWayEncrypter {

	String encrypt(String plainText, byte[] keyMaterial) throws EncryptionException;

	/**
	 * Expected to take the same key material that encrypt was given.
	 */
	String decrypt(String encryptedText, byte[] keyMaterial) throws EncryptionException;

	/**
	 * @return true when the text has the form that {@link #encrypt(String, byte[])} produces
	 */
	boolean isEncryptedPassword(String text);
}
