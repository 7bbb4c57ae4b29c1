/*
 * Routes each remote command to the handler registered for its exact class and to the dispatcher
 * serving its endpoint's control protocol, and returns what that handler produced. The constructor
 * fills the handler table and indexDispatchers fills the dispatcher table after injection, so
 * handle needs both to have run. A meeting push first narrows the meetings by the endpoint's
 * privacy mode, then records that narrowed list by endpoint id for getPushedMeetings. Both
 * failures raised by handle carry this service's version.
 */
package vc.bjn.catalyst.listenerservice.handler;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.command.DialCommand;
import vc.bjn.catalyst.data.message.command.GetCallStateCommand;
import vc.bjn.catalyst.data.message.command.HangUpCommand;
import vc.bjn.catalyst.data.message.command.PushMeetingsCommand;
import vc.bjn.catalyst.data.message.command.RemoteCommand;
import vc.bjn.catalyst.data.message.command.SetMicrophoneMutedCommand;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.EndpointDispatcher;

/**
 * Carries out each kind of command through the dispatcher of the endpoint's control protocol, and
 * keeps the meetings last pushed to each endpoint for the Pseudo-Exchange Web Service.
 */
@Component
@Profile("default")
public class Handlers {

    /**
     * Every EndpointDispatcher bean; read once by indexDispatchers to build the table below.
     */
    @Autowired
    private List<EndpointDispatcher> dispatcherList;

    /**
     * Empty when the property is not set.
     */
    @Value("${listenerServiceId:}")
    private String listenerServiceId;

    /**
     * Written only in indexDispatchers and read by handle afterwards.
     */
    private final Map<ControlProtocol, EndpointDispatcher> dispatchers = new HashMap<>();

    /**
     * Keyed by the exact command class; filled once in the constructor.
     */
    private final Map<Class<?>, CommandHandler<?>> handlers = new HashMap<>();

    /**
     * The meetings last pushed to each endpoint, after its privacy mode, by endpoint id.
     */
    private final Map<String, List<Meeting>> pushedMeetings = new ConcurrentHashMap<>();

    /**
     * Carries out one kind of command.
     */
    private abstract static class CommandHandler<C extends RemoteCommand<?>> {
        /**
         * The returned object is the command's result; null for the commands whose result type is
         * Void.
         */
        abstract Object handle(C command, EndpointDispatcher dispatcher) throws ListenerServiceException;
    }

    public Handlers() {
        handlers.put(DialCommand.class, new CommandHandler<DialCommand>() {
            @Override
            Object handle(DialCommand command, EndpointDispatcher dispatcher) throws ListenerServiceException {
                dispatcher.dial(command.getEndpoint(), command.getBridgeAddress());
                return null;
            }
        });
        handlers.put(HangUpCommand.class, new CommandHandler<HangUpCommand>() {
            @Override
            Object handle(HangUpCommand command, EndpointDispatcher dispatcher) throws ListenerServiceException {
                dispatcher.hangUp(command.getEndpoint());
                return null;
            }
        });
        handlers.put(SetMicrophoneMutedCommand.class, new CommandHandler<SetMicrophoneMutedCommand>() {
            @Override
            Object handle(SetMicrophoneMutedCommand command, EndpointDispatcher dispatcher) throws ListenerServiceException {
                dispatcher.setMicrophoneMuted(command.getEndpoint(), command.isMuted());
                return null;
            }
        });
        handlers.put(GetCallStateCommand.class, new CommandHandler<GetCallStateCommand>() {
            @Override
            Object handle(GetCallStateCommand command, EndpointDispatcher dispatcher) throws ListenerServiceException {
                return dispatcher.getCallState(command.getEndpoint());
            }
        });
        handlers.put(PushMeetingsCommand.class, new CommandHandler<PushMeetingsCommand>() {
            @Override
            Object handle(PushMeetingsCommand command, EndpointDispatcher dispatcher) throws ListenerServiceException {
                Endpoint endpoint = command.getEndpoint();
                // A null list is treated as empty, so the filter and the dispatcher always get a
                // list.
                List<Meeting> meetings = command.getMeetings() == null ? Collections.<Meeting>emptyList() : command.getMeetings();
                if (endpoint.getMeetingPrivacyMode() != null) {
                    try {
                        // The filter class is created through its no-argument constructor for each
                        // push; the result is a new list of new Meeting copies.
                        meetings = endpoint.getMeetingPrivacyMode().getFilterClass().newInstance().filter(meetings);
                    } catch (ReflectiveOperationException e) {
                        // Any failure to create the filter ends the push before anything is
                        // recorded or sent.
                        throw new ListenerServiceException("Unable to apply the privacy mode " + endpoint.getMeetingPrivacyMode(), e);
                    }
                }
                // Replaces what was recorded for the endpoint before; storing the filtered list
                // means getPushedMeetings shows only what the privacy mode lets through.
                pushedMeetings.put(endpoint.getId(), meetings);
                return dispatcher.pushMeetings(endpoint, command.getDialStyle(), meetings, command.isForce());
            }
        });
    }

    @PostConstruct
    public void indexDispatchers() {
        // Two dispatchers with the same control protocol leave only the later one in the list.
        for (EndpointDispatcher dispatcher : dispatcherList) {
            dispatchers.put(dispatcher.getControlProtocol(), dispatcher);
        }
    }

    /**
     * @return the command's result
     * @throws ListenerServiceException.NoSuchHandler for a command this version does not know
     * @throws ListenerServiceException.UnknownControlProtocol for an endpoint no dispatcher serves
     */
    @SuppressWarnings("unchecked")
    public Object handle(RemoteCommand<?> command) throws ListenerServiceException {
        // Looked up by getClass, so a subclass of a registered command finds no handler; the cast
        // holds because each handler is stored under its own command class.
        CommandHandler<RemoteCommand<?>> handler = (CommandHandler<RemoteCommand<?>>) handlers.get(command.getClass());
        if (handler == null) {
            throw new ListenerServiceException.NoSuchHandler(command.getClass().getSimpleName(), getVersion());
        }
        // Checked after the handler, so an unknown command is reported as NoSuchHandler even when
        // its protocol is unknown too.
        EndpointDispatcher dispatcher = dispatchers.get(command.getEndpoint().getControlProtocol());
        if (dispatcher == null) {
            throw new ListenerServiceException.UnknownControlProtocol(getVersion());
        }
        return handler.handle(command, dispatcher);
    }

    /**
     * @return the meetings last pushed to the endpoint, none when nothing was pushed
     */
    public List<Meeting> getPushedMeetings(String endpointId) {
        List<Meeting> meetings = pushedMeetings.get(endpointId);
        // The stored list itself is returned; the map being concurrent lets pushes and reads run
        // on different threads.
        return meetings == null ? Collections.<Meeting>emptyList() : meetings;
    }

    public String getListenerServiceId() {
        return listenerServiceId;
    }

    /**
     * @return the version of this Listener Service, from its jar
     */
    public String getVersion() {
        // Read from the jar manifest of this class's package; null when the manifest gives no
        // implementation version.
        return Handlers.class.getPackage().getImplementationVersion();
    }
}
