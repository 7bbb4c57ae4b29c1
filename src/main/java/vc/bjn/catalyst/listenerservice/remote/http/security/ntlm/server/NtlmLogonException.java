/*
 * A checked exception that carries only a message, with no cause, for a refused NTLM sign-in.
 */
package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server;

/**
 * An NTLM sign-in was refused.
 */
public class NtlmLogonException extends Exception {

	private static final long serialVersionUID = 1L;

	public NtlmLogonException(String message) {
		super(message);
	}
}
