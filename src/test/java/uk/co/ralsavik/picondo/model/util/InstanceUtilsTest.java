/*
 * Checks single-instance handling on a local port. The first InstanceUtils to register wins, a
 * second one on the same port is refused, and a message the second one sends reaches the first
 * one's handler. The JavaFX toolkit is started first, and a toolkit that another test in the same
 * JVM already started is tolerated.
 */
package uk.co.ralsavik.picondo.model.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;

class InstanceUtilsTest {

    @Test
    void secondInstanceIsRefusedAndItsShowReachesTheFirst() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // another test started the toolkit
        }
        int port;
        // Port 0 lets the system choose a free port. The socket closes at once, which leaves that
        // port for the first instance to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        InstanceUtils first = new InstanceUtils(port);
        InstanceUtils second = new InstanceUtils(port);
        // Capacity one is enough for the single message, and the timed poll fails the test instead
        // of hanging if the message never arrives.
        BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
        try {
            assertTrue(first.registerInstance());
            first.setMessageHandler(received::add);

            assertFalse(second.registerInstance());
            second.sendToRunningInstance("SHOW");

            assertEquals("SHOW", received.poll(5, TimeUnit.SECONDS));
        } finally {
            // Only the first instance holds the port, so releasing it lets later runs register
            // again.
            first.cleanup();
        }
    }
}
