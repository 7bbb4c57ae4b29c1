package com.microsoft.schemas.exchange.services._2006.messages;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;

/**
 * Stand-in for the generated Exchange Web Services client interface, which cannot be had: only
 * the operation this program calls.
 */
public interface ExchangeServices {

	/**
	 * @param findItem
	 *            the FindItem element of the EWS messages namespace
	 * @return the FindItemResponse element
	 */
	OMElement findItem(OMElement findItem) throws AxisFault;
}
