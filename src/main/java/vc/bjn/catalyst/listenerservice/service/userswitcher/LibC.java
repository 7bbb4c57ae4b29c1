package vc.bjn.catalyst.listenerservice.service.userswitcher;

import com.sun.jna.Pointer;

/**
 * The C library calls that switch the process to another user.
 */
public interface LibC {

	/**
	 * The set calls return 0 on success. The get calls return null where no entry matches.
	 */
	int setreuid(int ruid, int euid);

	int setregid(int rgid, int egid);

	Pointer getpwnam(String name);

	Pointer getpwuid(int uid);

	Pointer getgrgid(int gid);

	Pointer getgrnam(String name);

	PasswdStruct readPasswd(Pointer pointer);

	GroupStruct readGroup(Pointer pointer);
}
