/*
 * Hands out pooled Cisco calendar SOAP clients that already point at an endpoint the caller
 * chooses. borrowObject(URI) takes a client from the inherited pool and sets its target address.
 * It then either applies the self-signed SSL setup for https or clears the custom protocol
 * handler, so each borrow overwrites the endpoint settings left by the client's previous user.
 */
package vc.bjn.catalyst.listenerservice.remote.soap.cisco;

import com.cisco.ts.cdm.soap.calendarservice.CalendarService;
import com.cisco.ts.cdm.soap.calendarservice.CalendarServiceStub;

import java.net.URI;

import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.ServiceClient;

import vc.bjn.catalyst.listenerservice.remote.soap.SoapClientFactory;
import vc.bjn.catalyst.listenerservice.remote.soap.SoapClientPool;
import vc.bjn.catalyst.listenerservice.remote.soap.SoapPooledObjectFactory;

public class CiscoIxCalendarServiceClientPool extends SoapClientPool<CalendarService> {

    public CiscoIxCalendarServiceClientPool(CiscoIxCalendarServiceClientFactory calendarServiceClientFactory, int poolSize) {
        super(new SoapPooledObjectFactory<CalendarService>(calendarServiceClientFactory, null, null, null, null), poolSize);
    }

    public CalendarService borrowObject(URI soapUri) throws Exception {
        CalendarService calendarService = borrowObject();
        // The cast relies on the factory producing CalendarServiceStub instances; the
        // ServiceClient under the stub is what carries the endpoint and transport options.
        ServiceClient serviceClient = ((CalendarServiceStub) calendarService)._getServiceClient();
        serviceClient.setTargetEPR(new EndpointReference(soapUri.toString()));
        // The scheme check is case-sensitive, so only a lowercase "https" URI gets the SSL setup;
        // getPort() returns -1 for a URI written without an explicit port, and that -1 is what
        // gets passed on.
        if ("https".equals(soapUri.getScheme())) {
            SoapClientFactory.configureSelfSignedSSL(serviceClient, soapUri.getPort());
        } else {
            // getProperties() hands out a copy, so the handler is cleared where it is kept.
            serviceClient.getOptions().setProperty("CUSTOM_PROTOCOL_HANDLER", null);
        }
        return calendarService;
    }
}
