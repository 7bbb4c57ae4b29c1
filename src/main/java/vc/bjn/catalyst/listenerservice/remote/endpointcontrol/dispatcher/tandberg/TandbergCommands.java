package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import com.google.common.collect.ImmutableMap;

import java.text.MessageFormat;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.springframework.util.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import vc.bjn.catalyst.common.enums.SignalingProtocol;

/**
 * TandbergCommands contains static methods that generate various command Documents to use in requests to control
 * Tandberg endpoints via HTTP/HTTPS.
 *
 */
public final class TandbergCommands {

    /**
     * TC and F variants are both kept because the dispatcher sends both forms to every endpoint;
     * the F mute strings are configuration settings, not commands.
     */
    private static final String COMMAND_DISCONNECT_TC = "Command Call DisconnectAll";
    private static final String COMMAND_DISCONNECT_F = "Command ConferenceDisconnect";
    private static final String COMMAND_DIAL_FORMAT = "Command Dial Number:{0}";
    private static final String COMMAND_DIAL_FORMAT_PROTOCOL = "Command Dial Number:{0} Protocol:{1}";
    private static final String COMMAND_MUTE_MIC_TC = "Command Audio Microphones Mute";
    private static final String COMMAND_UNMUTE_MIC_TC = "Command Audio Microphones Unmute";
	private static final String COMMAND_MUTE_MIC_F = "Configuration Audio Microphones Mode: Off";
	private static final String COMMAND_UNMUTE_MIC_F = "Configuration Audio Microphones Mode: On";

    private static final String COMMAND_ATTR = "command";

    public static final String XMLNS_CUIL1 = "http://www.tandberg.no/XML/CUIL/1.0";
    public static final String XMLNS_CUIL2 = "http://www.tandberg.com/XML/CUIL/2.0";

    /**
     * Despite the name, this matches when the microphone mode is On; the caller treats an empty
     * result as muted.
     */
    public static final String IS_MIC_MUTED_XPATH_CUIL1 = "/t:Configuration/t:Audio/t:Microphones[t:Mode/text() = 'On']";
    public static final String IS_MIC_MUTED_XPATH_CUIL2 = "/t:Status/t:Audio/t:Microphones[t:Mute/text() = 'Off']";

    /**
     * CUIL1 counts only calls whose status is not Disconnected, while CUIL2 counts any Call
     * element as active.
     */
    public static final String IS_CALL_ACTIVE_XPATH_CUIL1 = "/t:Status/t:Call[@status != 'Disconnected']";
    public static final String IS_CALL_ACTIVE_XPATH_CUIL2 = "/t:Status/t:Call";

    private static final Pattern ELEMENT_PATTERN = Pattern.compile("\\s+");
    private static final Pattern ATTRIBUTE_PATTERN = Pattern.compile(":");

    /**
     * Shared by every static method; newDocument is called on it under its own lock.
     */
    private static final DocumentBuilder BUILDER;

