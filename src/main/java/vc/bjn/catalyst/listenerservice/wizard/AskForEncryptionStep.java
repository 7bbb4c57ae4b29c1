/*
 * Wizard step that asks whether to set up enhanced encryption and moves on to the Exchange
 * question either way. A Yes queues a configuration action rather than acting right away. When
 * that action runs, it creates an RSA key pair for the next free private*.der file, records that
 * file, stores the public key on the logged-in enterprise and sends the key to the API with a
 * PATCH. The step has no OK button and no form model, so only the yes/no callbacks set next and
 * close the dialog.
 */
package vc.bjn.catalyst.listenerservice.wizard;

import com.googlecode.lanterna.gui2.Panel;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.service.encryption.RSAKeyPairService;
import vc.bjn.catalyst.listenerservice.wizard.action.AbstractConfigurationAction;
import vc.bjn.catalyst.listenerservice.wizard.components.YesNoPanelFactory;
import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;
import vc.bjn.catalyst.listenerservice.wizard.model.ConfigurationInfo;

@Component
@Profile("setup")
public class AskForEncryptionStep extends AbstractDialogStep<Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AskForEncryptionStep.class);

    @Autowired
    private RSAKeyPairService keyPairService;

    @Override
    protected Panel getFormComponentPanel() {
        return YesNoPanelFactory.createYesNoPanel(dialogWidth, new Runnable() {
            @Override
            public void run() {
                // Only queues the work in configurationInfo; nothing in this step calls
                // performAction, so key creation and upload happen whenever the queued action is
                // run.
                configurationInfo.addAction(new AbstractConfigurationAction("Provision Enhanced Encryption", configurationInfo) {
                    @Override
                    public ConfigurationInfo performAction() {
                        try {
                            // The key pair is created and the file is recorded before any request
                            // is made, so a failed upload still leaves the file recorded in
                            // configurationInfo.
                            File privateKeyFile = getNextSequentialPrivateKeyFile();
                            byte[] publicKey = keyPairService.createKeyPair(privateKeyFile);
                            configurationInfo.setPrivateKeyFile(privateKeyFile);
                            WebTarget webTarget = getWebTarget(
                                    "/enterprises/",
                                    configurationInfo.getLoginInfo().getUsername(),
                                    configurationInfo.getLoginInfo().getPassword());
                            // The in-memory enterprise gets the key before the PATCH, so it
                            // carries the new key even if the server rejects it.
                            configurationInfo.getLoginInfo().getEnterprise().setPublicKey(publicKey);
                            Map<String, byte[]> entity = new HashMap<>();
                            entity.put("publicKey", publicKey);
                            // Sends a JSON object with a single publicKey field to
                            // /enterprises/{enterprise id}, authenticated with the username and
                            // password from the login info.
                            Response response = webTarget
                                    .path(configurationInfo.getLoginInfo().getEnterprise().getId())
                                    .request().method("PATCH", Entity.json(entity), Response.class);
                            LOGGER.debug("provisioning public key returned {}", response);
                            response.close();
                            // Any 4xx or 5xx status is wrapped, together with the response, in the
                            // same wizard exception that is used for key-creation errors.
                            if (response.getStatus() >= 400) {
                                throw new UnexpectedWizardException("exception.encryption_setup", new WebApplicationException(response));
                            }
                        } catch (NoSuchAlgorithmException | IOException | InvalidKeyException e) {
                            throw new UnexpectedWizardException("exception.encryption_setup", e);
                        }

                        return configurationInfo;
                    }
                });
                // Both answers lead to the same next step; the only difference is the queued
                // action.
                next = new FlowControl(FlowControl.Action.GO, AskForExchangeConfigStep.class);
                input.dismiss();
            }
        }, new Runnable() {
            @Override
            public void run() {
                next = new FlowControl(FlowControl.Action.GO, AskForExchangeConfigStep.class);
                input.dismiss();
            }
        });
    }

    /**
     * Returns private.der in the working directory if it is free; otherwise it counts up from 1
     * until it finds a free name. Example: with private.der and private1.der present, it tries
     * private1.der and then returns private2.der.
     */
    private File getNextSequentialPrivateKeyFile() {
        File privateKeyFile = new File("private.der");
        if (!privateKeyFile.exists()) {
            return privateKeyFile;
        }
        int i = 1;
        while (privateKeyFile.exists()) {
            privateKeyFile = new File("private" + i + ".der");
            i++;
        }
        return privateKeyFile;
    }

    @Override
    protected String getDescriptionResource() {
        return "description.ask_for_encryption";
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
        return "title.ask_for_encryption";
    }

    @Override
    protected boolean canSubmit() {
        // Hides the OK button, because the yes/no panel's callbacks are the only way forward
        // besides Cancel and Back.
        return false;
    }

}
