package vc.bjn.catalyst.listenerservice.listener.delivery.webstomp.connection;

/**
 * How to reach one broker node over WebSocket STOMP. The setters return this, so options are built
 * in one expression.
 */
public class WebStompConnectionOptions {

    private String username;
    private String password;
    private String wsUri;
    /**
     * The broker node, sent as the X-node handshake header; null sends none.
     */
    private Integer node;

    public String getUsername() {
        return username;
    }

    public WebStompConnectionOptions setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    /**
     * @param password the password, encrypted with the username or, not recommended, plain
     */
    public WebStompConnectionOptions setPassword(String password) {
        // The value is stored as given. Nothing here encrypts or checks it.
        this.password = password;
        return this;
    }

    public String getWsUri() {
        return wsUri;
    }

    public WebStompConnectionOptions setWsUri(String wsUri) {
        this.wsUri = wsUri;
        return this;
    }

    public Integer getNode() {
        return node;
    }

    /**
     * node is an Integer, not an int, so that null can mean no X-node header.
     */
    public WebStompConnectionOptions setNode(Integer node) {
        this.node = node;
        return this;
    }

    /**
     * Leaves the password out, as the options are logged.
     */
    @Override
    public String toString() {
        // Any field added later that holds a secret must stay out of this string too.
        return "{wsUri=" + wsUri + ", username=" + username + ", node=" + node + "}";
    }
}