    static {
        try {
            BUILDER = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch(ParserConfigurationException e) {
            //should never happen
            throw new RuntimeException(e);
        }
    }

    /**
     * Only SIP and H323 have names here; any other protocol maps to null, which MessageFormat
     * writes as the text "null".
     */
    private static final Map<SignalingProtocol, String> SIGNALING_PROTOCOLS = ImmutableMap.of(
        SignalingProtocol.SIP, "SIP",
        SignalingProtocol.H323, "H323"
    );

    /**
     * these commands should not be used outside this component and Spring should't instantiate instances
     */
    private TandbergCommands() { }

    /**
     * Creates a TC endpoint disconnectAll command.
     *
     * @return the command
     */
    public static Document disconnectAllTCEndpoints() {
        return buildDocument(COMMAND_DISCONNECT_TC);
    }

    /**
     * Creates a F endpoint disconnectAll command.
     *
     * @return the command
     */
    public static Document disconnectAllFEndpoints() {
        return buildDocument(COMMAND_DISCONNECT_F);
    }

    /**
     * Creates dial command.
     *
     * @param dialString dial string
     * @param signalingProtocol what protocol to use
     *
     * @return the command
     */
    public static Document dial(String dialString, SignalingProtocol signalingProtocol) {
        // With no protocol, the shorter format is used and the unused second argument is ignored
        // by MessageFormat.
        final String format = signalingProtocol == null ? COMMAND_DIAL_FORMAT : COMMAND_DIAL_FORMAT_PROTOCOL;
        final String signalingProtocolString = signalingProtocol == null ? "" : SIGNALING_PROTOCOLS.get(signalingProtocol);
        // Example: dial("1234", SIP) gives "Command Dial Number:1234 Protocol:SIP".
        final String commandString = MessageFormat.format(format, dialString, signalingProtocolString);

        return buildDocument(commandString);
    }

    /**
     * Creates TC endpoint setMicMuted command.
     *
     * @param shouldMute whether to mute or unmute the microphone
     *
     * @return the command
     */
    public static Document setMicrophoneMutedTCEndpoints(boolean shouldMute) {
        String commandString = shouldMute ? COMMAND_MUTE_MIC_TC : COMMAND_UNMUTE_MIC_TC;

        return buildDocument(commandString);
    }

    /**
     * Creates F endpoint setMicMuted command.
     *
     * @param shouldMute whether to mute or unmute the microphone
     *
     * @return the command
     */
    public static Document setMicrophoneMutedFEndpoints(boolean shouldMute) {
        String commandString = shouldMute ? COMMAND_MUTE_MIC_F : COMMAND_UNMUTE_MIC_F;

        return buildDocument(commandString);
    }

    /**
     * Builds a command Document from a basic string representation by breaking on whitespace, identifying
     * tag/attribute key-value pairs by searching for a colon, adding nodes to the output document for each field in
     * the string. Assumes that the string is a valid XML document after transformation.
     *
     * @param commandString The command to transform.
     * @return The transformed command Document
     */
    private static Document buildDocument(String commandString) {
        // Tokens become a chain of nested elements; a "key:value" token becomes a child element
        // holding the text after its first colon and does not change the nesting point.
        final Document document;
        synchronized (BUILDER) {
            document = BUILDER.newDocument();
        }

        final String[] tokens = ELEMENT_PATTERN.split(commandString);
        Node appendTarget = document;
        boolean isConfiguration = false;
        for (String token : tokens) {
            // Splitting on ':' drops trailing empty strings, so "Mode:" gives one part and falls
            // through to the configuration check below.
            String[]attributeKeyValuePair = ATTRIBUTE_PATTERN.split(token);
            // Once a configuration token is seen, every later token, colons included, is appended
            // to a single text node joined by spaces.
            if(isConfiguration) {
                //we're in configuration mode so anything that isn't an attribute key value pair will be added to the
                //top-level node in the form of space delimited non attribute strings
                final String oldText = appendTarget.getNodeValue();
                appendTarget.setNodeValue(oldText + (oldText.isEmpty() ? "" : " ") + token);
            } else {
                //if there is a key value pair, add a structure element with textcontent value
                if (attributeKeyValuePair.length > 1) {
                    Element el = document.createElement(attributeKeyValuePair[0]);
                    el.setTextContent(token.substring(attributeKeyValuePair[0].length() + 1));
                    appendTarget.appendChild(el);
                    continue;
                }
                //if the token _only_ ends with a colon then it's a configuration token
                if (token.endsWith(":")) {
                    // Example: "Configuration Audio Microphones Mode: Off" gives Configuration >
                    // Audio > Microphones > Mode with text "Off".
                    isConfiguration = true;
                    token = StringUtils.trimTrailingCharacter(token, ':');
                }
                //add the top level node
                Element el = document.createElement(token);
                appendTarget.appendChild(el);
                if (isConfiguration) {
                    //if it's a configuration token then set up an anonymous text node to write
                    //subsequent tokens as space delimited a values
                    appendTarget = document.createTextNode("");
                    el.appendChild(appendTarget);
                } else {
                    appendTarget = el;
                }
            }
        }
        //mark all commands with the command attribute
        if(!isConfiguration && appendTarget instanceof Element) {
            ((Element) appendTarget).setAttribute(COMMAND_ATTR, "True");
        }

        return document;
    }
}
