/*
 * Wizard step that asks whether to configure Exchange and branches on the answer: Yes goes to
 * ExchangeConfigSetupStep, and No skips straight to ConfirmStep. It has no OK button and no form
 * model. The yes/no callbacks set next and dismiss the dialog, so getNextStep returns that choice.
 */
package vc.bjn.catalyst.listenerservice.wizard;

import com.googlecode.lanterna.gui2.Panel;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.wizard.components.YesNoPanelFactory;
import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;

@Component
@Profile("setup")
public class AskForExchangeConfigStep extends AbstractDialogStep<Void> {

    @Override
    protected Panel getFormComponentPanel() {
        return YesNoPanelFactory.createYesNoPanel(dialogWidth, new Runnable() {
            @Override
            public void run() {
                next = new FlowControl(FlowControl.Action.GO, ExchangeConfigSetupStep.class);
                input.dismiss();
            }
        }, new Runnable() {
            @Override
            public void run() {
                next = new FlowControl(FlowControl.Action.GO, ConfirmStep.class);
                input.dismiss();
            }
        });
    }

    @Override
    protected boolean canSubmit() {
        return false;
    }

    @Override
    protected String getDescriptionResource() {
        return "description.ask_for_exchange";
    }

    @Override
    protected FlowControl onSubmit(Void modelObject) {
        return null;
    }

    @Override
    protected Void populateModelFromForm() {
        return null;
    }

    @Override
    protected void populateFormFromModel(Void modelObject) {
    }

    @Override
    protected String[] validate(Void modelObject) {
        return null;
    }

    @Override
    protected String getTitleResource() {
        return "title.ask_for_exchange";
    }
}
