package vc.bjn.catalyst.listenerservice.service.userswitcher;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Switches the whole process to another Unix user through the C library.
 */
@Service
@Profile("default")
public class UserSwitcherService {

	private static final Logger LOGGER = LoggerFactory.getLogger(UserSwitcherService.class);

	private LibC libC;

	/**
	 * @throws UnsupportedOperationException
	 *             where the C library cannot be loaded
	 */
	private synchronized LibC getLibC() {
		// A failed load leaves libC null, so the next call tries again.
		if (libC == null) {
			try {
				libC = new JnaLibC();
			} catch (UserSwitcherException e) {
				throw new UnsupportedOperationException("User switching needs the C library", e);
			}
		}
		return libC;
	}

	/**
	 * @return the user of that name
	 * @throws UserSwitcherException
	 *             if there is no such user
	 */
	public User getUser(String name) throws UserSwitcherException {
		LibC lib = getLibC();
		Pointer passwd = lib.getpwnam(name);
		// getpwnam returns null for a name with no entry.
		if (passwd == null) {
			throw new UserSwitcherException("No user named " + name);
		}
		// Read at once, because the C library may overwrite the entry on its next lookup.
		return new User(lib, lib.readPasswd(passwd));
	}

	/**
	 * A user of this machine.
	 */
	public static class User {

		private final LibC libC;
		private final PasswdStruct passwd;

		User(LibC libC, PasswdStruct passwd) {
			this.libC = libC;
			this.passwd = passwd;
		}

		/**
		 * Switches the process to this user and its primary group: the group first, while the
		 * process still may.
		 */
		public void switchToWithPrimaryGroup() throws UserSwitcherException {
			// The group has to go first: once the uid is no longer root, setregid is refused. Both
			// real and effective ids are set, so the process cannot switch back.
			if (libC.setregid(passwd.getGid(), passwd.getGid()) != 0) {
				// errno is read right after the failed call, before another native call can
				// overwrite it.
				throw new UserSwitcherException("setregid(" + passwd.getGid() + ") failed with errno " + Native.getLastError());
			}
			if (libC.setreuid(passwd.getUid(), passwd.getUid()) != 0) {
				throw new UserSwitcherException("setreuid(" + passwd.getUid() + ") failed with errno " + Native.getLastError());
			}
			// Reached only after both switches succeed.
			LOGGER.info("Now running as user {} (uid {}, gid {})", passwd.getName(), passwd.getUid(), passwd.getGid());
		}
	}
}
