/*
 * Builds a horizontal panel of two buttons whose labels come from the button.yes and button.no
 * keys of the messages bundle in the default locale.
 */
package vc.bjn.catalyst.listenerservice.wizard.components;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.Button;
import com.googlecode.lanterna.gui2.Direction;
import com.googlecode.lanterna.gui2.LinearLayout;
import com.googlecode.lanterna.gui2.Panel;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Makes the Yes and No buttons of a question.
 */
public final class YesNoPanelFactory {

    private YesNoPanelFactory() {
    }

    public static Panel createYesNoPanel(int width, Runnable onYes, Runnable onNo) {
        ResourceBundle strings = ResourceBundle.getBundle("messages", Locale.getDefault());
        Panel panel = new Panel();
        panel.setLayoutManager(new LinearLayout(Direction.HORIZONTAL));
        // Fixes the panel to the given width and one row; the buttons sit left to right, Yes
        // first, each running its own Runnable.
        panel.setPreferredSize(new TerminalSize(width, 1));
        panel.addComponent(new Button(strings.getString("button.yes"), onYes));
        panel.addComponent(new Button(strings.getString("button.no"), onNo));
        return panel;
    }
}
