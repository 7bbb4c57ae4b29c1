/*
 * Shows a "please wait" window and runs every configured configuration action on a background
 * thread, then reports success or failure and closes the window. onCreate builds the window, adds
 * it to the GUI and starts the worker. getNextStep blocks until the worker closes the window and
 * then returns QUIT, so the wizard always ends after this step. The content panel and the window
 * are shared between the worker and the GUI thread. Changes to the panel and the final close are
 * queued with invokeLater, while the result dialogs are shown directly from the worker.
 */
package vc.bjn.catalyst.listenerservice.wizard;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.AnimatedLabel;
import com.googlecode.lanterna.gui2.GridLayout;
import com.googlecode.lanterna.gui2.Label;
import com.googlecode.lanterna.gui2.Panel;
import com.googlecode.lanterna.gui2.Panels;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogBuilder;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogButton;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.wizard.action.AbstractConfigurationAction;
import vc.bjn.catalyst.listenerservice.wizard.components.InputDialog;
import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;

@Component
@Profile("setup")
public class PerformActions extends AbstractStep {

    private static final Logger LOGGER = LoggerFactory.getLogger(PerformActions.class);
    /**
     * Built once in the constructor with its title and reused; the same instance is later closed
     * by the worker and waited on by getNextStep.
     */
    private final InputDialog.InputDialogWindow window;

    public PerformActions() {
        window = new InputDialog.InputDialogWindow(getString("title.wait"));
    }

    @Override
    public void onCreate() {

        Panel content = new Panel();
        // A single-column grid with margins of two columns on each side and one row on top.
        content.setLayoutManager(new GridLayout(1).setLeftMarginSize(2).setRightMarginSize(2).setTopMarginSize(1));

        Panel mainPanel = Panels.horizontal(
                new Label(getString("text.wait")),
                AnimatedLabel.createClassicSpinningLine());
        mainPanel.setPreferredSize(new TerminalSize(dialogWidth, 4));
        content.addComponent(mainPanel);

        window.setComponent(content);

        textGUI.addWindow(window);

        // Running the actions here keeps the GUI thread free to redraw the spinner and handle
        // input.
        Thread workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean fatalError = false;
                try {
                    // Perform all actions in a different thread so that what we do doesn't block user input
                    List<AbstractConfigurationAction> actions = configurationInfo.getActions();
                    for(AbstractConfigurationAction action : actions) {
                        Panel mainPanel = Panels.horizontal(
                                new Label(getString("text.wait") + ": " + action.getDescription()),
                                AnimatedLabel.createClassicSpinningLine());
                        mainPanel.setPreferredSize(new TerminalSize(dialogWidth, 4));
                        // The content is swapped on each action so the label names the action
                        // currently running; the swap is queued on the GUI thread, which draws it.
                        textGUI.getGUIThread().invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                content.removeAllComponents();
                                content.addComponent(mainPanel);
                            }
                        });
                        LOGGER.debug("Performing action " + action.getDescription());
                        // Runs synchronously on the worker thread, so the next label swap waits
                        // until this action finishes.
                        action.performAction();
                    }
                } catch (Throwable t) {
                    LOGGER.error("Configuration action failed", t);
                    // Set before the error dialog is shown so that the finally block does not also
                    // show the completion message.
                    fatalError = true;
                    new MessageDialogBuilder()
                            .setTitle(getString("title.unexpected"))
                            .setText(wrapParagraphs(getString("exception.unexpected"), (int)(dialogWidth * 0.6)))
                            .addButton(MessageDialogButton.Close)
                            .build()
                            .showDialog(textGUI);
                } finally {
                    // The success dialog appears only when every action completed without
                    // throwing.
                    if(!fatalError) {
                        new MessageDialogBuilder()
                                .setTitle(getString("title.complete"))
                                .setText(getString("text.complete"))
                                .addButton(MessageDialogButton.Close)
                                .build()
                                .showDialog(textGUI);
                    }
                    // The close is queued on the GUI thread after the dialog call returns; closing
                    // the window is what releases the wait in getNextStep.
                    textGUI.getGUIThread().invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            window.close();
                        }
                    });
                }
            }
        });

        // Launch our work task
        workThread.start();
    }

    @Override
    public void onPostCreate() {

    }

    @Override
    public FlowControl getNextStep() {
        // Blocks the wizard loop until the worker closes the window, whether the actions succeeded
        // or failed.
        textGUI.waitForWindowToClose(window);
        // At this point, we've done all of our work and can end the program
        return new FlowControl(FlowControl.Action.QUIT,null);
    }

}
