/*
 * Lets the user reuse one of the account's existing listener services or choose to create a new
 * one. onPreCreate fetches the services before any UI is built; if the list is empty, it sends the
 * wizard straight to CreateListenerStep and this step's form is never shown. Otherwise
 * getFormComponentPanel lists a "New" entry first, followed by the fetched services, as a radio
 * list. The checked entry becomes a ListenerInfo carrying its id. onSubmit stores that model and
 * routes "New" to CreateListenerStep and any other id to AskForEncryptionStep. The listeners field
 * written by onPreCreate is read by getFormComponentPanel, so the fetch must happen first.
 */
package vc.bjn.catalyst.listenerservice.wizard;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.AbstractListBox;
import com.googlecode.lanterna.gui2.Panel;
import com.googlecode.lanterna.gui2.Panels;
import com.googlecode.lanterna.gui2.RadioBoxList;
import com.googlecode.lanterna.gui2.dialogs.WaitingDialog;
import com.googlecode.lanterna.input.KeyStroke;
import com.googlecode.lanterna.input.KeyType;

import java.util.List;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.GenericType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.data.entity.Asset;
import vc.bjn.catalyst.data.entity.ListenerService;
import vc.bjn.catalyst.listenerservice.wizard.components.FormLabelFactory;
import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;
import vc.bjn.catalyst.listenerservice.wizard.model.ListenerInfo;

@Component
@Profile("setup")
public class PickOrCreateListenerStep extends AbstractDialogStep<ListenerInfo> {

    private RadioBoxList selectionList;
    /**
     * Filled by onPreCreate; getFormComponentPanel iterates it, so it must be set before the panel
     * is built.
     */
    private List<ListenerService> listeners;
    /**
     * Becomes true when the fetch returns at least one service, and is copied into each
     * ListenerInfo built from the form.
     */
    private boolean hasOtherListeners = false;
    private static final Logger LOGGER = LoggerFactory.getLogger(PickOrCreateListenerStep.class);

    @Override
    public FlowControl onPreCreate() {
        // Fetch the previously-configured listener services
        WaitingDialog waitingDialog = WaitingDialog.showDialog(textGUI,getString("title.wait"),getString("text.wait"));

        try {
            // Uses the credentials LoginStep stored in configurationInfo, so this step depends on
            // the login having been submitted first.
            listeners = getWebTarget("/listenerservices",configurationInfo.getLoginInfo().getUsername(), configurationInfo.getLoginInfo().getPassword())
                    .request()
                    .get(new GenericType<List<ListenerService>>() {});
            // Returning a FlowControl makes SetupWizard skip this step's UI and pop it from the
            // back stack, so going back from CreateListenerStep reaches the step before this one.
            if(listeners.isEmpty()) {
                return new FlowControl(FlowControl.Action.GO, CreateListenerStep.class);
            } else {
                hasOtherListeners = true;
            }
        } catch (WebApplicationException | ProcessingException e) {
            // Both HTTP error statuses and transport failures are rethrown as
            // UnexpectedWizardException, which SetupWizard catches to show the message and end the
            // wizard.
            throw new UnexpectedWizardException("exception.listener_fetch",e);
        } finally {
            waitingDialog.close();
        }
        // A null result tells SetupWizard to continue with onCreate and show this step's form.
        return null;
    }

