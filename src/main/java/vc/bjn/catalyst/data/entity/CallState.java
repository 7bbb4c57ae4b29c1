package vc.bjn.catalyst.data.entity;

/**
 * Whether an endpoint is in a call and whether its microphone is muted.
 */
public class CallState {

	private boolean callActive;
	private boolean microphoneMuted;

	/**
	 * Leaves both flags false, meaning no call and an unmuted microphone, until the setters run.
	 */
	public CallState() {
	}

	public CallState(boolean callActive, boolean microphoneMuted) {
		this.callActive = callActive;
		this.microphoneMuted = microphoneMuted;
	}

	public boolean isCallActive() {
		return callActive;
	}

	public void setCallActive(boolean callActive) {
		this.callActive = callActive;
	}

	public boolean isMicrophoneMuted() {
		return microphoneMuted;
	}

	public void setMicrophoneMuted(boolean microphoneMuted) {
		this.microphoneMuted = microphoneMuted;
	}
}
