package vc.bjn.catalyst.common.enums;

import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * The call signaling protocol an endpoint dials with.
 */
public enum SignalingProtocol {
	H323,
	SIP;

	/**
	 * Picks the value matching the endpoint's signaling protocol.
	 *
	 * @return whenNone when the endpoint has no signaling protocol
	 */
	public static <T> T getForEndpoint(Endpoint endpoint, T whenNone, T whenH323, T whenSip) {
		// A null endpoint throws NullPointerException; a null protocol returns whenNone rather
		// than failing in the switch.
		if (endpoint.getSignalingProtocol() == null) {
			return whenNone;
		}
		switch (endpoint.getSignalingProtocol()) {
		case H323:
			return whenH323;
		case SIP:
			return whenSip;
		default:
			return whenNone;
		}
	}
}
