package vc.bjn.catalyst.data.message.command;

/**
 * Mute or unmute the endpoint's microphone.
 */
public class SetMicrophoneMutedCommand extends RemoteCommand<Void> {

	/**
	 * true mutes, false unmutes; the default false unmutes.
	 */
	private boolean muted;

	public boolean isMuted() {
		return muted;
	}

	public void setMuted(boolean muted) {
		this.muted = muted;
	}
}
