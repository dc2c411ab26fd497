/*
 * Tests the DX cluster client, with the test itself playing the cluster node on a loopback
 * ServerSocket bound to a free port. The client runs on the JavaFX thread through
 * MainWindow.onFxThread. It is reached either through the app's DXClusterController, after host,
 * port, bands and modes are put in PreferUtils, or through a DXClusterUtils built directly. The
 * node side reads the lines the client sends after it connects, writes spot lines back, and polls
 * the spot list until the expected spots appear. Closing sockets shows when the client dials again
 * and when it stops. A port with nothing listening must make the DXClusterUtils constructor throw
 * AppException.
 */
package uk.co.ralsavik.picondo.view.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;

import javafx.collections.FXCollections;

import org.junit.jupiter.api.Test;

import uk.co.ralsavik.picondo.MainWindow;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.view.util.DXClusterUtils;

/**
 * The DX cluster panel against a cluster node played by the test on a loopback socket.
 */
class DXClusterJobTest {

    @Test
    void spotsOfTheChosenBandsAndModesReachTheTable() throws Exception {
        // The main window is loaded so that ControllerRegistry can supply the DX cluster
        // controller.
        MainWindow.load();
        DXClusterController dxCluster = ControllerRegistry.getInstance().getDxClusterController();
        // Port 0 picks a free port, and binding to loopback keeps the node local to the test.
        try (ServerSocket node = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            PreferUtils.put("DX_CLUSTER_HOST", "127.0.0.1");
            PreferUtils.put("DX_CLUSTER_PORT", node.getLocalPort());
            PreferUtils.put("DX_CLUSTER_BANDS", "20m,40m");
            PreferUtils.put("DX_CLUSTER_CW_MODE", true);
            PreferUtils.put("DX_CLUSTER_PHONE_MODE", false);
            MainWindow.onFxThread(() -> {
                dxCluster.startPolling();
                return null;
            });
            try (Socket socket = node.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
                // Each read gives up after 10 seconds, so a line the client never sends fails the
                // test instead of hanging it.
                socket.setSoTimeout(10_000);
                assertEquals("G4TST", in.readLine());
                assertEquals("set dx", in.readLine());
                // With bands 20m and 40m, CW on and phone off, only DL1XYZ (14025.3, CW) and W1AW
                // (7010.0, CW) should pass. JA1ABC is USB on 20m, VK2DEF is at 21025.0, outside
                // both bands, and the prompt line is not a spot.
                out.println("DX de G0ABC:     14250.0  JA1ABC       USB 59                         1201Z");
                out.println("DX de G0ABC:     21025.0  VK2DEF       CW 20 dB                       1202Z");
                out.println("DX de F5XYZ-#:   14025.3  DL1XYZ       CW 18 dB 24 WPM JO62qm         1203Z");
                out.println("G4TST de NODE >");
                out.println("DX de G0ABC:      7010.0  W1AW         CW 12 dB                       1204Z");

                List<String> spots = List.of();
                // The loop checks up to 100 times, 200 ms apart, so it waits about 20 seconds at
                // most and stops once two spots are present.
                for (int i = 0; i < 100 && spots.size() < 2; i++) {
                    Thread.sleep(200);
                    spots = MainWindow.onFxThread(() -> dxCluster.getSpotList().stream()
                            .map(s -> s.getDxCallsign() + " " + s.getSpotter() + " " + s.getGrid() + " " + s.getBand())
                            .sorted().toList());
                }
                // The spotter F5XYZ-# is shown as F5XYZ and JO62qm as JO62QM, while W1AW has no
                // grid, hence the two spaces.
                assertEquals(List.of("DL1XYZ F5XYZ JO62QM 20m", "W1AW G0ABC  40m"), spots);

                // the node drops the line, and the client dials it again
                socket.close();
                // The wait for the client to dial again is bounded at 15 seconds.
                node.setSoTimeout(15_000);
                try (Socket again = node.accept();
                        BufferedReader reconnected = new BufferedReader(new InputStreamReader(again.getInputStream()))) {
                    again.setSoTimeout(10_000);
                    assertEquals("G4TST", reconnected.readLine());
                }
            } finally {
                // Polling is stopped in finally, so it ends even when an assertion fails.
                MainWindow.onFxThread(() -> {
                    dxCluster.stopPolling();
                    return null;
                });
            }
        }
    }

    @Test
    void pollingStoppedAndStartedAgainDialsTheNodeAgain() throws Exception {
        try (ServerSocket node = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            node.setSoTimeout(15_000);
            // The constructor dials the node itself, as the last test shows by expecting the error
            // from the constructor, and the accept below takes that first connection.
            DXClusterUtils polling = new DXClusterUtils(FXCollections.observableArrayList(),
                    "127.0.0.1", node.getLocalPort(), new String[] {"20m"});
            try (Socket first = node.accept()) {
                // Polling is started and stopped straight away, then started again in a separate
                // call, and that second start must make a new connection.
                MainWindow.onFxThread(() -> {
                    polling.startPolling();
                    polling.stopPolling();
                    return null;
                });
                MainWindow.onFxThread(() -> {
                    polling.startPolling();
                    return null;
                });
                try (Socket again = node.accept();
                        BufferedReader in = new BufferedReader(new InputStreamReader(again.getInputStream()))) {
                    again.setSoTimeout(10_000);
                    // The first line sent is the STATION_CALLSIGN preference, or N0CALL when it is
                    // unset.
                    assertEquals(PreferUtils.get("STATION_CALLSIGN", "N0CALL"), in.readLine());
                }
                // the node drops the line, and polling stopped meanwhile dials it no more
                Thread.sleep(1000);
                // The sleep before this call gives the client time to see that the line dropped
                // before polling is stopped.
                MainWindow.onFxThread(() -> {
                    polling.stopPolling();
                    return null;
                });
                node.setSoTimeout(8_000);
                // A timeout after 8 seconds means the client did not dial again once polling had
                // stopped.
                assertThrows(SocketTimeoutException.class, node::accept);
            } finally {
                MainWindow.onFxThread(() -> {
                    // The client is shut down in finally, so it ends even when an assertion fails.
                    polling.shutdown();
                    return null;
                });
            }
        }
    }

    @Test
    void unreachableClusterIsAnError() throws Exception {
        // A free port is bound and then released at once, so the client dials a port where nothing
        // should be listening.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertThrows(AppException.class, () -> new DXClusterUtils(FXCollections.observableArrayList(),
                "127.0.0.1", closedPort, new String[] {"20m"}));
    }
}
