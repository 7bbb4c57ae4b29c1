/*
 * Collects HDX calendar settings as a map of form field names to string values, which the HDX
 * dispatcher posts as the form body of its calendaring page. Each setter writes one or more
 * fields. The constructor seeds every field, so the form is complete even when calendar push is
 * off.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom;

import java.util.HashMap;

import org.springframework.util.StringUtils;

public class PolycomHdxCalendarConfig extends HashMap<String, String> implements PolycomCalendarConfig {
    private static final long serialVersionUID = 1L;

    public PolycomHdxCalendarConfig() {
        setEnabled(false);
        setServerAddress("");
        setDomain("");
        setUsername("");
        setPassword("");
        setMailboxAddress("");
    }

    @Override
    public void setEnabled(boolean registerWithServer) {
        // Booleans are written capitalized, so true becomes "True" and false becomes "False".
        put("calendarregisterwithserver", StringUtils.capitalize(Boolean.toString(registerWithServer)));
    }

    @Override
    public void setServerAddress(String serverAddress) {
        put("calendarserver", serverAddress);
    }

    @Override
    public void setDomain(String userDomain) {
        put("calendardomain", userDomain);
    }

    @Override
    public void setUsername(String username) {
        put("calendaruser", username);
    }

    @Override
    public void setPassword(String password) {
        // A password also sets the change flag and writes the same value to the new, confirm and
        // current password fields.
        put("changecalendarpasswordpassword", StringUtils.capitalize(Boolean.TRUE.toString()));
        put("newcalendarpasswordpassword", password);
        put("confirmcalendarpasswordpassword", password);
        put("calendarpassword", password);
    }

    @Override
    public void setMailboxAddress(String mailboxAddress) {
        put("calendarresource", mailboxAddress);
    }
}
