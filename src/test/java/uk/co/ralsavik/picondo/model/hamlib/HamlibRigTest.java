/*
 * Drives HamlibRig through the JNI library against Hamlib's dummy rig and against a rig on a
 * serial port that does not exist. Listener callbacks and the error handler push text onto one
 * blocking queue, and the test reads it with awaitEvent. The rig must be started and a first
 * frequency event seen before it is tuned, and polling is always stopped at the end.
 */
package uk.co.ralsavik.picondo.model.hamlib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * HamlibRig through libhamlibjni (stubs/hamlibjni, built by .ci/run) and Hamlib's own rigs.
 */
class HamlibRigTest {

    /**
     * Filled by the rig's callbacks and drained by the test thread. A new queue is made for each
     * test instance.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Test
    void dummyRigIsFollowedAndTunedFromTheProgram() throws Exception {
        // Hamlib model 1 is its dummy rig, so no hardware is needed.
        HamlibRig rig = new HamlibRig(1, "/dev/ttyS0", 38400, 8, 1, "N", false, false,
                e -> events.add("error " + e.getMessage()));
        rig.addListener(new RigListener() {
            // The cast to long drops the fraction, so 14074000.0 Hz reads "freq 14074000".
            public void onFreqChanged(double freq) { events.add("freq " + (long) freq); }
            public void onVFOChanged(String vfo) { }
            public void onPowerChanged(double power) { }
            public void onModeChanged(String mode) { events.add("mode " + mode); }
            public void onDisconnected() { events.add("disconnected"); }
        });
        rig.start();
        try {
            // The first frequency report shows polling has reached the rig.
            awaitEvent("freq ");
            assertTrue(rig.isConnected());

            // as AppController.setRigFreqAndMode does for a double-clicked spot
            assertTrue(rig.setFrequencySafe(14_074_000));
            assertTrue(rig.setModeSafe("USB"));
            // An unknown mode gives false rather than an exception.
            assertFalse(rig.setModeSafe("FT8"), "a mode Hamlib does not know is refused");
            assertEquals("freq 14074000", awaitEvent("freq "));
            // Events that do not start with "mode USB" are skipped until the new mode arrives.
            assertEquals("mode USB", awaitEvent("mode USB"));
        } finally {
            // Runs even when an assertion fails, so polling does not outlive the test.
            rig.stopPolling();
        }
    }

    @Test
    void rigThatCannotBeOpenedReportsItsError() throws Exception {
        // Yaesu FT-847 on a serial port that does not exist
        HamlibRig rig = new HamlibRig(1001, "/dev/ttyPicondoMissing", 4800, 8, 2, "N", true, false,
                e -> events.add("error " + e.getMessage()));
        // Start only reports the failure through the error handler given to the constructor.
        rig.start();
        assertEquals("error Rig initialisation failed (-6)", awaitEvent("error"));
        // After the failed open the rig is not connected.
        assertFalse(rig.isConnected());
    }

    private String awaitEvent(String prefix) throws InterruptedException {
        // Each poll waits up to 10 seconds, and a timeout fails the test. Events without the
        // prefix are discarded, not kept for later calls.
        String event;
        do {
            event = events.poll(10, TimeUnit.SECONDS);
            assertNotNull(event, "no event starting with " + prefix);
        } while (!event.startsWith(prefix));
        return event;
    }
}
