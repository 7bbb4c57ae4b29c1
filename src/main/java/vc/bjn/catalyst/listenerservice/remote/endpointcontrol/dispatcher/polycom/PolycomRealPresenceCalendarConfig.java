/*
 * Holds an endpoint's calendar settings and turns them into the JSON body that Jackson writes for
 * this object. The setters implement PolycomCalendarConfig, and toJson reads the current fields
 * through the getters each time it runs, so the output reflects the most recent setter calls.
 * Construction fills every field, so no call order is required before serializing.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class PolycomRealPresenceCalendarConfig implements PolycomCalendarConfig {

    /**
     * Key for each entry's setting name in the "vars" array built by toJson.
     */
    private static final String NAME = "name";

    /**
     * Key for each entry's value. "cal.enabled" gets a JSON boolean and the other entries get
     * strings.
     */
    private static final String VALUE = "value";

    private boolean enabled;

    private String serverAddress;

    private String domain;

    private String username;

    private String password;

    private String mailboxAddress;

    public PolycomRealPresenceCalendarConfig() {
        // Starts disabled with empty strings, so every string var serializes as "" rather than
        // JSON null unless a setter later stores null.
        this(false,"","","","","");
    }

    public PolycomRealPresenceCalendarConfig(boolean enabled, String serverAddress, String domain, String username, String password, String mailboxAddress) {
        this.enabled = enabled;
        this.serverAddress = serverAddress;
        this.domain = domain;
        this.username = username;
        this.password = password;
        this.mailboxAddress = mailboxAddress;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    @Override
    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public void setDomain(String userDomain) {
       domain = userDomain;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    public String getMailboxAddress() {
        return mailboxAddress;
    }

    @Override
    public void setMailboxAddress(String mailboxAddress) {
        this.mailboxAddress = mailboxAddress;
    }

    @JsonValue
    public ObjectNode toJson(){
        ObjectNode configObject = new ObjectNode(JsonNodeFactory.instance);
        // Entries are appended in a fixed order, and the password is written as a plain value like
        // the others. Example for a default instance:
        // {"vars":[{"name":"cal.enabled","value":false},{"name":"cal.ews.server","value":""},...]}.
        ArrayNode varsArray = configObject.putArray("vars");

        varsArray.addObject().put(NAME, "cal.enabled").put(VALUE, isEnabled());
        varsArray.addObject().put(NAME, "cal.ews.server").put(VALUE, getServerAddress());
        varsArray.addObject().put(NAME, "cal.ews.domain").put(VALUE, getDomain());
        varsArray.addObject().put(NAME, "cal.ews.username").put(VALUE, getUsername());
        varsArray.addObject().put(NAME, "cal.ews.mailbox").put(VALUE, getMailboxAddress());
        varsArray.addObject().put(NAME, "cal.ews.password").put(VALUE, getPassword());

        return configObject;
    }
}
