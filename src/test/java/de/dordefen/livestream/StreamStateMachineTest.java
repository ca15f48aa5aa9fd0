/*
 * Checks the transition table of StreamStateMachine by driving one machine through event sequences
 * and reading getState after chosen steps. Each test reaches its starting point with machineIn,
 * then applies more events one at a time. The last test shows that an event with no transition
 * throws IllegalStateException and leaves the state unchanged.
 */
package de.dordefen.livestream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import de.dordefen.livestream.StreamStateMachine.Event;
import de.dordefen.livestream.StreamStateMachine.State;

import org.junit.Test;

public class StreamStateMachineTest {

    /**
     * Applies the events in the given order to a fresh machine and drops the transition text that
     * each applyEvent returns. An event without a transition throws out of here, so every step of
     * a sequence must be accepted.
     */
    private static StreamStateMachine machineIn(Event... events) {
        StreamStateMachine machine = new StreamStateMachine();
        for (Event e : events) {
            machine.applyEvent(e);
        }
        return machine;
    }

    @Test
    public void discoveryLeadsToTheListAndALiveStream() {
        StreamStateMachine machine = machineIn(Event.start, Event.epsilon, Event.udp_timeout, Event.epsilon, Event.address,
                Event.epsilon, Event.telegram, Event.telegram, Event.dloc_list);
        assertEquals(State.SELECT, machine.getState());
        // applyEvent returns the transition it took as "FROM --event--> to".
        assertEquals("SELECT --dloc--> start_streaming", machine.applyEvent(Event.dloc));
        machine.applyEvent(Event.epsilon);
        machine.applyEvent(Event.telegram);
        machine.applyEvent(Event.live_data);
        assertEquals(State.live, machine.getState());
        machine.applyEvent(Event.stop);
        // stop followed by one epsilon leads back to SELECT, not to IDLE.
        machine.applyEvent(Event.epsilon);
        assertEquals(State.SELECT, machine.getState());
    }

    @Test
    public void pretestLoopsOverPhasesAndTestDataEndsInPretestDone() {
        StreamStateMachine machine = machineIn(Event.start, Event.epsilon, Event.address, Event.epsilon, Event.telegram,
                Event.dloc_list, Event.dloc_test, Event.epsilon, Event.epsilon, Event.epsilon, Event.telegram,
                Event.delayed_test_timeout, Event.telegram, Event.delayed_test_timeout, Event.next_pretest);
        assertEquals(State.send_start, machine.getState());
        machine.applyEvent(Event.epsilon);
        machine.applyEvent(Event.delayed_test_timeout);
        machine.applyEvent(Event.delayed_test_timeout);
        machine.applyEvent(Event.epsilon);
        assertEquals(State.pretest_done, machine.getState());
        // Two start_test_data events in a row lead from pretest_done to send_start_3.
        machine.applyEvent(Event.start_test_data);
        machine.applyEvent(Event.start_test_data);
        assertEquals(State.send_start_3, machine.getState());
        machine.applyEvent(Event.telegram);
        machine.applyEvent(Event.stop_test_data);
        // test_stopped returns to pretest_done, the state the test data was started from.
        machine.applyEvent(Event.test_stopped);
        assertEquals(State.pretest_done, machine.getState());
    }

    @Test
    public void resetTermAndErrorApplyWhereTheTableSays() {
        StreamStateMachine machine = machineIn(Event.start, Event.epsilon, Event.address, Event.error);
        assertEquals(State.ERROR, machine.getState());
        // refresh leaves ERROR for send_broadcast.
        machine.applyEvent(Event.refresh);
        assertEquals(State.send_broadcast, machine.getState());
        // term is accepted in send_broadcast and, after one epsilon, ends in IDLE.
        machine.applyEvent(Event.term);
        machine.applyEvent(Event.epsilon);
        assertEquals(State.IDLE, machine.getState());
        machine.applyEvent(Event.start);
        // async_reset taken right after start leads straight to IDLE, with no epsilon needed.
        machine.applyEvent(Event.async_reset);
        assertEquals(State.IDLE, machine.getState());
    }

    @Test
    public void rejectedEventKeepsTheStateAndSaysWhy() {
        StreamStateMachine machine = machineIn(Event.start);
        try {
            machine.applyEvent(Event.error);
            fail("send_broadcast has no error transition");
        } catch (IllegalStateException e) {
            // The message names the current state and the rejected event.
            assertEquals("no transition from send_broadcast on error", e.getMessage());
        }
        // The failed call must not change the state.
        assertEquals(State.send_broadcast, machine.getState());
    }
}
