package vc.bjn.catalyst.crypto;

/**
 * Text could not be encrypted or decrypted, for example because it was encrypted with other key
 * material.
 */
public class EncryptionException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Used when there is no underlying cause, such as text not in the {AES} format.
	 */
	public EncryptionException(String message) {
		super(message);
	}

	public EncryptionException(String message, Throwable cause) {
		super(message, cause);
	}
}
