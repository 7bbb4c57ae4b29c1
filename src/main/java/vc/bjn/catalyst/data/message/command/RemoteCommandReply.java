package vc.bjn.catalyst.data.message.command;

import vc.bjn.catalyst.common.exceptions.ListenerServiceException;

/**
 * The reply to a {@link RemoteCommand}: its result, or the exception that ended it.
 */
public class RemoteCommandReply<R> {

	private R result;
	/**
	 * Null on success; Void commands leave the result null as well.
	 */
	private ListenerServiceException exception;

	public R getResult() {
		return result;
	}

	public void setResult(R result) {
		this.result = result;
	}

	public ListenerServiceException getException() {
		return exception;
	}

	public void setException(ListenerServiceException exception) {
		this.exception = exception;
	}
}
