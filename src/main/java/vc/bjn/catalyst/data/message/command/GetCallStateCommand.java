package vc.bjn.catalyst.data.message.command;

import vc.bjn.catalyst.data.entity.CallState;

/**
 * Report whether the endpoint is in a call and whether its microphone is muted.
 */
public class GetCallStateCommand extends RemoteCommand<CallState> {
}
