/*
 * Endpoint control protocols, each with a default port and a default capability set derived from
 * the full EndpointCapability list.
 */
package vc.bjn.catalyst.common.enums;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import vc.bjn.doc.annotations.DocComment;

public enum ControlProtocol {
	@DocComment("works on most Cisco and Tandberg endpoints, excluding CTS/TX/IX")
	TANDBERG_HTTP(80),

	@DocComment("works on HDX and VSX")
	POLYCOM_HTTP_HDX(80),

	@DocComment("works on RealPresence Group series")
	POLYCOM_HTTP_REALPRESENCE(443),

	@DocComment("works on Room, Express, and Team")
	LIFESIZE_SSH(22),

	@DocComment("works on Icon")
	LIFESIZE_HTTP_ICON(443),

	@DocComment("requires Tely firmware 4.5 and a Tely Device API license")
	TELY_HTTP(8443),

	@DocComment("integrates with custom implementations using a well-defined REST service")
	MESH(443),

	@DocComment("requires StarLeaf Support to enable the Endpoint API Option for each Endpoint you want to use")
	STARLEAF_HTTP(23456),

	@DocComment("works on IX5000")
	CISCO_IX_SSH_SOAP(9501),

	;

	/**
	 * Several constants share a port, such as 80 or 443, so the port alone does not identify a
	 * protocol.
	 */
	private final int defaultControlPort;

	ControlProtocol(int defaultControlPort) {
		this.defaultControlPort = defaultControlPort;
	}

	/**
	 * @return the default port on which this <code>protocol</code> runs
	 */
	public int getDefaultControlPort() {
		return defaultControlPort;
	}

	/**
	 * The default set of {@link EndpointCapability}s for each
	 * {@link ControlProtocol}.
	 */
	public Set<EndpointCapability> getDefaultCapabilities() {
		// Builds a fresh HashSet on each call holding every EndpointCapability, then removes what
		// this protocol lacks, so callers may change the result freely.
		HashSet<EndpointCapability> capabilities = new HashSet<>();
		capabilities.addAll(Arrays.asList(EndpointCapability.values()));

		// CISCO_IX_SSH_SOAP drops MUTE_MICROPHONE, and TELY_HTTP, LIFESIZE_SSH and STARLEAF_HTTP
		// drop CALENDAR_PUSH. The other five keep everything, and so would a new constant with no
		// case here, since the switch has no default.
		switch (this) {
		case MESH:
		case TANDBERG_HTTP:
		case LIFESIZE_HTTP_ICON:
		case POLYCOM_HTTP_REALPRESENCE:
		case POLYCOM_HTTP_HDX:
			break;
		case CISCO_IX_SSH_SOAP:
			capabilities.remove(EndpointCapability.MUTE_MICROPHONE);
			break;
		case TELY_HTTP:
		case LIFESIZE_SSH:
		case STARLEAF_HTTP:
			capabilities.remove(EndpointCapability.CALENDAR_PUSH);
			break;
		}

		return capabilities;
	}
}
