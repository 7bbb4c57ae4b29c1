/*
 * Holds what the Listener Service needs to reach and drive one endpoint: its address and
 * credentials, the control protocol and port, and the settings that shape pushed meetings.
 * Handlers reads the control protocol to pick a dispatcher and the privacy mode to filter
 * meetings.
 */
package vc.bjn.catalyst.data.entity;

import java.net.InetAddress;

import vc.bjn.catalyst.common.enums.CalendarPushMode;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.EndpointMeetingPrivacyMode;
import vc.bjn.catalyst.common.enums.SignalingProtocol;

/**
 * A video-conferencing endpoint and what is needed to control it.
 */
public class Endpoint extends Asset {

	private InetAddress ipAddress;
	private String username;
	private String password;
	/**
	 * Handlers looks up its dispatcher by this value; a protocol no dispatcher serves makes a
	 * command fail with UnknownControlProtocol.
	 */
	private ControlProtocol controlProtocol;
	/**
	 * Null means the default port of the control protocol.
	 */
	private Integer controlPort;
	/**
	 * When null, SignalingProtocol.getForEndpoint returns its whenNone value.
	 */
	private SignalingProtocol signalingProtocol;
	private CalendarPushMode calendarPushMode;
	/**
	 * Null pushes meetings unfiltered; otherwise the mode's filter class is instantiated for each
	 * push and applied to the meetings.
	 */
	private EndpointMeetingPrivacyMode meetingPrivacyMode;

	public InetAddress getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(InetAddress ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public ControlProtocol getControlProtocol() {
		return controlProtocol;
	}

	public void setControlProtocol(ControlProtocol controlProtocol) {
		this.controlProtocol = controlProtocol;
	}

	public Integer getControlPort() {
		return controlPort;
	}

	public void setControlPort(Integer controlPort) {
		this.controlPort = controlPort;
	}

	public SignalingProtocol getSignalingProtocol() {
		return signalingProtocol;
	}

	public void setSignalingProtocol(SignalingProtocol signalingProtocol) {
		this.signalingProtocol = signalingProtocol;
	}

	public CalendarPushMode getCalendarPushMode() {
		return calendarPushMode;
	}

	public void setCalendarPushMode(CalendarPushMode calendarPushMode) {
		this.calendarPushMode = calendarPushMode;
	}

	public EndpointMeetingPrivacyMode getMeetingPrivacyMode() {
		return meetingPrivacyMode;
	}

	public void setMeetingPrivacyMode(EndpointMeetingPrivacyMode meetingPrivacyMode) {
		this.meetingPrivacyMode = meetingPrivacyMode;
	}
}
