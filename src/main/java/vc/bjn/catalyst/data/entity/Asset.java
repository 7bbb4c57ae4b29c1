/*
 * Holds the id and name shared by the entities that extend it, with the id also answering
 * Identifiable.
 */
package vc.bjn.catalyst.data.entity;

/**
 * Something an enterprise owns in Relay.
 */
public class Asset implements Identifiable {

	private String id;
	private String name;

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
}
