/*
 * Setup-wizard step with four text fields for the Exchange server URI, username, password and
 * domain. The form is read into an ExchangeInfo and validated. The result is then stored in the
 * shared configuration before the wizard goes on to the confirm step. When the step is filled
 * without a model object, it takes the Exchange info stored earlier, if there is any.
 */
package vc.bjn.catalyst.listenerservice.wizard;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.Panel;
import com.googlecode.lanterna.gui2.Panels;
import com.googlecode.lanterna.gui2.TextBox;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.wizard.components.BoundedTextBox;
import vc.bjn.catalyst.listenerservice.wizard.components.FormLabelFactory;
import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;
import vc.bjn.catalyst.listenerservice.wizard.model.ExchangeInfo;

/**
 * Takes the Exchange server and the account the listener reads calendars with.
 */
@Component
@Profile("setup")
public class ExchangeConfigSetupStep extends AbstractDialogStep<ExchangeInfo> {

    private TextBox soapUri;
    private TextBox username;
    private TextBox password;
    private TextBox domain;

    @Override
    protected Panel getFormComponentPanel() {
        Panel textBoxPanel = new Panel();
        textBoxPanel.addComponent(Panels.horizontal(FormLabelFactory.forResource("label.soap_uri"),
                soapUri = new BoundedTextBox(new TerminalSize(40, 1), "", 200)));
        textBoxPanel.addComponent(Panels.horizontal(FormLabelFactory.forResource("label.username"),
                username = new BoundedTextBox(new TerminalSize(30, 1), "", 100)));
        textBoxPanel.addComponent(Panels.horizontal(FormLabelFactory.forResource("label.password"),
                password = new BoundedTextBox(new TerminalSize(30, 1), "", 100).setMask('*')));
        textBoxPanel.addComponent(Panels.horizontal(FormLabelFactory.forResource("label.domain"),
                domain = new BoundedTextBox(new TerminalSize(30, 1), "", 100)));
        return textBoxPanel;
    }

    @Override
    protected String getDescriptionResource() {
        return "description.exchange_config";
    }

    @Override
    protected FlowControl onSubmit(ExchangeInfo modelObject) {
        configurationInfo.setExchangeInfo(modelObject);
        return new FlowControl(FlowControl.Action.GO, ConfirmStep.class);
    }

    /**
     * A URI that does not parse is left null, which validate reports.
     */
    @Override
    protected ExchangeInfo populateModelFromForm() {
        ExchangeInfo modelObject = new ExchangeInfo();
        try {
            // A blank field is left null without parsing; text such as "exchange server" with a
            // space throws URISyntaxException and is also left null.
            modelObject.setSoapUri(soapUri.getText().trim().isEmpty() ? null : new URI(soapUri.getText().trim()));
        } catch (URISyntaxException e) {
            modelObject.setSoapUri(null);
        }
        modelObject.setUsername(username.getText().trim());
        // Trimmed like the other fields, so leading or trailing spaces of the password are not
        // kept.
        modelObject.setPassword(password.getText().trim());
        modelObject.setDomain(domain.getText().trim());
        return modelObject;
    }

    @Override
    protected void populateFormFromModel(ExchangeInfo modelObject) {
        if (modelObject == null) {
            // With no model object given, the stored Exchange info fills the form instead.
            modelObject = configurationInfo.getExchangeInfo();
        }
        if (modelObject != null) {
            setTextOrNull(soapUri, modelObject.getSoapUri() == null ? null : modelObject.getSoapUri().toString());
            setTextOrNull(username, modelObject.getUsername());
            setTextOrNull(password, modelObject.getPassword());
            setTextOrNull(domain, modelObject.getDomain());
        }
    }

    @Override
    protected String[] validate(ExchangeInfo modelObject) {
        List<String> errors = new ArrayList<>();
        // A relative URI such as "ews/exchange.asmx" parses but has no host, so it is rejected
        // just like one that did not parse.
        if (modelObject.getSoapUri() == null || modelObject.getSoapUri().getHost() == null) {
            errors.add(getString("error.invalid_soap_uri"));
        }
        if (modelObject.getUsername().isEmpty()) {
            errors.add(getString("error.required.username"));
        }
        // The domain is not checked and may be empty.
        if (modelObject.getPassword().isEmpty()) {
            errors.add(getString("error.required.password"));
        }
        // All problems are reported together; null tells the dialog the form is valid.
        return errors.isEmpty() ? null : errors.toArray(new String[0]);
    }

    @Override
    protected String getTitleResource() {
        return "title.exchange_config";
    }
}
