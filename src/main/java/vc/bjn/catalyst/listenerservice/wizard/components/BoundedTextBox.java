/*
 * Lanterna text box that swallows typed characters once its text reaches maxLength, so typing
 * cannot grow it further.
 */
package vc.bjn.catalyst.listenerservice.wizard.components;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.TextBox;
import com.googlecode.lanterna.input.KeyStroke;
import com.googlecode.lanterna.input.KeyType;

/**
 * A one-line text box that takes no more than a given number of characters.
 */
public class BoundedTextBox extends TextBox {

    private final int maxLength;

    public BoundedTextBox(TerminalSize size, String initialContent, int maxLength) {
        super(size, initialContent);
        this.maxLength = maxLength;
    }

    @Override
    public synchronized Result handleKeyStroke(KeyStroke keyStroke) {
        // Only Character keys are blocked, so Backspace, arrows and Enter still work at the limit;
        // with maxLength 80, the 81st letter is marked handled and dropped.
        if (keyStroke.getKeyType() == KeyType.Character && getText().length() >= maxLength) {
            return Result.HANDLED;
        }
        return super.handleKeyStroke(keyStroke);
    }
}
