/*
 * Supplies the two hooks the SoapClientFactory base needs for Exchange Web Services: the Axis2
 * stub, built on the shared configuration context, and whether that stub goes through the proxy.
 */
package vc.bjn.catalyst.listenerservice.remote.soap.exchange;

import com.microsoft.schemas.exchange.services._2006.messages.ExchangeServicesStub;

import java.net.URI;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.remote.soap.SoapClientFactory;

/**
 * Makes Exchange Web Services clients, through the proxy when <code>proxy.exchange</code> is on.
 */
@Component
@Profile("default")
public class ExchangeClientFactory extends SoapClientFactory<ExchangeServicesStub> {

	@Autowired
	private ConfigurationContext configurationContext;

	/**
	 * Defaults to false when proxy.exchange is absent from the configuration.
	 */
	@Value("${proxy.exchange:false}")
	private boolean shouldProxyExchange;

	@Override
	protected ExchangeServicesStub instantiateStub(URI soapUri) throws AxisFault {
		// A null soapUri cannot be passed here, since toString would throw NullPointerException,
		// so every Exchange client needs its server up front.
		return new ExchangeServicesStub(configurationContext, soapUri.toString());
	}

	@Override
	protected boolean shouldUseProxy() {
		return shouldProxyExchange;
	}
}
