/*
 * Attaches authentication headers to outgoing Jersey 1 client requests by handing both credential
 * storage and header building to one StormAuthFilterBase kept for the filter's lifetime. The
 * setters and clear only forward to that delegate, so each request uses whatever credentials were
 * last set.
 */
package vc.bjn.catalyst.storm.client.jersey1;

import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.filter.ClientFilter;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import vc.bjn.catalyst.data.entity.AccessToken;
import vc.bjn.catalyst.storm.client.auth.StormAuthFilter;
import vc.bjn.catalyst.storm.client.auth.StormAuthFilterBase;

public class StormAuthFilterJersey1 extends ClientFilter implements StormAuthFilter {
    protected final StormAuthFilterBase stormAuthFilter;
    /**
     * The no-arg constructor calls this, so a subclass override runs before the subclass's own
     * fields are initialized.
     */
    protected StormAuthFilterBase createFilter() { return new StormAuthFilterBase(); }

    public StormAuthFilterJersey1() { stormAuthFilter = createFilter(); }

    /**
     * Chains to this() first so the delegate exists before credentials are stored in it.
     */
    public StormAuthFilterJersey1(String username, byte[] password)
    { this(); setCredentials(username, password); }

    public StormAuthFilterJersey1(String username, String password)
    { this(); setCredentials(username, password); }

    public StormAuthFilterJersey1(String relayAccessToken)
    { this(); setCredentials(relayAccessToken); }

    @Override
    public ClientResponse handle(ClientRequest req) throws ClientHandlerException {

        MultivaluedMap<String, Object> headers = req.getHeaders();

        // Headers are added only when the delegate allows it, and a null map adds nothing; putAll
        // replaces any existing values under the same keys.
        if (stormAuthFilter.shouldAddHeader(headers)) {
            Map<String, List<Object>> headersToAdd = stormAuthFilter.createHeader();
            if (headersToAdd != null) {
                headers.putAll(headersToAdd);
            }
        }

        // The request always continues down the chain, with or without added headers.
        return getNext().handle(req);
    }

    @Override
    public void setCredentials(String username, byte[] password) {
        stormAuthFilter.setCredentials(username, password);
    }

    @Override
    public void setCredentials(final String username, final String password) {
        stormAuthFilter.setCredentials(username, password);
    }

    @Override
    public void setCredentials(final String relayAccessToken) {
        stormAuthFilter.setCredentials(relayAccessToken);
    }

    @Override
    public void setCredentials(final AccessToken accessToken) {
        stormAuthFilter.setCredentials(accessToken);
    }

    @Override
    public void clear() { stormAuthFilter.clear(); }
}
