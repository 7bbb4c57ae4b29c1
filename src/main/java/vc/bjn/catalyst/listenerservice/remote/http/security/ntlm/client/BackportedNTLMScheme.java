/*
 * Adapts the httpclient 4 NTLM scheme to the commons-httpclient 3 `AuthScheme` interface.
 * Challenges and credentials are converted into httpclient 4 types, passed to the wrapped scheme,
 * and its exceptions are rewrapped as the version 3 ones. The wrapped scheme keeps the handshake
 * state between calls, so all steps of one sign-in must go to the same instance.
 */
package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.client;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.AuthenticationException;
import org.apache.commons.httpclient.auth.InvalidCredentialsException;
import org.apache.commons.httpclient.auth.MalformedChallengeException;
import org.apache.http.auth.AUTH;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;

/**
 * NTLM for commons-httpclient 3 (which Axis2 uses), with the messages made by httpclient 4.5's
 * {@link NTLMScheme}, which answers with NTLMv2 where the server offers it.
 */
public class BackportedNTLMScheme implements AuthScheme {

	/**
	 * This holds the handshake state: it records the server's challenge in `processChallenge` so
	 * that the next `authenticate` can answer it.
	 */
	private final NTLMScheme scheme = new NTLMScheme();

	@Override
	public void processChallenge(String challenge) throws MalformedChallengeException {
		try {
			// The raw header value, first "NTLM" and then "NTLM" with the server's Base64 message,
			// is wrapped as a WWW-Authenticate header.
			scheme.processChallenge(new BasicHeader(AUTH.WWW_AUTH, challenge));
		} catch (org.apache.http.auth.MalformedChallengeException e) {
			throw new MalformedChallengeException(e.getMessage(), e);
		}
	}

	@Override
	public String getSchemeName() {
		return "ntlm";
	}

	@Override
	public String getParameter(String name) {
		// NTLM challenges carry no named parameters, so every lookup gives null.
		return null;
	}

	@Override
	public String getRealm() {
		return null;
	}

	@Override
	public String getID() {
		return "ntlm";
	}

	@Override
	public boolean isConnectionBased() {
		// The handshake authenticates the connection rather than each request, so the client must
		// keep the connection open across the steps.
		return true;
	}

	@Override
	public boolean isComplete() {
		return scheme.isComplete();
	}

	@Override
	@Deprecated
	public String authenticate(Credentials credentials, String method, String uri) throws AuthenticationException {
		if (!(credentials instanceof NTCredentials)) {
			throw new InvalidCredentialsException("NTLM needs NT credentials, not " + credentials.getClass().getName());
		}
		NTCredentials ntCredentials = (NTCredentials) credentials;
		try {
			// User name, password, host and domain are copied into httpclient 4 credentials. The
			// request is built only from the method and URI for the scheme's signature.
			return scheme.authenticate(new org.apache.http.auth.NTCredentials(ntCredentials.getUserName(), ntCredentials.getPassword(),
					ntCredentials.getHost(), ntCredentials.getDomain()), new BasicHttpRequest(method, uri)).getValue();
		} catch (org.apache.http.auth.AuthenticationException e) {
			throw new AuthenticationException(e.getMessage(), e);
		}
	}

	@Override
	public String authenticate(Credentials credentials, HttpMethod method) throws AuthenticationException {
		// Only the path is passed, without the query string.
		return authenticate(credentials, method.getName(), method.getPath());
	}
}
