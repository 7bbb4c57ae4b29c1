package vc.bjn.catalyst.data.entity;

/**
 * An entity with an id of its own.
 */
public interface Identifiable {
	/**
	 * Asset, Enterprise and Meeting each return their own id field.
	 */
	String getId();
}
