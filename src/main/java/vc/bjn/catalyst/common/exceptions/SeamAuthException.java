/*
 * Checked Seam authentication errors. NotAuthenticated and NotAuthorized carry fixed messages,
 * ApiException wraps a communication cause under a fixed message, and the protected base
 * constructors mean only subclasses are ever created.
 */
package vc.bjn.catalyst.common.exceptions;

public class SeamAuthException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public static class NotAuthenticated extends SeamAuthException {
		private static final long serialVersionUID = 1L;

		public NotAuthenticated() {
			super("Not authenticated: incorrect Seam username, password, or access token");
		}
	}
	
	public static class NotAuthorized extends SeamAuthException {
		private static final long serialVersionUID = 1L;
		
		public NotAuthorized() {
			super("Not authorized: user must be an Enterprise Admin in Seam");
		}
	}
	
	public static class ApiException extends SeamAuthException {
		private static final long serialVersionUID = 1L;
		
		public ApiException(Throwable cause) {
			// The cause keeps the underlying failure, while getMessage returns only the fixed
			// text.
			super("Unable to communicate with the Seam API", cause);
		}
	}
	
	protected SeamAuthException(String message, Throwable cause) {
		super(message, cause);
	}

	protected SeamAuthException(String message) {
		super(message);
	}

	protected SeamAuthException(Throwable cause) {
		super(cause);
	}

}
