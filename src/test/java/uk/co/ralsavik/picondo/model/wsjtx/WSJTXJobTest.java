/*
 * Sends a datagram with an ADIF record to WSJTXQSOListener on a free UDP port, waits until the QSO
 * appears in the main window's log table, then reads it back from the database. The main window is
 * loaded first so that the list controller exists. The listener takes its port and multicast
 * choice from preferences, which are set before it starts. The datagram is built by hand as three
 * ints followed by two length-prefixed strings.
 */
package uk.co.ralsavik.picondo.model.wsjtx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import uk.co.ralsavik.picondo.MainWindow;
import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.dao.DbTestData;
import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.view.control.ControllerRegistry;
import uk.co.ralsavik.picondo.view.data.QSOData;

/**
 * A WSJT-X "QSO Logged" datagram reaching the digital modes listener is logged as a QSO.
 */
class WSJTXJobTest {

    @Test
    void loggedDatagramBecomesAStoredAndListedQso() throws Exception {
        // Loads the window so that ControllerRegistry has a list controller to poll below.
        MainWindow.load();
        int port;
        // Port 0 picks a free UDP port, which is closed again before the listener binds it.
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        PreferUtils.put("WSJTX_PORT", port);
        PreferUtils.put("WSJTX_USE_MCAST", false);
        // the test database is kept between runs, and a QSO logged again would be refused as a duplicate
        String call = DbTestData.call("JA1");
        // Each ADIF field is written as <name:length>value. The call field declares six
        // characters, so the call from DbTestData.call must be six long for the stored callsign to
        // match.
        String adif = "<call:6>" + call + " <gridsquare:4>PM95 <mode:3>FT8 <rst_sent:3>-08 <rst_rcvd:3>-14 "
                + "<qso_date:8>20240501 <time_on:6>123015 <band:3>20m <freq:9>14.075812 "
                // a long comment makes the datagram larger than a kilobyte
                + "<comment:1200>" + "x".repeat(1200) + " <eor>";

        try (WSJTXQSOListener listener = new WSJTXQSOListener(new DigitalModeHandler());
                DatagramSocket wsjtx = new DatagramSocket()) {
            listener.start();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // DataOutputStream writes these ints big-endian, ahead of the two strings.
            out.writeInt(0xADBCCBDA);
            out.writeInt(3);
            out.writeInt(12);
            for (String text : new String[] {"WSJT-X", adif}) {
                // The prefix counts chars, which equals the UTF-8 byte count only because every
                // character here is ASCII.
                out.writeInt(text.length());
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            wsjtx.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), InetAddress.getLoopbackAddress(), port));

            QSOData listed = null;
            // Polls every 100 ms for up to about ten seconds. The table is read through onFxThread
            // because its items belong to JavaFX.
            for (int i = 0; i < 100 && listed == null; i++) {
                Thread.sleep(100);
                listed = MainWindow.onFxThread(() -> ControllerRegistry.getInstance().getListController()
                        .getLogTable().getItems().stream().filter(q -> call.equals(q.getCallsign()))
                        .findFirst().orElse(null));
            }
            assertNotNull(listed, "the logged QSO is not in the list");
            QSO stored = Access.getQSOAccess().findById(listed.getId()).orElseThrow();
            // One joined string checks mode, both reports, grid and frequency together; the
            // frequency keeps all six decimals.
            assertEquals("FT8 -08 -14 PM95 14.075812", String.join(" ", stored.getMode(), stored.getRstSent(),
                    stored.getRstRcvd(), stored.getGridsquare(), stored.getFreq()));
        }
    }
}