    @Override
    protected Panel getFormComponentPanel() {
        Panel controlsPanel = new Panel();

        controlsPanel.addComponent(Panels.horizontal(
                FormLabelFactory.forResource("label.listener_service"),
                selectionList = new RadioBoxList(new TerminalSize(20, 4)) {
                    @Override
                    public synchronized Result handleKeyStroke(KeyStroke keyStroke) {
                        // Enter or space checks the highlighted row and moves focus on; for
                        // example, highlighting the third row and pressing Enter checks index 2.
                        if ((keyStroke.getKeyType() == KeyType.Enter || (keyStroke.getKeyType() == KeyType.Character && keyStroke.getCharacter() == ' '))) {
                            setCheckedItemIndex(getSelectedIndex());
                            invalidate();
                            return Result.MOVE_FOCUS_NEXT;
                        } else if(keyStroke.getKeyType() == KeyType.ArrowDown) {
                            // Pressing down on the last row, or on an empty list, moves focus out
                            // of the list instead of leaving it stuck.
                            if(getItemCount() == 0 || getSelectedIndex() == getItemCount()-1) {
                                return Result.MOVE_FOCUS_NEXT;
                            } else {
                                return super.handleKeyStroke(keyStroke);
                            }
                        } else {
                            return super.handleKeyStroke(keyStroke);
                        }
                    }
                }));
        // Renders each row as "<*> name" when it is checked and "< > name" otherwise, using the
        // list's checked index rather than its highlighted one.
        selectionList.setListItemRenderer(new AbstractListBox.ListItemRenderer() {
            @Override
            protected String getLabel(AbstractListBox<?> listBox, int index, Object item) {
                String check = " ";
                if (((RadioBoxList) listBox).getCheckedItemIndex() == index) {
                    check = "*";
                }
                ListenerService listenerService = (ListenerService)item;
                return "<" + check + "> " + listenerService.getName();
            }
        });
        // Add the magic "new listener" entry for quick reference
        ListenerService magicNewListener = new ListenerService();
        // The sentinel id "New" is what onSubmit and populateFormFromModel compare against;
        // because it is added first, it always sits at index 0.
        magicNewListener.setId("New");
        magicNewListener.setName(getString("value.new"));
        selectionList.addItem(magicNewListener);

        for(Asset listener : listeners) {
            selectionList.addItem(listener);
        }
        return controlsPanel;
    }

    @Override
    protected String getDescriptionResource() {
        return "description.listener_pick";
    }

    @Override
    protected FlowControl onSubmit(ListenerInfo modelObject) {
        configurationInfo.setListenerInfo(modelObject);
        Class<? extends AbstractStep> nextStep;
        // Any checked entry whose id equals "New" goes to service creation; every other id goes to
        // AskForEncryptionStep.
        if(modelObject.getListenerServiceId().equals("New")) {
            nextStep = CreateListenerStep.class;
        } else {
            nextStep = AskForEncryptionStep.class;
        }
        return new FlowControl(FlowControl.Action.GO, nextStep);
    }

    @Override
    protected ListenerInfo populateModelFromForm() {
        // Null when no row has been checked, which validate turns into the "required" error.
        ListenerService checkedItem = (ListenerService)selectionList.getCheckedItem();
        if(checkedItem == null) {
            return null;
        } else {
            ListenerInfo info = new ListenerInfo();
            info.setListenerServiceId(checkedItem.getId());
            info.setHasOtherListeners(hasOtherListeners);
            return info;
        }
    }

    @Override
    protected void populateFormFromModel(ListenerInfo modelObject) {
        // A null model falls back to the previously submitted listener info, so revisiting the
        // step re-checks the earlier choice.
        if(modelObject == null) {
            if(configurationInfo.getListenerInfo() == null) {
                return;    // Don't have a listener information set (first pass)
            } else {
                modelObject = configurationInfo.getListenerInfo();
            }
        }
        LOGGER.debug("listener:" + modelObject.getListenerServiceId() + ":" + modelObject.getListenerServiceName());
        int itemCount = selectionList.getItemCount();
        // Checks the first row whose id matches; if no id matches, nothing is checked and the user
        // must choose again.
        for(int i=0;i<itemCount;i++) {
            ListenerService listener = (ListenerService)selectionList.getItemAt(i);
            if(listener.getId().equals(modelObject.getListenerServiceId())) {
                selectionList.setCheckedItemIndex(i);
                break;
            }
        }
    }

    @Override
    protected String[] validate(ListenerInfo modelObject) {
        // Only a missing selection is an error; any checked row, including "New", passes.
        if(modelObject == null) {
            return new String[]{getString("error.required.listener")};
        } else {
            return null;
        }
    }

    @Override
    protected String getTitleResource() {
        return "title.listener_pick";
    }
}
