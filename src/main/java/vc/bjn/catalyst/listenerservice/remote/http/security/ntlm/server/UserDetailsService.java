package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server;

/**
 * Core interface which loads user-specific data.
 */
public interface UserDetailsService {

    /**
     * Lookup a complete <code>User</code> object by username and domain.
     *
     * @param username
     *     The username presented to the system.
     * @param domain
     *     The domain presented to the system.
     *
     * @return A fully populated user record, or <code>null</code> if no matching user is found
     */
    UserDetails loadUser(String username, String domain);
}
