/*
 * Checked exception hierarchy for Listener Service failures, ranging from unreachable or timed-out
 * remote systems to bad commands and offline listeners. ExternalSystemException adds the remote
 * system's id, name and address, ExternalSystemResponseException also adds the raw request and
 * response text, and ForwardsCompatibility adds a Listener Service version. Subclasses build their
 * messages from endpoints, usernames or command names when constructed, and most also have a
 * message-only constructor.
 */
package vc.bjn.catalyst.common.exceptions;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.command.RemoteCommand;

/**
 * Jackson writes a type id relative to this base class, so a reader can rebuild the exact
 * subclass. The ignored properties keep cause, stack trace, suppressed exceptions and the
 * localized message out of the JSON.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS)
@JsonIgnoreProperties({ "cause", "stackTrace", "suppressed", "localizedMessage" })
public class ListenerServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	// Credentials failure. When built from an Endpoint, its message names the username and whether
	// a password was set, never the password text.
	public static class AuthenticationFailed extends ListenerServiceException.ExternalSystemResponseException {
		private static final long serialVersionUID = 1L;

		protected AuthenticationFailed(String message) {
			super(message);
		}

		public AuthenticationFailed(Throwable cause, Endpoint endpoint, String username, boolean hasPassword,
				String request, String response) {
			// Example: username admin with no password gives "Authentication failed with username
			// admin (a password was not used)". Remote id, name and address go in as null and are
			// then filled from the endpoint by setExternalSystem.
			super("Authentication failed with username " + username + " (a password "
					+ (hasPassword ? "was" : "was not") + " used)", cause, null, null, null, request, response);
			this.setExternalSystem(endpoint);
		}

		public AuthenticationFailed(Throwable cause, Endpoint endpoint, String request, String response) {
			// Treats the password as used only when it is non-null and non-empty. The endpoint
			// must be non-null, since it is dereferenced before anything else runs.
			this(cause, endpoint, endpoint.getUsername(),
					endpoint.getPassword() != null && !endpoint.getPassword().isEmpty(), request, response);
		}

		public AuthenticationFailed(String message, Throwable cause, String username, boolean hasPassword,
				String remoteId, String remoteName, String remoteAddress, String remoteRequest, String remoteResponse) {
			// Uses the message as given and takes the remote identity as plain strings instead of
			// reading it from an Endpoint.
			super(message, cause, remoteId, remoteName, remoteAddress, remoteRequest, remoteResponse);
		}
	}

	public static class IncorrectlyEncryptedPassword extends ListenerServiceException {
		private static final long serialVersionUID = 1L;

		public String username;
		public String serviceName;

		protected IncorrectlyEncryptedPassword(String message) {
			super(message);
		}

		public IncorrectlyEncryptedPassword(String username, String serviceName, Throwable cause) {
			// Example: username bob and service mail give "Password for mail was encrypted
			// incorrectly, please re-encrypt the password with the username bob".
			super("Password for " + serviceName
					+ " was encrypted incorrectly, please re-encrypt the password with the username " + username, cause);
			this.username = username;
			this.serviceName = serviceName;
		}
	}

	// Base for NoSuchHandler and UnknownControlProtocol, pairing the message with the Listener
	// Service version string supplied by the caller.
	public static class ForwardsCompatibility extends ListenerServiceException {

		private static final long serialVersionUID = 1L;

		public String listenerServiceVersion;

		protected ForwardsCompatibility(String message) {
			super(message);
		}

		public ForwardsCompatibility(String message, String listenerServiceVersion) {
			super(message);
			this.listenerServiceVersion = listenerServiceVersion;
		}
	}

	public static class ExternalSystemUnreachable extends ListenerServiceException.ExternalSystemException {
		private static final long serialVersionUID = 1L;

		protected ExternalSystemUnreachable(String message) {
			super(message);
		}

		public ExternalSystemUnreachable(String message, Throwable cause, Endpoint endpoint) {
			// The message is composed from the endpoint's name and host address, so both the
			// endpoint and its IP address must be non-null here, whereas setExternalSystem on its
			// own accepts a null IP address.
			super(endpoint.getName() + " (" + endpoint.getIpAddress().getHostAddress()
					+ ") is not reachable from the Listener Service", cause);
			this.setExternalSystem(endpoint);
		}

		public ExternalSystemUnreachable(String message, Throwable cause, String remoteId, String remoteName, String remoteAddress) {
			// Example: name room-a at address host-a gives "room-a (host-a) is not reachable from
			// the Listener Service".
			super(remoteName
					+ " (" + remoteAddress
					+ ") is not reachable from the Listener Service", cause, remoteId, remoteName, remoteAddress);
		}
	}

	// Adds the remote system's identity. The fields are set either through the identity
	// constructor or later through setExternalSystem, and otherwise stay null.
	public static class ExternalSystemException extends ListenerServiceException {
		private static final long serialVersionUID = 1L;
		
		public ExternalSystemException(String message) {
			super(message);
		}

		protected ExternalSystemException(String message, Throwable cause) {
			super(message, cause);
		}

		protected ExternalSystemException(String message, Throwable cause, String remoteId, String remoteName, String remoteAddress) {
			this(message, cause);
			this.remoteId = remoteId;
			this.remoteName = remoteName;
			this.remoteAddress = remoteAddress;
		}

		/**
		 * Copies id and name and turns the IP address into its textual host address, leaving the
		 * address null when the endpoint has none. Returns this so the call can be chained after
		 * construction.
		 */
		public ExternalSystemException setExternalSystem(Endpoint endpoint) {
			this.remoteId = endpoint.getId();
			this.remoteName = endpoint.getName();
			this.remoteAddress = (endpoint.getIpAddress() == null) ? null : endpoint.getIpAddress().getHostAddress();
			return this;
		}

		public String remoteId;
		public String remoteName;
		public String remoteAddress;
	}

	// Adds the raw request and response text exchanged with the remote system; both stay null
	// after the message-only constructor.
	public static class ExternalSystemResponseException extends ListenerServiceException.ExternalSystemException {

		private static final long serialVersionUID = 1L;
		public String remoteRequest;
		public String remoteResponse;

		protected ExternalSystemResponseException(String message) {
			super(message);
		}

		public ExternalSystemResponseException(String message, Throwable cause, String remoteId, String remoteName, String remoteAddress, String remoteRequest, String remoteResponse) {
			super(message, cause, remoteId, remoteName, remoteAddress);
			this.remoteRequest = remoteRequest;
			this.remoteResponse = remoteResponse;
		}

		public ExternalSystemResponseException(String message, Throwable cause, Endpoint endpoint, String remoteRequest, String remoteResponse) {
			super(message, cause);
			this.setExternalSystem(endpoint);
			this.remoteRequest = remoteRequest;
			this.remoteResponse = remoteResponse;
		}
	}

	public static class Unavailable extends ListenerServiceException.ExternalSystemResponseException {
		private static final long serialVersionUID = 1L;

		protected Unavailable(String message) {
			super(message);
		}

		public Unavailable(String message, Throwable cause, Endpoint endpoint, String remoteRequest, String remoteResponse) {
			// Example: message "busy" gives "Endpoint is unavailable, it responded with busy".
			super("Endpoint is unavailable, it responded with " + message, cause, endpoint, remoteRequest, remoteResponse);
		}
	}

	public static class CommandTimedOut extends ListenerServiceException {
		private static final long serialVersionUID = 1L;

		protected CommandTimedOut(String message) {
			super(message);
		}

		/**
		 * Calls the no-argument super constructor, so getMessage and getCause return null and only
		 * the command identifies the timeout.
		 */
		public CommandTimedOut(RemoteCommand<?> command) {
			this.command = command;
		}

		public RemoteCommand<?> command;
	}

	public static class ExternalSystemTimedOut extends ListenerServiceException.ExternalSystemException {

		private static final long serialVersionUID = 1L;

		protected ExternalSystemTimedOut(String message) {
			super(message);
		}

		public ExternalSystemTimedOut(Throwable cause, String remoteId, String remoteName, String remoteAddress) {
			// Example: remote name room-a at host-a gives "Connection from Listener Service to
			// room-a (host-a) timed out".
			super("Connection from Listener Service to " + remoteName + " (" + remoteAddress
					+ ") timed out", cause, remoteId, remoteName, remoteAddress);
		}

		public ExternalSystemTimedOut(String message, Throwable cause, Endpoint endpoint) {
			// Builds the text from the endpoint's name and host address, so a null IP address
			// throws NullPointerException before setExternalSystem runs.
			super("Connection from Listener Service to "
					+ endpoint.getName() + " (" + endpoint.getIpAddress().getHostAddress()
					+ ") timed out", cause);
			this.setExternalSystem(endpoint);
		}
	}

	public static class ExchangeDiscoveryException extends ListenerServiceException {

		private static final long serialVersionUID = 1L;

		public ExchangeDiscoveryException(String message, Throwable cause) {
			super(message, cause);
		}

		public ExchangeDiscoveryException(String message) {
			super(message);
		}
	}

	public static class EndpointHasNoListenerService extends ListenerServiceException {
		private static final long serialVersionUID = 1L;

		protected EndpointHasNoListenerService(String message) {
			super(message);
		}

		public EndpointHasNoListenerService(Endpoint endpoint) {
			// Passes an explicit null cause. Example: name room-a and id 7 give "Endpoint room-a
			// (id=7) has no associated Listener Service, so the command cannot be sent".
			super("Endpoint " + endpoint.getName() + " (id=" + endpoint.getId()
					+ ") has no associated Listener Service, so the command cannot be sent", null);
			this.endpoint = endpoint;
		}

		public Endpoint endpoint;
	}

	public static class ListenerOffline extends ListenerServiceException {
		private static final long serialVersionUID = 1L;

		protected ListenerOffline(String message) {
			super(message);
		}

		public ListenerOffline() {
			super("Listener Service is offline");
		}
	}

	public static class MessagingException extends ListenerServiceException {
		private static final long serialVersionUID = 1L;

		protected MessagingException(String message) {
			super(message);
		}

		public MessagingException(RemoteCommand<?> command, Throwable cause) {
			// Throwable's cause-only constructor sets the message to cause.toString(), or to null
			// when the cause is null.
			super(cause);
			this.command = command;
		}

		public RemoteCommand<?> command;
	}

	public static class NoSuchHandler extends ListenerServiceException.ForwardsCompatibility {
		private static final long serialVersionUID = 1L;

		protected NoSuchHandler(String message) {
			super(message);
		}

		public NoSuchHandler(String commandName, String listenerServiceVersion) {
			// Example: command name reboot gives the message "no handler for command reboot", and
			// the name is also kept in commandName.
			super("no handler for command " + commandName, listenerServiceVersion);
			this.commandName = commandName;
		}

		public String commandName;
	}

	public static class BadCommand extends ListenerServiceException {
		private static final long serialVersionUID = 1L;

		protected BadCommand(String message) {
			super(message);
		}

		public BadCommand(String body, Exception e) {
			super(e);
			this.body = body;
		}

		public BadCommand(byte[] body, Exception e) {
			super(e);
			// Decodes the bytes with the platform default charset, so non-ASCII bodies may read
			// differently from host to host.
			this.body = new String(body);
		}

		public String body;
	}

	public static class UnknownControlProtocol extends ListenerServiceException.ForwardsCompatibility {
		private static final long serialVersionUID = 1L;

		public UnknownControlProtocol(String listenerServiceVersion) {
			// Always uses the fixed message "unknown ControlProtocol" along with the caller's
			// version.
			super("unknown ControlProtocol", listenerServiceVersion);
		}
	}

	public static class SchedulingFailed extends ListenerServiceException.ExternalSystemException {

		/** serialVersionUID */
		private static final long serialVersionUID = 1L;

		protected SchedulingFailed(String message) {
			super(message);
		}

		public SchedulingFailed(String message, SchedulingException cause, String calendarSystemName, String calendarSystemAddress) {
			// The remote id is always the literal "calendarSystem", while name and address
			// describe the calendar system. The cause must be a SchedulingException.
			super(message, cause, "calendarSystem", calendarSystemName, calendarSystemAddress);
		}

	}

	public static class IncorrectlyProvisioned extends ListenerServiceException.ExternalSystemResponseException {

		private static final long serialVersionUID = 1L;

		protected IncorrectlyProvisioned(String message) {
			super(message);
		}

		public IncorrectlyProvisioned(String message, Throwable cause, Endpoint endpoint, String remoteRequest, String remoteResponse) {
			super(message, cause, endpoint, remoteRequest, remoteResponse);
		}
	}

	public static class VersionCheckException extends ListenerServiceException {

		/** serialVersionUID */
		private static final long serialVersionUID = 1L;

		public VersionCheckException(Throwable cause) {
			super(cause);
		}

		public VersionCheckException(String message) {
			super(message);
		}

	}

	private List<String> causeMessages;

	// Walks the cause chain starting from this exception, adding each cause's message in order but
	// not this exception's own message, so A caused by B caused by C yields [message of B, message
	// of C], and entries may be null. The list is cached after the first build. With no cause it
	// returns null and caches nothing, so the check runs again on each call.
	public final List<String> getCauseMessages() {
		if( causeMessages != null ) {
			return causeMessages;
		}
		if(this.getCause() != null) {
			causeMessages = new ArrayList<String>();
			Throwable cause = this;
			while(cause.getCause() != null) {
				cause = cause.getCause();
				causeMessages.add(cause.getMessage());
			}
			return causeMessages;
		}
		return null;
	}

	// Set by no constructor here, so it stays null unless assigned after construction.
	public String stacktrace;

	/**
	 * The ID of the Listener Service which threw this exception.
	 */
	public String listenerServiceId;

	// Hidden by the same-named fields in CommandTimedOut and MessagingException, whose
	// constructors assign their own field rather than this one.
	public RemoteCommand<?> command;

	public ListenerServiceException(Throwable cause) {
		super(cause);
	}

	public ListenerServiceException(String string, Throwable cause) {
		super(string, cause);
	}

	public ListenerServiceException(String string) {
		super(string);
	}

	public ListenerServiceException() {
		super();
	}

}
