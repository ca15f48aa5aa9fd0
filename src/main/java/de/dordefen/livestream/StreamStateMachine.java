/*
 * Drives the controller through the broadcast, connection, DLOC list, live data and test states
 * using one transition table that all instances share and that is built once when the class loads.
 * The static block first gives every state its common exits, then adds each specific edge; a later
 * entry for the same state and event replaces an earlier one. Each instance keeps only its current
 * state, starting at IDLE, and applyEvent is the only method that changes it.
 */
package de.dordefen.livestream;

import java.util.EnumMap;
import java.util.Map;

/**
 * The controller's state machine. applyEvent moves to the state that the transition table gives
 * for the current state and the event, and throws when the current state has no transition for
 * it. Events travel as their ordinal inside one process.
 */
public class StreamStateMachine {

    public enum Event {
        epsilon, error, telegram, telegram2, address, udp_timeout, async_reset, start, stop, refresh, term,
        dloc, dloc_test, dloc_list, live_data, start_test_data, stop_test_data, next_pretest, delayed_test_timeout, test_stopped
    }

    public enum State {
        IDLE, TERM, ERROR, send_broadcast, AWAIT_BC, create_writer, REQ_DLOC_LIST, PARSE_DLOC_LIST, SELECT,
        start_streaming, live0, PARSE_LIVE_DATA, live, STOP,
        start_testing, send_stopp_1, send_start, await_packet1, parse_pretestpacket, send_stopp_2, settle_stopp_2, pretest_done,
        send_start_3, parse_testpacket, send_stop_3
    }

    private static final Map<State, Map<Event, State>> transitions = new EnumMap<>(State.class);

    /**
     * Adds one edge per event to the row of from, creating an empty row on first use; an event
     * already in the row is overwritten.
     */
    private static void on(State from, State to, Event... events) {
        Map<Event, State> row = transitions.computeIfAbsent(from, s -> new EnumMap<>(Event.class));
        for (Event e : events) {
            row.put(e, to);
        }
    }

    static {
        // This loop touches every State, so each has a row and transitions.get(state) in
        // applyEvent never returns null; async_reset and term leave any state, even IDLE and TERM
        // themselves.
        for (State s : State.values()) {
            on(s, State.IDLE, Event.async_reset);
            on(s, State.TERM, Event.term);
            // every state after a connection exists falls back to ERROR on an error
            if (s.ordinal() >= State.create_writer.ordinal()) {
                on(s, State.ERROR, Event.error);
            }
        }
        on(State.IDLE, State.send_broadcast, Event.start);
        on(State.TERM, State.IDLE, Event.epsilon);
        on(State.ERROR, State.send_broadcast, Event.refresh);
        on(State.send_broadcast, State.AWAIT_BC, Event.epsilon);
        on(State.AWAIT_BC, State.create_writer, Event.address);
        on(State.AWAIT_BC, State.send_broadcast, Event.udp_timeout);
        on(State.AWAIT_BC, State.ERROR, Event.error);
        on(State.create_writer, State.REQ_DLOC_LIST, Event.epsilon);
        on(State.REQ_DLOC_LIST, State.PARSE_DLOC_LIST, Event.telegram);
        // Self-loops such as this one let several telegrams arrive in a row without leaving the
        // state.
        on(State.PARSE_DLOC_LIST, State.PARSE_DLOC_LIST, Event.telegram);
        on(State.PARSE_DLOC_LIST, State.SELECT, Event.dloc_list);
        on(State.SELECT, State.SELECT, Event.telegram);
        on(State.SELECT, State.REQ_DLOC_LIST, Event.refresh);
        on(State.SELECT, State.start_streaming, Event.dloc);
        // Both events lead into testing; start_testing then splits them, with epsilon going into
        // the pretest chain and start_test_data going straight to send_start_3.
        on(State.SELECT, State.start_testing, Event.dloc_test, Event.start_test_data);

        on(State.start_streaming, State.live0, Event.epsilon);
        on(State.live0, State.PARSE_LIVE_DATA, Event.telegram);
        on(State.PARSE_LIVE_DATA, State.PARSE_LIVE_DATA, Event.telegram);
        on(State.PARSE_LIVE_DATA, State.live, Event.live_data);
        on(State.live, State.PARSE_LIVE_DATA, Event.telegram);
        on(State.live0, State.STOP, Event.stop);
        on(State.PARSE_LIVE_DATA, State.STOP, Event.stop);
        on(State.live, State.STOP, Event.stop);
        on(State.STOP, State.SELECT, Event.epsilon);

        on(State.start_testing, State.send_stopp_1, Event.epsilon);
        on(State.start_testing, State.send_start_3, Event.start_test_data);
        on(State.send_stopp_1, State.send_start, Event.epsilon);
        on(State.send_start, State.await_packet1, Event.epsilon);
        on(State.await_packet1, State.parse_pretestpacket, Event.telegram);
        on(State.await_packet1, State.await_packet1, Event.telegram2, Event.stop_test_data);
        on(State.await_packet1, State.send_stopp_2, Event.delayed_test_timeout);
        on(State.parse_pretestpacket, State.parse_pretestpacket, Event.telegram, Event.telegram2, Event.stop_test_data);
        on(State.parse_pretestpacket, State.send_stopp_2, Event.delayed_test_timeout);
        on(State.send_stopp_2, State.settle_stopp_2, Event.telegram, Event.delayed_test_timeout);
        on(State.send_stopp_2, State.send_stopp_2, Event.telegram2);
        on(State.settle_stopp_2, State.settle_stopp_2, Event.telegram, Event.telegram2, Event.delayed_test_timeout);
        // settle_stopp_2 either loops back for another pretest on next_pretest or ends the
        // pretests on epsilon.
        on(State.settle_stopp_2, State.send_start, Event.next_pretest);
        on(State.settle_stopp_2, State.pretest_done, Event.epsilon);
        on(State.pretest_done, State.pretest_done, Event.telegram, Event.stop_test_data, Event.test_stopped);
        // From pretest_done a new test request goes back through start_testing, while telegram,
        // stop_test_data and test_stopped are absorbed in place.
        on(State.pretest_done, State.start_testing, Event.start_test_data, Event.dloc_test);

        on(State.send_start_3, State.parse_testpacket, Event.telegram);
        on(State.send_start_3, State.send_stop_3, Event.stop_test_data);
        on(State.parse_testpacket, State.parse_testpacket, Event.telegram);
        on(State.parse_testpacket, State.send_stop_3, Event.stop_test_data);
        on(State.send_stop_3, State.send_stop_3, Event.telegram);
        on(State.send_stop_3, State.pretest_done, Event.test_stopped);
    }

    /**
     * Per-instance state; the table above is static and shared by all instances.
     */
    private State state = State.IDLE;

    public State getState() {
        return state;
    }

    /**
     * Moves to the next state and returns a line for the log, such as
     * "SELECT --dloc--> start_streaming".
     * @throws IllegalStateException when the current state has no transition for the event
     */
    public String applyEvent(Event e) {
        // Example: in state live, telegram yields PARSE_LIVE_DATA and the line "live --telegram-->
        // PARSE_LIVE_DATA"; in state IDLE, telegram has no entry, so the method throws and leaves
        // state unchanged.
        State next = transitions.get(state).get(e);
        if (next == null) {
            throw new IllegalStateException("no transition from " + state.name() + " on " + e.name());
        }
        String line = state.name() + " --" + e.name() + "--> " + next.name();
        state = next;
        return line;
    }
}
