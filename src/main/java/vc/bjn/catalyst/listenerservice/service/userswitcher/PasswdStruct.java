package vc.bjn.catalyst.listenerservice.service.userswitcher;

/**
 * A user's entry of the password database.
 */
public interface PasswdStruct {

	/**
	 * Read with LibC.readPasswd from a pointer that getpwnam or getpwuid returned.
	 */
	int getUid();

	int getGid();

	String getName();
}
