/*
 * Tests an Exchange Web Services client by building one FindItem request by hand and sending it.
 * The result is discarded, because only whether the call succeeds matters, and a refused sign-in
 * is told apart from other faults.
 */
package vc.bjn.catalyst.listenerservice.remote.calendar.exchange.discovery;

import com.microsoft.schemas.exchange.services._2006.messages.ExchangeServices;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis2.AxisFault;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException.ExchangeDiscoveryException;

/**
 * Checks that an Exchange client can sign in and read the account's calendar.
 */
@Service
@Profile("default")
public class ExchangeDiscoveryService {

	private static final String MESSAGES = "http://schemas.microsoft.com/exchange/services/2006/messages";
	private static final String TYPES = "http://schemas.microsoft.com/exchange/services/2006/types";

	/**
	 * Makes one real call: a FindItem on the account's calendar.
	 *
	 * @throws ExchangeDiscoveryException
	 *             if Exchange refused the sign-in
	 * @throws AxisFault
	 *             if the call failed otherwise
	 */
	public void testExchangeClient(ExchangeServices client) throws ExchangeDiscoveryException, AxisFault {
		// Builds FindItem with Traversal set to Shallow, an ItemShape whose BaseShape is IdOnly,
		// and ParentFolderIds holding the distinguished calendar folder. Each element goes into
		// the messages (m) or types (t) namespace as declared here, and attributes are added with
		// no namespace.
		OMFactory factory = OMAbstractFactory.getOMFactory();
		OMNamespace messages = factory.createOMNamespace(MESSAGES, "m");
		OMNamespace types = factory.createOMNamespace(TYPES, "t");
		OMElement findItem = factory.createOMElement("FindItem", messages);
		findItem.addAttribute("Traversal", "Shallow", null);
		OMElement shape = factory.createOMElement("ItemShape", messages, findItem);
		factory.createOMElement("BaseShape", types, shape).setText("IdOnly");
		OMElement folder = factory.createOMElement("DistinguishedFolderId", types,
				factory.createOMElement("ParentFolderIds", messages, findItem));
		folder.addAttribute("Id", "calendar", null);
		try {
			client.findItem(findItem);
		} catch (AxisFault e) {
			// Only a fault whose message contains 401 becomes ExchangeDiscoveryException; a fault
			// with no message or any other text is rethrown unchanged.
			if (e.getMessage() != null && e.getMessage().contains("401")) {
				throw new ExchangeDiscoveryException("the sign-in was refused", e);
			}
			throw e;
		}
	}
}
