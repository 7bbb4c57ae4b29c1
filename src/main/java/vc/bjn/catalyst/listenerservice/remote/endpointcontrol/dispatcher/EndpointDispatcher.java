package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import java.util.List;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.CallState;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;

/**
 * Carries out Relay's commands on the endpoints of one {@link ControlProtocol}.
 */
public interface EndpointDispatcher {

	/**
	 * bridgeAddress is what the endpoint is told to call.
	 */
	void dial(Endpoint endpoint, String bridgeAddress) throws ListenerServiceException.ExternalSystemException;

	void hangUp(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException;

	/**
	 * true mutes the microphone and false unmutes it.
	 */
	void setMicrophoneMuted(Endpoint endpoint, boolean shouldMute) throws ListenerServiceException.ExternalSystemException;

	/**
	 * Reports both whether a call is up and whether the microphone is muted.
	 */
	CallState getCallState(Endpoint endpoint) throws ListenerServiceException.ExternalSystemException;

	/**
	 * @param force
	 *            push even while the endpoint is in a call
	 * @return true when the meetings were pushed
	 */
	boolean pushMeetings(Endpoint endpoint, DialStyle dialStyle, List<Meeting> meetings, boolean force)
			throws ListenerServiceException.ExternalSystemException;

	/**
	 * Tells which endpoints this dispatcher takes.
	 */
	ControlProtocol getControlProtocol();
}
