/*
 * Checked scheduling error with protected constructors, so it is thrown as
 * CalendarServerException, which wraps a cause and an optional endpoint.
 */
package vc.bjn.catalyst.common.exceptions;

import vc.bjn.catalyst.data.entity.Endpoint;

public class SchedulingException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public static class CalendarServerException extends SchedulingException {
		private static final long serialVersionUID = 1L;

		public CalendarServerException(Throwable cause) {
			// Passes a null endpoint, so readers of the endpoint field must handle null.
			this(cause, null);
		}

		public CalendarServerException(Throwable cause, Endpoint endpoint) {
			super(cause);
			this.endpoint = endpoint;
		}
		
		public final Endpoint endpoint;
	}

	protected SchedulingException(String string) {
		super(string);
	}

	protected SchedulingException(Throwable cause) {
		super(cause);
	}
}
