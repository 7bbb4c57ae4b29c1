package vc.bjn.catalyst.listenerservice.listener.delivery;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ConnectionForcedType;
import vc.bjn.catalyst.data.entity.ConnectionShutdownReason;

/**
 * Reads why the broker closed a connection. When Relay closes it, the broker's text carries
 * Relay's explanation in quotes, e.g.
 * <code>{server_initiated_close,320,"shutdown:Listener Service removed"}</code>: the word before
 * the first colon names the {@link ConnectionForcedType}, the rest is the message.
 */
@Component
public class ConnectionShutdownReasonParser {

    /**
     * Takes the first quoted run that holds a colon. Group 1 is the text before the first colon,
     * group 2 the rest up to the closing quote. In the example these are "shutdown" and "Listener
     * Service removed".
     */
    private static final Pattern EXPLANATION = Pattern.compile("\"([^\":]*):([^\"]*)\"");

    /**
     * @return the reason; NONE when the text carries no explanation of Relay's
     */
    public ConnectionShutdownReason parseDisconnectString(String text) {
        // Pattern.matcher throws on null, so text must not be null.
        Matcher matcher = EXPLANATION.matcher(text);
        if (matcher.find()) {
            for (ConnectionForcedType type : ConnectionForcedType.values()) {
                // The match ignores case and surrounding spaces. NONE is skipped, so an
                // explanation can never name it.
                if (type != ConnectionForcedType.NONE && type.name().equalsIgnoreCase(matcher.group(1).trim())) {
                    return new ConnectionShutdownReason(type, matcher.group(2).trim());
                }
            }
        }
        // A quoted word that names no type lands here too, keeping the whole text as the message.
        return new ConnectionShutdownReason(ConnectionForcedType.NONE, text);
    }
}
