package com.cisco.ts.cdm.soap.calendarservice;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.client.Stub;
import org.apache.axis2.context.ConfigurationContext;

/**
 * Stand-in for the generated Cisco IX calendar service client stub, which cannot be had: an Axis2
 * {@link ServiceClient} aimed at the endpoint's calendar service.
 */
public class CalendarServiceStub extends Stub implements CalendarService {

	/**
	 * @param targetEndpoint
	 *            the service's address, or null to set it later on the service client
	 */
	public CalendarServiceStub(ConfigurationContext configurationContext, String targetEndpoint) throws AxisFault {
		// Anonymous Axis2 service here; generated stubs register their operations.
		_serviceClient = new ServiceClient(configurationContext, null);
		if (targetEndpoint != null) {
			_serviceClient.setTargetEPR(new EndpointReference(targetEndpoint));
		}
	}
}
