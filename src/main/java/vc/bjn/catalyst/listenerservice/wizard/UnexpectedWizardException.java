package vc.bjn.catalyst.listenerservice.wizard;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * A failure that ends the wizard; its message is the text of a <code>messages</code> key, shown
 * to the user.
 */
public class UnexpectedWizardException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnexpectedWizardException(String key, Throwable cause) {
        // The key must exist in messages. A missing key throws MissingResourceException here, in
        // place of this exception.
        super(ResourceBundle.getBundle("messages", Locale.getDefault()).getString(key), cause);
    }
}
