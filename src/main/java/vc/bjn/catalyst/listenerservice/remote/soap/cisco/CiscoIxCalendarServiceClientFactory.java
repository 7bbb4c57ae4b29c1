package vc.bjn.catalyst.listenerservice.remote.soap.cisco;

import com.cisco.ts.cdm.soap.calendarservice.CalendarServiceStub;

import java.net.URI;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.remote.soap.SoapClientFactory;

/**
 * Makes clients of the calendar service of Cisco IX endpoints, with WS-Addressing engaged. They
 * reach endpoints, so they go through the proxy when <code>proxy.dispatchers</code> is on.
 */
@Component
@Profile("default")
public class CiscoIxCalendarServiceClientFactory extends SoapClientFactory<CalendarServiceStub> {

	/**
	 * Shared Axis2 configuration, so every stub runs in the same Axis2 runtime.
	 */
	@Autowired
	private ConfigurationContext configurationContext;

	/**
	 * Off unless the property is set.
	 */
	@Value("${proxy.dispatchers:false}")
	private boolean shouldProxyDispatchers;

	/**
	 * @param soapUri
	 *            the service, or null where the borrower aims the client
	 */
	@Override
	protected CalendarServiceStub instantiateStub(URI soapUri) throws AxisFault {
		// A null URI is passed on as a null address rather than as the string "null".
		CalendarServiceStub stub = new CalendarServiceStub(configurationContext, soapUri == null ? null : soapUri.toString());
		// Engaged on every new stub before it is returned, so each pooled client carries
		// WS-Addressing from its first call.
		enableWSAddressing(stub);
		return stub;
	}

	@Override
	protected boolean shouldUseProxy() {
		// Read by the base factory when it builds each client.
		return shouldProxyDispatchers;
	}
}
