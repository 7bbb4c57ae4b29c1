package vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Single public entry point for NTLM server-side authentication.
 */
@Component
@Profile("default")
public class NtlmManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(NtlmManager.class);

    /**
     * Supplies user account details during an authentication handshake.
     */
    @Autowired
    private UserDetailsService userDetailsService;

    @Autowired
    private NtlmCrypto ntlmCrypto;

    /**
     * Source of secure random numbers during NTLM authentication.
     */
    private final Random random = new SecureRandom();

    /**
     * Domain name of the authenticating domain according to the NetBIOS computer name conventions.
     */
    private final String netbiosDomainName;

    /**
     * Host name of this machine according to the NetBIOS computer name conventions.
     */
    private final String netbiosMachineName;

    /**
     * Host name of this machine according to the DNS hostname conventions.
     */
    private final String dnsMachineName;

    /**
     * Domain name of the authenticating domain according to the DNS hostname conventions.
     */
    private final String dnsDomainName;

    /**
     * The domain name of the forest the server belongs to.
     */
    private final String dnsForestName;

    /**
     * Spring builds the bean through this no-argument constructor, so these fixed names are the
     * ones clients see in every challenge unless a subclass passes its own through the protected
     * constructor.
     */
    public NtlmManager() {
        this("EXAMPLERELAY", "LISTENERSERVICE", "listenerservice.relay.example", "endpoints.relay.example", "endpoints.relay.example");
    }


    /**
     * Constructor. Uses the given DNS and NetBIOS domain and machine names for this server.
     */
    protected NtlmManager(String netbiosDomainName,
                          String netbiosMachineName,
                          String dnsMachineName,
                          String dnsDomainName,
                          String dnsForestName) {
        this.netbiosDomainName = netbiosDomainName;
        this.netbiosMachineName = netbiosMachineName;
        this.dnsMachineName = dnsMachineName;
        this.dnsDomainName = dnsDomainName;
        this.dnsForestName = dnsForestName;
    }

    /**
     * Responds to a Type 1 NTLM negotiation message.
     *
     * @param negotiationMessage
     *     The negotiation message received from the client.
     *
     * @return The challenge response message.
     */
    public ChallengeMessage getChallenge(final NegotiationMessage negotiationMessage) {
        ChallengeMessage challengeMessage = new ChallengeMessage(negotiationMessage);

        // A fresh 8-byte challenge is drawn for every handshake. getUser later reads this same
        // value back through authenticationMessage.getChallenge() to recompute the expected
        // response.
        final byte[] serverChallenge = new byte[8];
        random.nextBytes(serverChallenge);

        challengeMessage.setServerChallenge(serverChallenge);
        challengeMessage.setTargetName(netbiosDomainName);

        // This set belongs to challengeMessage and is changed in place. It starts from the
        // client's flags, and then the flags describing the domain target name and target info
        // list filled in below are added.
        final Set<NegotiationMessage.NegotiateFlag> flags = challengeMessage.getNegotiateFlags();
        flags.addAll(negotiationMessage.getNegotiateFlags());
        flags.add(NegotiationMessage.NegotiateFlag.NTLMSSP_NEGOTIATE_VERSION);
        flags.add(NegotiationMessage.NegotiateFlag.NTLMSSP_NEGOTIATE_TARGET_INFO);
        flags.add(NegotiationMessage.NegotiateFlag.NTLMSSP_TARGET_TYPE_DOMAIN);

        // Unicode takes precedence over the OEM character set
        if (flags.contains(NegotiationMessage.NegotiateFlag.NTLMSSP_NEGOTIATE_UNICODE)) {
            // Unicode and OEM are never both left set. getNegotiatedCharacterSet chooses UTF-16LE
            // whenever the Unicode flag is present, so both sides agree on how the strings are
            // encoded.
            flags.remove(NegotiationMessage.NegotiateFlag.NTLMSSP_NEGOTIATE_OEM);
        }

        // Each name becomes one attribute/value pair in the target info list. The order here is
        // the order in which they are appended to the list.
        final List<AttributeValuePair> targetInfo = challengeMessage.getTargetInfo();
        targetInfo.add(new AttributeValuePair(AttributeValuePair.Id.MSV_AV_NB_DOMAIN_NAME, netbiosDomainName));
        targetInfo.add(new AttributeValuePair(AttributeValuePair.Id.MSV_AV_NB_COMPUTER_NAME, netbiosMachineName));
        targetInfo.add(new AttributeValuePair(AttributeValuePair.Id.MSV_AV_DNS_DOMAIN_NAME, dnsDomainName));
        targetInfo.add(new AttributeValuePair(AttributeValuePair.Id.MSV_AV_DNS_COMPUTER_NAME, dnsMachineName));
        targetInfo.add(new AttributeValuePair(AttributeValuePair.Id.MSV_AV_DNS_TREE_NAME, dnsForestName));
        final long timestamp = LdapTimestampUtils.convert(null);
        targetInfo.add(new AttributeValuePair(AttributeValuePair.Id.MSV_AV_TIMESTAMP, timestamp));

        return challengeMessage;
    }


    /**
     * Responds to a Type 3 NTLM negotiation message.
     *
     * @param authenticationMessage
     *     The authentication message received from the client.
     *
     * @return The valid user information about the authenticating user.
     *
     * @throws NtlmLogonException if the user cannot be verified.
     */
    public UserDetails getUser(final AuthenticationMessage authenticationMessage) throws NtlmLogonException {
        // Look up the user's stored credentials
        final UserDetails userDetails = userDetailsService.loadUser(authenticationMessage.getUsername(), authenticationMessage.getDomainName());
        // An unknown user falls through to the same log line and exception as a wrong response, so
        // callers cannot tell the two cases apart.
        if (userDetails != null) {
            // Both keys are derived from userDetails before clearPassword() below. Moving that
            // call earlier would leave these functions without the plaintext password.
            final byte[] expectedResponseKeyNT;
            // Only version 1 selects NTLMv1. Every other value reported by the message is handled
            // as NTLMv2.
            if (authenticationMessage.getNtlmVersion() == 1) {
                expectedResponseKeyNT = ntlmCrypto.ntowfv1(userDetails);
            } else {
                expectedResponseKeyNT = ntlmCrypto.ntowfv2(userDetails);
            }

            // The response keys have now been derived so the plaintext password should not be needed anymore.
            userDetails.clearPassword();

            final byte[] expectedNtChallengeResponse;
            // NTLMv1 carries no timestamp or attribute list, so 0 and null are passed. The
            // extended-session-security flag decides how the client challenge is mixed in.
            if (authenticationMessage.getNtlmVersion() == 1) {
                // For NTLMv1, the challenge is simply the challenge sent from the server
                expectedNtChallengeResponse = ntlmCrypto.computeNtResponse(1, authenticationMessage.getNegotiateFlags()
                        .contains(NegotiationMessage.NegotiateFlag.NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY),
                                                                           expectedResponseKeyNT,
                                                                           authenticationMessage.getChallenge().getServerChallenge(),
                                                                           authenticationMessage.getNtv1ClientChallenge(), 0, null);
            } else {
                // For NTLMv2, the challenge is a nested challenge+timestamp+attribute list saved in the client response
                expectedNtChallengeResponse = ntlmCrypto.computeNtResponse(2, // NTLMv1 versus NTLMv2 handshake
                                                                           true,
                                                                           // Only applicable to NTLMv1 handshake
                                                                           expectedResponseKeyNT,
                                                                           authenticationMessage.getChallenge().getServerChallenge(),
                                                                           authenticationMessage.getNtV2ClientChallenge().getChallengeFromClient(),
                                                                           authenticationMessage.getNtV2ClientChallenge().getTimestampLdap(),
                                                                           authenticationMessage.getNtV2ClientChallenge().getAttributeValuePairsBytes());
            }

            // Arrays.equals requires the same length as well as the same bytes, so a truncated or
            // padded client response is rejected.
            if (Arrays.equals(expectedNtChallengeResponse, authenticationMessage.getNtResponse())) {
                return userDetails;
            }
        }
        // Reached for an unknown user or a mismatched response. Only the username and domain are
        // logged, never key material.
        LOGGER.debug("NTLM authentication failed for user {} with domain {}", authenticationMessage.getUsername(),
                     authenticationMessage.getDomainName());
        throw new NtlmLogonException("incorrect username or password");
    }
}
