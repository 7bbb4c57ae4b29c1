/*
 * Collects a username and password in a terminal form and checks them by fetching the caller's own
 * enterprise from a REST endpoint. The credentials are saved to the shared configuration when the
 * form is submitted. getFormComponentPanel creates the two text boxes that populateModelFromForm
 * reads and populateFormFromModel fills, so the panel must be built before either of those runs.
 * validate makes the network call only when both fields are non-empty, shows a waiting dialog
 * while it runs, and turns each kind of failure into a user-facing message. onSubmit stores the
 * model in configurationInfo and routes the wizard to PickOrCreateListenerStep.
 */
package vc.bjn.catalyst.listenerservice.wizard;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.Panel;
import com.googlecode.lanterna.gui2.Panels;
import com.googlecode.lanterna.gui2.TextBox;
import com.googlecode.lanterna.gui2.dialogs.WaitingDialog;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.data.entity.Enterprise;
import vc.bjn.catalyst.listenerservice.wizard.components.BoundedTextBox;
import vc.bjn.catalyst.listenerservice.wizard.components.FormLabelFactory;
import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;
import vc.bjn.catalyst.listenerservice.wizard.model.LoginInfo;

@Component
@Profile("setup")
public class LoginStep extends AbstractDialogStep<LoginInfo> {

    /**
     * Assigned inside getFormComponentPanel and null before it runs; a new box replaces the old
     * one each time the panel is rebuilt.
     */
    private TextBox username;
    private TextBox password;
    private static final Logger LOGGER = LoggerFactory.getLogger(LoginStep.class);

    @Override
    protected boolean canGoBack() {
        return false;
    }

    @Override
    protected Panel getFormComponentPanel() {
        Panel textBoxPanel = new Panel();
        // Both boxes are 20 columns by one row and start empty; they differ only in the third
        // argument (40 for the username, 80 for the password) and in the password's '*' mask.
        textBoxPanel.addComponent(Panels.horizontal(
                FormLabelFactory.forResource("label.username"),
                username = new BoundedTextBox(new TerminalSize(20, 1),"",40)));
        textBoxPanel.addComponent(Panels.horizontal(
                FormLabelFactory.forResource("label.password"),
                password = new BoundedTextBox(new TerminalSize(20, 1),"",80).setMask('*')));
        return textBoxPanel;
    }

    @Override
    protected String getDescriptionResource() {
        return "login.description";
    }

    @Override
    protected FlowControl onSubmit(LoginInfo modelObject) {
        LOGGER.debug("onSubmit");
        configurationInfo.setLoginInfo(modelObject);
        return new FlowControl(FlowControl.Action.GO,PickOrCreateListenerStep.class);
    }

    @Override
    protected LoginInfo populateModelFromForm() {
        LoginInfo modelObject = new LoginInfo();
        // Trimming makes whitespace-only input count as empty in validate, so "   " is reported as
        // missing rather than sent to the server.
        modelObject.setUsername(username.getText().trim());
        modelObject.setPassword(password.getText().trim());
        return modelObject;
    }

    @Override
    protected void populateFormFromModel(LoginInfo modelObject) {
        // A null model falls back to the login info stored by an earlier onSubmit, so returning to
        // this step refills the fields with what was entered before.
        if(modelObject == null) {
            if(configurationInfo.getLoginInfo() == null) {
                return;    // Don't have a login information set (first pass)
            } else {
                modelObject = configurationInfo.getLoginInfo();
            }
        }
        setTextOrNull(username, modelObject.getUsername());
        setTextOrNull(password, modelObject.getPassword());
    }

    @Override
    protected String[] validate(LoginInfo modelObject) {
        LOGGER.debug("onValidate()");
        List<String> errors = new ArrayList<>();
        // Assumes both fields are non-null, which holds for models built by populateModelFromForm
        // because it always sets trimmed strings.
        if(modelObject.getUsername().isEmpty()) {
            errors.add("Username is required");
        }
        if(modelObject.getPassword().isEmpty()) {
            errors.add("Password is required");
        }
        // The server is contacted only when both fields are present, so a missing field produces
        // only the "required" messages and no request.
        if(!modelObject.getUsername().isEmpty() && !modelObject.getPassword().isEmpty()) {
            // Let's try connecting to the framework
            LOGGER.debug("My thread: " + Thread.currentThread().getName());
            // The dialog is opened before the request and closed in the finally block, so it
            // disappears whether the call succeeds, is rejected or throws.
            WaitingDialog waitingDialog = WaitingDialog.showDialog(textGUI,getString("title.logging_in"),getString("text.logging_in"));
            try {
                // The typed credentials authenticate the request, and the returned enterprise's
                // name must equal the username for the login to be accepted.
                Enterprise enterprise = getWebTarget("/enterprises/self",modelObject.getUsername(),modelObject.getPassword())
                        .request()
                        .get(Enterprise.class);
                // If the enterprise has no name, this comparison throws, and the error is reported
                // through the Throwable branch as unexpected.
                if(!enterprise.getName().equals(modelObject.getUsername())) {
                    // If the enterprise doesn't match the username, something odd happened
                    errors.add(getString("error.wrong_username"));
                } else {
                    // Stash the enterprise in case we need it
                    modelObject.setEnterprise(enterprise);
                }
            } catch (WebApplicationException e) {
                // A 4xx status, for example 401, means the server rejected the credentials; any
                // other status, such as 503, is shown as a network error.
                if(e.getResponse().getStatusInfo().getFamily().equals(Response.Status.Family.CLIENT_ERROR)) {
                    errors.add(getString("error.invalid_login"));
                } else {
                    errors.add(getString("error.network"));
                }
            } catch (ProcessingException e) {
                // Raised when no usable response was received, for example when the connection
                // fails, so it is also treated as a network problem.
                errors.add(getString("error.network"));
                LOGGER.error("Unable to fetch enterprise!",e);
            } catch (Throwable e) {
                errors.add(getString("exception.unexpected"));
                LOGGER.error("Unexpected exception",e);
            } finally {
                waitingDialog.close();
            }
        }
        // With no errors, this returns null rather than an empty array.
        if(!errors.isEmpty()) {
            return errors.toArray(new String[0]);
        } else {
            return null;
        }
    }

    @Override
    protected String getTitleResource() {
        return "login.title";
    }
}
