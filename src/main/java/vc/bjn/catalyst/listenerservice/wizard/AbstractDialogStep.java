/*
 * Base for wizard steps that show one form dialog and turn the user's button choice into a
 * FlowControl for the wizard. onCreate builds an InputDialog whose callbacks forward to the
 * subclass hooks and write the chosen outcome into the shared next field. onPostCreate then fills
 * the form from the model, and getNextStep shows the dialog and returns whatever next holds once
 * show() returns. onCreate must run before onPostCreate and getNextStep, because both use the
 * dialog it creates.
 */
package vc.bjn.catalyst.listenerservice.wizard;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.Borders;
import com.googlecode.lanterna.gui2.EmptySpace;
import com.googlecode.lanterna.gui2.Label;
import com.googlecode.lanterna.gui2.Panel;
import com.googlecode.lanterna.gui2.TextBox;
import com.googlecode.lanterna.gui2.dialogs.MessageDialog;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogBuilder;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogButton;

import vc.bjn.catalyst.listenerservice.wizard.components.InputDialog;
import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;

public abstract class AbstractDialogStep<T> extends AbstractStep {

    protected InputDialog<T> input;
    /**
     * Written by the dialog callbacks or by subclass button handlers; it stays null if nothing
     * sets it, and nothing here resets it between shows.
     */
    protected FlowControl next;

    @Override
    public void onCreate() {
        input = new InputDialog<T>(textGUI, getTitleResource()) {

            @Override
            protected T populateModelObject() {
                return populateModelFromForm();
            }

            @Override
            public void populateFromModelObject() {
                populateFormFromModel(getModelObject());
            }

            @Override
            protected String[] onValidate(T modelObject) {
                return validate(modelObject);
            }

            @Override
            protected void onSubmit() {
                // Passes the dialog's own modelObject, which the dialog fills through
                // populateModelObject; whatever FlowControl the subclass returns, including null,
                // becomes the step's result.
                next = AbstractDialogStep.this.onSubmit(modelObject);
            }

            @Override
            protected boolean onCancel() {
                // A dialog whose window no longer has a text GUI is treated as already closed, so
                // the step quits at once without asking for confirmation.
                boolean didSwingWindowClose = window.getTextGUI() == null;
                if (didSwingWindowClose) {
                    next = new FlowControl(FlowControl.Action.QUIT, null);
                    return true;
                }
                MessageDialog dialog = new MessageDialogBuilder()
                        .setTitle(getString("title.confirm")).setText(getString("text.confirm"))
                        .addButton(MessageDialogButton.Yes).addButton(MessageDialogButton.No).build();
                MessageDialogButton clicked = dialog.showDialog(textGUI);
                // Any answer other than Yes returns false and leaves next untouched.
                if (clicked == MessageDialogButton.Yes) {
                    next = new FlowControl(FlowControl.Action.QUIT, null);
                    return true;
                }
                return false;
            }

            @Override
            protected void onBack() {
                next = new FlowControl(FlowControl.Action.BACK, null);
            }
        };
        Panel formContent = new Panel();
        // The description is wrapped to dialogWidth, which init computes, so the step must be
        // initialised before onCreate runs.
        formContent.addComponent(new Label(wrapParagraphs(getString(getDescriptionResource()), dialogWidth)));
        formContent.addComponent(new EmptySpace(TerminalSize.ONE));
        Panel componentPanel = getFormComponentPanel();
        formContent.addComponent(componentPanel.withBorder(Borders.singleLine()));
        input.addContent(formContent);
        // Buttons are added in the order OK, Cancel, Back; Cancel is always present, while
        // subclasses can drop OK or Back by overriding canSubmit or canGoBack.
        if (canSubmit()) {
            input.addSubmitButton("button.ok");
        }
        input.addCancelButton("button.cancel");
        if (canGoBack()) {
            input.addBackButton("button.back");
        }
    }

    protected boolean canSubmit() {
        return true;
    }

    @Override
    public FlowControl getNextStep() {
        input.show();
        return next;
    }

    @Override
    public void onPostCreate() {
        input.populateFromModelObject();
    }

    protected boolean canGoBack() {
        return true;
    }

    /**
     * Maps a null value to an empty string, so a missing model field clears the box instead of
     * keeping old text.
     */
    protected void setTextOrNull(TextBox textBox, String text) {
        if (text == null) {
            textBox.setText("");
        } else {
            textBox.setText(text);
        }
    }

    protected abstract Panel getFormComponentPanel();

    protected abstract String getDescriptionResource();

    protected abstract FlowControl onSubmit(T modelObject);

    protected abstract T populateModelFromForm();

    protected abstract void populateFormFromModel(T modelObject);

    protected abstract String[] validate(T modelObject);

    protected abstract String getTitleResource();
}
