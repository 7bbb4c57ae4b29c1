/*
 * Shared base for setup-profile wizard steps. It holds the injected terminal GUI, screen, relay
 * HTTP client, configuration model and API root, and provides message lookup and text wrapping.
 * Subclasses implement onCreate, onPostCreate and getNextStep, while onPreCreate returns null
 * unless it is overridden.
 */
package vc.bjn.catalyst.listenerservice.wizard;

import com.googlecode.lanterna.gui2.MultiWindowTextGUI;
import com.googlecode.lanterna.screen.Screen;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.WebTarget;

import org.apache.commons.lang.WordUtils;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;

import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;
import vc.bjn.catalyst.listenerservice.wizard.model.ConfigurationInfo;

@Profile("setup")
public abstract class AbstractStep {

    private static final Pattern NEWLINE_PATTERN = Pattern.compile("\\r?\\n");

    @Autowired
    protected MultiWindowTextGUI textGUI;

    @Autowired
    protected Screen screen;

    @Autowired
    @Qualifier("httpClient.relay")
    protected Client client;

    @Autowired
    protected ConfigurationInfo configurationInfo;

    @Value("${api.uri:https://service.example/api/}")
    protected String apiRoot;

    /**
     * Loaded once per instance from the "messages" bundle for the JVM's default locale; getString
     * throws MissingResourceException for an unknown key.
     */
    protected ResourceBundle strings = ResourceBundle.getBundle("messages", Locale.getDefault());

    protected int screenWidth;
    protected int dialogWidth;

    @PostConstruct
    public void init() {
        screenWidth = screen.getTerminalSize().getColumns();
        // Dialogs take 60% of the terminal width, truncated: 80 columns gives 48 and 100 gives 60.
        // The width is read once, so a later terminal resize does not change it.
        dialogWidth = (int) (screenWidth * .6);
    }

    public FlowControl onPreCreate() {
        return null;
    }

    public abstract void onCreate();

    public abstract FlowControl getNextStep();

    protected String getString(String resource) {
        return strings.getString(resource);
    }

    protected WebTarget getWebTarget(String path, String username, String password) {
        // The path is appended to apiRoot, and each new target gets HTTP Basic credentials
        // registered on it.
        return client.target(apiRoot).path(path)
                .register(HttpAuthenticationFeature.basicBuilder().credentials(username, password).build());
    }

    public abstract void onPostCreate();

    public static String wrapParagraphs(String paragraph, int maxLineLength) {
        // Splits on both \n and \r\n; split drops trailing empty pieces, so "a\n\n" yields one
        // line, while "a\n\nb" keeps the blank line between its two paragraphs.
        String[] sentences = NEWLINE_PATTERN.split(paragraph);
        StringBuilder result = new StringBuilder();
        for (String sentence : sentences) {
            if (result.length() > 0) {
                result.append('\n');
            }
            // Each piece is wrapped on its own by WordUtils to maxLineLength, so explicit breaks
            // are kept; an empty input gives an empty string.
            result.append(WordUtils.wrap(sentence, maxLineLength));
        }
        return result.toString();
    }
}
