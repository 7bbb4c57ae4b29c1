package com.microsoft.schemas.exchange.services._2006.messages;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.client.Stub;
import org.apache.axis2.context.ConfigurationContext;

/**
 * Stand-in for the generated Exchange Web Services client stub, which cannot be had: sends the
 * operations of {@link ExchangeServices} as SOAP through its Axis2 {@link ServiceClient}.
 */
public class ExchangeServicesStub extends Stub implements ExchangeServices {

	private static final String ACTION_PREFIX = "http://schemas.microsoft.com/exchange/services/2006/messages/";

	public ExchangeServicesStub(ConfigurationContext configurationContext, String targetEndpoint) throws AxisFault {
		// Anonymous service here; generated stubs pass one declaring their operations.
		_serviceClient = new ServiceClient(configurationContext, null);
		_serviceClient.setTargetEPR(new EndpointReference(targetEndpoint));
	}

	@Override
	public OMElement findItem(OMElement findItem) throws AxisFault {
		_serviceClient.getOptions().setAction(ACTION_PREFIX + "FindItem");
		return _serviceClient.sendReceive(findItem);
	}
}
