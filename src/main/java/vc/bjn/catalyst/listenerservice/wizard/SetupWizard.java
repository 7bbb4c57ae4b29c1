/*
 * Drives the setup wizard as a loop over step classes, starting at LoginStep. Each step is fetched
 * as a Spring bean and run through onPreCreate, onCreate, onPostCreate and getNextStep. The
 * returned FlowControl chooses whether to go forward, go back, or quit. A deque records the
 * visited steps so that BACK can return to the previous one. Any exception from a step shows an
 * error dialog and ends the loop, and the screen is stopped in the finally block on every exit
 * path.
 */
package vc.bjn.catalyst.listenerservice.wizard;

import com.googlecode.lanterna.gui2.MultiWindowTextGUI;
import com.googlecode.lanterna.gui2.Window;
import com.googlecode.lanterna.gui2.dialogs.MessageDialog;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogBuilder;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogButton;
import com.googlecode.lanterna.screen.Screen;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;

@Component
@Profile("setup")
public class SetupWizard {
    private static final Logger LOGGER = LoggerFactory.getLogger(SetupWizard.class);

    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private Screen screen;
    @Autowired
    private MultiWindowTextGUI textGUI;

    /**
     * Messages come from the "messages" bundle for the default locale; they are used for the error
     * dialog's title and for the generic error text.
     */
    protected ResourceBundle strings = ResourceBundle.getBundle("messages", Locale.getDefault());

    public void start() {

        // Create a stack as a back stack. Use this to manage simple flow control. Step 2 needs
        // step 1's data and so forth.

        Deque<Class<? extends AbstractStep>> backStack = new ArrayDeque<>();
        // The loop runs until a step sets the next class to null, through QUIT, a GO to null, or
        // an error.
        Class<? extends AbstractStep> nextStepClass = LoginStep.class;
        try {
            // GO loop: Allows us to control screen activity from a controller
            while(nextStepClass != null) {
                try {
                    // Push the next step onto the stack
                    backStack.push(nextStepClass);
                    // Create the next step component
                    LOGGER.debug("nextStepClass: " + nextStepClass.getSimpleName());
                    LOGGER.debug("backStack: " + StringUtils.join(backStack,", "));

                    // Steps have no @Scope, so Spring's default singleton scope applies;
                    // revisiting a step reuses the same instance along with its fields.
                    AbstractStep nextStep = applicationContext.getBean(nextStepClass);
                    // Run prepare tasks which aren't UI-related
                    FlowControl preFlow = nextStep.onPreCreate();
                    // A non-null pre-flow skips the UI entirely; anything other than QUIT pops
                    // this step, so it never stays on the back stack, and the pre-flow's own class
                    // is used as the next step even for BACK.
                    if (preFlow != null) {
                        switch (preFlow.getAction()) {
                            case QUIT:
                                nextStepClass = null;
                                break;
                            case BACK:
                            case GO:
                            default:
                                backStack.pop(); // Remove the classes from the stack
                                nextStepClass = preFlow.getNextStep();
                                break;
                        }
                        // Don't process UI bits
                        continue;
                    }
                    nextStep.onCreate(); // Create the UI
                    nextStep.onPostCreate(); // Handle forms, callbacks, etc.
                    FlowControl control = nextStep.getNextStep();
                    switch (control.getAction()) {
                        case QUIT:
                            nextStepClass = null;
                            break;
                        // For example, with the stack [C, B, A], both pops leave [A] and select B,
                        // which is pushed again at the top of the loop; with only the current step
                        // on the stack, the second pop throws and is reported by the Throwable
                        // handler.
                        case BACK:
                            backStack.pop(); // Remove the current class
                            nextStepClass = backStack.pop(); // Remove the preceding class
                            break;
                        case GO:
                        default:
                            // A GO with a null next step also ends the loop.
                            nextStepClass = control.getNextStep();
                    }
                } catch (UnexpectedWizardException e) {
                    LOGGER.error("Unexpected error; please contact support.", e);
                    // The exception's own message is shown, whereas other throwables get the
                    // generic bundle text.
                    unexpectedError(e.getMessage());
                    // End the loop
                    nextStepClass = null;
                } catch (Throwable e) {
                    LOGGER.error("Unexpected error; please contact support.", e);
                    unexpectedError(strings.getString("exception.unexpected"));
                    // End the loop
                    nextStepClass = null;
                }
            }
        } catch (Throwable e) {
            // Reached only if something outside the per-step handlers throws, for example while
            // logging or showing the error dialog itself.
            LOGGER.error("Unable to launch the setup wizard. Please contact support and include the following text",e);
        } finally {
            // Clean up
            try {
                // Runs on every exit path, so the terminal is restored even after an error.
                screen.stopScreen();
            } catch (IOException e) {
                LOGGER.error("Error stopping screen",e);
            }
        }
    }

    private void unexpectedError(String message) {
        Window activeWindow = textGUI.getActiveWindow();
        // The wrap width is 60% of the terminal width, or 67% of the active window's width when
        // one exists; for example, 100 terminal columns give 60, and a 60-column window gives 40.
        int size = (int)(screen.getTerminalSize().getColumns() * 0.6);
        if(activeWindow != null) {
            size = (int)(activeWindow.getSize().getColumns() * 0.67);
        }
        message = AbstractStep.wrapParagraphs(message, size);
        MessageDialog dialog = new MessageDialogBuilder()
                .setTitle(strings.getString("title.unexpected"))
                .setText(message)
                .addButton(MessageDialogButton.Close)
                .build();
        // Blocks until the user closes the dialog, so the wizard loop ends only after the message
        // has been dismissed.
        textGUI.addWindowAndWait(dialog);
    }
}
