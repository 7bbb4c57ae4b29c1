package vc.bjn.catalyst.data.message.command;

/**
 * End the endpoint's calls.
 */
public class HangUpCommand extends RemoteCommand<Void> {
}
