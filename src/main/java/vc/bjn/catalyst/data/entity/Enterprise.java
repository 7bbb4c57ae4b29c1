package vc.bjn.catalyst.data.entity;

/**
 * A Relay customer; its name is the username its listener services sign in with.
 */
public class Enterprise implements Identifiable {

	private String id;
	private String name;
	/**
	 * The public key of the enterprise's enhanced encryption, if provisioned.
	 */
	private byte[] publicKey;

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the stored array itself; changing it changes this enterprise's key.
	 */
	public byte[] getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(byte[] publicKey) {
		this.publicKey = publicKey;
	}
}
