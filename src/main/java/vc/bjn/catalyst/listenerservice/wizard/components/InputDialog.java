package vc.bjn.catalyst.listenerservice.wizard.components;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.BasicWindow;
import com.googlecode.lanterna.gui2.Button;
import com.googlecode.lanterna.gui2.Component;
import com.googlecode.lanterna.gui2.Direction;
import com.googlecode.lanterna.gui2.EmptySpace;
import com.googlecode.lanterna.gui2.LinearLayout;
import com.googlecode.lanterna.gui2.MultiWindowTextGUI;
import com.googlecode.lanterna.gui2.Panel;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogBuilder;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogButton;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * A window with a form and its buttons. Submit reads the form into a model object and validates
 * it: errors are shown and the window stays; otherwise the model object is kept and the window
 * closes.
 *
 * @param <T> the model object the form fills
 */
public abstract class InputDialog<T> {

    protected final InputDialogWindow window;
    /**
     * Null until the first valid submit.
     */
    protected T modelObject;

    private final MultiWindowTextGUI textGUI;
    private final ResourceBundle strings = ResourceBundle.getBundle("messages", Locale.getDefault());
    private final Panel contentPanel = new Panel();
    private final Panel buttonPanel = new Panel();
    private final Panel mainPanel = new Panel();

    public InputDialog(MultiWindowTextGUI textGUI, String titleResource) {
        this.textGUI = textGUI;
        window = new InputDialogWindow(strings.getString(titleResource));
        buttonPanel.setLayoutManager(new LinearLayout(Direction.HORIZONTAL));
        mainPanel.addComponent(contentPanel);
        mainPanel.addComponent(new EmptySpace(TerminalSize.ONE));
        mainPanel.addComponent(buttonPanel);
    }

    /**
     * Reads the form into a new model object. It is not kept until it passes onValidate.
     */
    protected abstract T populateModelObject();

    public abstract void populateFromModelObject();

    /**
     * @return the errors to show, or null when the model object is valid
     */
    protected abstract String[] onValidate(T modelObject);

    /**
     * Runs after modelObject holds the submitted values and before the window closes.
     */
    protected abstract void onSubmit();

    /**
     * @return true to close the window
     */
    protected abstract boolean onCancel();

    /**
     * The window always closes after this.
     */
    protected abstract void onBack();

    public T getModelObject() {
        return modelObject;
    }

    public void addContent(Component content) {
        contentPanel.addComponent(content);
    }

    public void addSubmitButton(String resource) {
        buttonPanel.addComponent(new Button(strings.getString(resource), new Runnable() {
            @Override
            public void run() {
                T model = populateModelObject();
                String[] errors = onValidate(model);
                if (errors != null) {
                    // One error per line. The window stays open and modelObject keeps its earlier
                    // value.
                    new MessageDialogBuilder().setTitle(strings.getString("title.error")).setText(String.join("\n", errors))
                            .addButton(MessageDialogButton.OK).build().showDialog(textGUI);
                } else {
                    // Set before onSubmit, so onSubmit sees the new values.
                    modelObject = model;
                    onSubmit();
                    dismiss();
                }
            }
        }));
    }

    public void addCancelButton(String resource) {
        buttonPanel.addComponent(new Button(strings.getString(resource), new Runnable() {
            @Override
            public void run() {
                // The window stays open when onCancel returns false.
                if (onCancel()) {
                    dismiss();
                }
            }
        }));
    }

    public void addBackButton(String resource) {
        buttonPanel.addComponent(new Button(strings.getString(resource), new Runnable() {
            @Override
            public void run() {
                onBack();
                dismiss();
            }
        }));
    }

    /**
     * Shows the window and waits until it closes.
     */
    public void show() {
        // Set again now that the form is filled in, so that its first field has the focus.
        window.setComponent(mainPanel);
        // Blocks until one of the buttons closes the window.
        textGUI.addWindowAndWait(window);
    }

    public void dismiss() {
        window.close();
    }

    /**
     * A window of the wizard.
     */
    public static class InputDialogWindow extends BasicWindow {

        public InputDialogWindow(String title) {
            super(title);
        }
    }
}
