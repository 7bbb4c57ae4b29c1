package vc.bjn.catalyst.listenerservice.wizard.components;

import com.googlecode.lanterna.gui2.Label;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Makes the labels of form fields, all of one width so that the fields line up.
 */
public final class FormLabelFactory {

    /**
     * In characters. For example, an 8-character label gets 8 spaces added.
     */
    private static final int WIDTH = 16;

    private FormLabelFactory() {
    }

    /**
     * @param resource the <code>messages</code> key of the label's text
     */
    public static Label forResource(String resource) {
        String text = ResourceBundle.getBundle("messages", Locale.getDefault()).getString(resource);
        StringBuilder padded = new StringBuilder(text);
        // A label longer than WIDTH is kept whole, so its field sits further right than the
        // others.
        while (padded.length() < WIDTH) {
            padded.append(' ');
        }
        return new Label(padded.toString());
    }
}
