package vc.bjn.catalyst.listenerservice.remote.http.handlers;

import org.glassfish.grizzly.http.server.HttpHandler;

/**
 * An HTTP handler bean that {@link vc.bjn.catalyst.listenerservice.config.HttpServerConfig}
 * registers on the program's HTTPS server.
 */
public abstract class HttpHandlerBean extends HttpHandler {

	/**
	 * @return the URL pattern the handler serves, e.g. <code>/EWS/Exchange.asmx</code>
	 */
	public abstract String getMapping();
}
