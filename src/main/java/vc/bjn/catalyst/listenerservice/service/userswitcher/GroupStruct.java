package vc.bjn.catalyst.listenerservice.service.userswitcher;

/**
 * A group's entry of the group database.
 */
public interface GroupStruct {

	/**
	 * Read with LibC.readGroup from a pointer that getgrgid or getgrnam returned.
	 */
	int getGid();

	String getName();
}
