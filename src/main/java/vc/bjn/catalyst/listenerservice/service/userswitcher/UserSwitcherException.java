package vc.bjn.catalyst.listenerservice.service.userswitcher;

/**
 * The process could not switch to another user.
 */
public class UserSwitcherException extends Exception {

	private static final long serialVersionUID = 1L;

	public UserSwitcherException(String message) {
		super(message);
	}

	/**
	 * Wraps a lower failure, such as the C library failing to load.
	 */
	public UserSwitcherException(String message, Throwable cause) {
		super(message, cause);
	}
}
