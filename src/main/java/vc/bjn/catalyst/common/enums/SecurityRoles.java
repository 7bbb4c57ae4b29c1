/*
 * Role names: the outer constants add the ROLE_ prefix to the bare names in SpringSecurity, so
 * ADMIN becomes ROLE_ADMIN.
 */
package vc.bjn.catalyst.common.enums;

public interface SecurityRoles {
	String ADMIN = "ROLE_" + SpringSecurity.ADMIN;
	String READWRITE = "ROLE_" + SpringSecurity.READWRITE;
	String READONLY = "ROLE_" + SpringSecurity.READONLY;

	public static interface SpringSecurity {
		String ADMIN = "ADMIN";
		String READWRITE = "READWRITE";
		String READONLY = "READONLY";
	}
}
