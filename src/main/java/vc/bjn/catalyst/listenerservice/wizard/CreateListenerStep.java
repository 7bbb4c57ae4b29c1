/*
 * Setup-wizard step that asks for the name of a new listener service. On submit it stores the name
 * in the shared configuration and queues an action. When that action is later performed, it POSTs
 * the name as JSON to Relay's /listenerservices with the login credentials and records the id
 * Relay returns. The wizard then moves on to the encryption question.
 */
package vc.bjn.catalyst.listenerservice.wizard;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.Panel;
import com.googlecode.lanterna.gui2.Panels;
import com.googlecode.lanterna.gui2.TextBox;

import java.util.Collections;

import javax.ws.rs.client.Entity;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.data.entity.ListenerService;
import vc.bjn.catalyst.listenerservice.wizard.action.AbstractConfigurationAction;
import vc.bjn.catalyst.listenerservice.wizard.components.BoundedTextBox;
import vc.bjn.catalyst.listenerservice.wizard.components.FormLabelFactory;
import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;
import vc.bjn.catalyst.listenerservice.wizard.model.ConfigurationInfo;
import vc.bjn.catalyst.listenerservice.wizard.model.ListenerInfo;

/**
 * Names a new listener service; Relay creates it when the actions are performed.
 */
@Component
@Profile("setup")
public class CreateListenerStep extends AbstractDialogStep<ListenerInfo> {

    /**
     * Assigned only while the panel is built, so the form methods below need getFormComponentPanel
     * to have run first or they hit a null box.
     */
    private TextBox name;

    @Override
    protected Panel getFormComponentPanel() {
        Panel textBoxPanel = new Panel();
        // The box shows 30 columns but accepts up to 80 characters.
        textBoxPanel.addComponent(Panels.horizontal(
                FormLabelFactory.forResource("label.listener_name"),
                name = new BoundedTextBox(new TerminalSize(30, 1), "", 80)));
        return textBoxPanel;
    }

    @Override
    protected String getDescriptionResource() {
        return "description.create_listener";
    }

    @Override
    protected FlowControl onSubmit(ListenerInfo modelObject) {
        configurationInfo.setListenerInfo(modelObject);
        // The action reads the name back from configurationInfo when it runs, not from
        // modelObject, so it posts whatever listener info is stored at that time.
        configurationInfo.addAction(new AbstractConfigurationAction("Create listener service " + modelObject.getListenerServiceName(),
                configurationInfo) {
            @Override
            public ConfigurationInfo performAction() {
                ListenerService created = getWebTarget("/listenerservices",
                        configurationInfo.getLoginInfo().getUsername(), configurationInfo.getLoginInfo().getPassword())
                        .request()
                        .post(Entity.json(Collections.singletonMap("name", configurationInfo.getListenerInfo().getListenerServiceName())),
                                ListenerService.class);
                // Stores the id Relay assigned on the shared listener info, which until now held
                // only the name.
                configurationInfo.getListenerInfo().setListenerServiceId(created.getId());
                return configurationInfo;
            }
        });
        return new FlowControl(FlowControl.Action.GO, AskForEncryptionStep.class);
    }

    @Override
    protected ListenerInfo populateModelFromForm() {
        ListenerInfo modelObject = new ListenerInfo();
        // Trimmed, so a name of only spaces becomes empty and fails validate.
        modelObject.setListenerServiceName(name.getText().trim());
        return modelObject;
    }

    @Override
    protected void populateFormFromModel(ListenerInfo modelObject) {
        if (modelObject != null) {
            setTextOrNull(name, modelObject.getListenerServiceName());
        }
    }

    @Override
    protected String[] validate(ListenerInfo modelObject) {
        // Null means valid; an empty name gives the single required-field error.
        return modelObject.getListenerServiceName().isEmpty() ? new String[]{getString("error.required.listener_name")} : null;
    }

    @Override
    protected String getTitleResource() {
        return "title.create_listener";
    }
}
