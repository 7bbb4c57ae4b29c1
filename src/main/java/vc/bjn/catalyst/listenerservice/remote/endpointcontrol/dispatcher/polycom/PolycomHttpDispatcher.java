/*
 * Base for the Polycom HTTP dispatchers that fills a calendar config before it is pushed to an
 * endpoint. populateCalendarConfig always sets the enabled flag. Only when push is on does it load
 * a calendar user for the endpoint, resolve this server's address, and fill in the server, domain,
 * credentials and mailbox. Subclasses decide how the listening ports shape the server address.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom;

import java.net.UnknownHostException;
import java.util.Set;

import org.apache.commons.lang.RandomStringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.config.HttpServerConfig;
import vc.bjn.catalyst.listenerservice.remote.LocalHostResolver;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.AbstractHttpDispatcher;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.UserDetails;
import vc.bjn.catalyst.listenerservice.remote.http.security.ntlm.server.UserDetailsService;

public abstract class PolycomHttpDispatcher<EndpointState> extends AbstractHttpDispatcher<EndpointState> {

    @Autowired
    private UserDetailsService userDetailsService;

    @Autowired
    private HttpServerConfig httpServerConfig;

    @Value("${http.server.host:}")
    private String httpServerHost;

    protected void populateCalendarConfig(Endpoint endpoint, PolycomCalendarConfig calendarConfig, boolean enableCalendarPush) throws UnknownHostException {
        calendarConfig.setEnabled(enableCalendarPush);

        if (enableCalendarPush) {
            final UserDetails calendarUser = getCalendarUser(endpoint);

            // A configured http.server.host wins. An empty or blank value falls back to resolving
            // the local host, which can throw UnknownHostException to the caller.
            final String hostAddress = StringUtils.hasText(httpServerHost) ? httpServerHost : LocalHostResolver.resolveLocalHost().getHostAddress();
            calendarConfig.setServerAddress(getCalendarServerAddress(hostAddress, httpServerConfig.getSuccessfulListeningPorts()));
            calendarConfig.setDomain(calendarUser.getDomain());
            calendarConfig.setUsername(calendarUser.getUsername());
            calendarConfig.setPassword(calendarUser.getPassword());
            calendarConfig.setMailboxAddress(getCalendarMailboxAddress(endpoint));

            // This runs after setPassword has already copied the password into the config.
            calendarUser.clearPassword();
        }
    }

    protected abstract String getCalendarServerAddress(String hostAddress, Set<Integer> successfulListeningPorts);

    private String getCalendarMailboxAddress(Endpoint endpoint) {
        return endpoint.getId() + "@endpoints.relay.example";
    }

    private UserDetails getCalendarUser(Endpoint endpoint) {
        // The domain is 15 random letters, so each call passes loadUser a fresh domain. The
        // endpoint id serves as the username.
        final String domain = RandomStringUtils.random(15, true, false);
        final String username = endpoint.getId();
        return userDetailsService.loadUser(username, domain);
    }
}
