package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.service.encryption.PasswordDecryptionService;

/**
 * Gives every user a password derived from the user name with HMAC-SHA256, keyed with this
 * listener's own decrypted <code>amqp.password</code>. The password pushed to a Polycom endpoint
 * is therefore the one its NTLM sign-in is checked against, and no password is stored.
 */
@Component
@Profile("default")
public class DerivedPasswordUserDetailsService implements UserDetailsService {

	/**
	 * Bytes of the hash in the password: 18 bytes are 24 Base64 characters.
	 */
	private static final int PASSWORD_BYTES = 18;

	@Value("${amqp.username:}")
	private String amqpUsername;

	@Value("${amqp.password:}")
	private String amqpPassword;

	@Autowired
	private PasswordDecryptionService passwordDecryptionService;

	@Override
	public UserDetails loadUser(String username, String domain) {
		// The key is the decrypted listener password as UTF-8, so a given user name yields the
		// same password for as long as that key stays the same.
		byte[] key = passwordDecryptionService.decryptPassword(amqpPassword, amqpUsername).getBytes(StandardCharsets.UTF_8);
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			// Only the user name is hashed, so the same name gets the same password in any domain.
			byte[] hash = mac.doFinal(username.getBytes(StandardCharsets.UTF_8));
			// This takes the first 18 of the 32 hash bytes, in URL-safe Base64 without padding: 24
			// characters from A–Z, a–z, 0–9, - and _.
			String password = Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOf(hash, PASSWORD_BYTES));
			return new UserDetails(username, domain, password);
		} catch (GeneralSecurityException e) {
			// HmacSHA256 is a required algorithm of the Java platform.
			throw new IllegalStateException("HmacSHA256 is not available", e);
		}
	}
}
