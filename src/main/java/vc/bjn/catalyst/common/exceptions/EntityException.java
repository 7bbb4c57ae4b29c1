/*
 * Checked exceptions for entity operations. NotFound and Unmodifiable record the entity class and
 * id and build their message from them, while Invalid carries a message only.
 */
package vc.bjn.catalyst.common.exceptions;

import vc.bjn.catalyst.data.entity.Identifiable;

public class EntityException extends Exception {

	private static final long serialVersionUID = 1L;

	public static class NotFound extends EntityException {
		private static final long serialVersionUID = 1L;
		
		public Class<? extends Identifiable> entityClass;
		public String id;

		public NotFound(Class<? extends Identifiable> entityClass, String id) {
			// Calls getSimpleName on entityClass while building the message, so a null class
			// throws NullPointerException, while a null id prints as null.
			super("No " + entityClass.getSimpleName() + " found with id = " + id);
			this.entityClass = entityClass;
			this.id = id;
		}
	}

	public static class Unmodifiable extends EntityException {
		private static final long serialVersionUID = 1L;
		
		public Class<? extends Identifiable> entityClass;
		public String id;

		public Unmodifiable(Class<? extends Identifiable> entityClass, String id) {
			super("Cannot modify " + entityClass.getSimpleName() + " " + id);
			this.entityClass = entityClass;
			this.id = id;
		}
	}

	public static class Invalid extends EntityException {
		private static final long serialVersionUID = 1L;
		
		public Invalid(String message) {
			super(message);
		}
	}
	
	/**
	 * Public and set by no constructor here, so it stays null unless the thrower assigns it.
	 */
	public Identifiable entity;

	protected EntityException(String message) {
		super(message);
	}

	protected EntityException(Throwable cause) {
		super(cause);
	}

	public EntityException(String message, Throwable cause) {
		super(message, cause);
	}
}
