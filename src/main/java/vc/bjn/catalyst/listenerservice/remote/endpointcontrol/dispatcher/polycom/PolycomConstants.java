/*
 * Shared connection rate and API command strings that the Polycom dispatchers send to endpoints.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom;

@SuppressWarnings("WeakerAccess")
public interface PolycomConstants {
    int CONNECTION_SPEED = 1472;

    String COMMAND_MUTE_MIC = "mute near on";
    String COMMAND_UNMUTE_MIC = "mute near off";
    String COMMAND_IS_MIC_MUTED = "mute near get";
    String COMMAND_HANGUP = "hangup all";
}
