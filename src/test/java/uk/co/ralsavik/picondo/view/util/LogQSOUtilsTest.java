/*
 * Logs QSOs through LogQSOUtils.logQSO the way the log form does, then checks the database row,
 * the QSO list and a HamAward UDP broadcast. logFromForm is shared by all three tests. It loads
 * the main window, fills a LogData, logs on the JavaFX thread and then waits for the list update
 * that logQSO queues there, so callers see a finished state. The German test changes the default
 * locale only after the window has loaded, and the stored frequency must still use a decimal
 * point.
 */
package uk.co.ralsavik.picondo.view.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import uk.co.ralsavik.picondo.MainWindow;
import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.view.control.ControllerRegistry;
import uk.co.ralsavik.picondo.view.data.LogData;
import uk.co.ralsavik.picondo.view.data.QSOData;

/**
 * A QSO logged as the log form logs it is stored and shown first in the QSO list, also with
 * HamAward on and in a language that writes a decimal comma.
 */
class LogQSOUtilsTest {

    @Test
    void loggedQsoIsStoredAndListed() throws Exception {
        QSOData qsoData = logFromForm("DL1ABC", "14.200");
        // Queued after the list data that logQSO queues, as LogController does.
        QSOData listed = MainWindow.onFxThread(() -> {
            ControllerRegistry.getInstance().getListController().addQSO(qsoData);
            // addQSO puts the new QSO at the top, so the first row must be the one just logged.
            return ControllerRegistry.getInstance().getListController().getLogTable().getItems().getFirst();
        });

        QSO stored = Access.getQSOAccess().findById(qsoData.getId()).orElseThrow();
        assertEquals("DL1ABC", stored.getCall());
        assertEquals(stored.getId(), listed.getId());
        assertEquals("DL1ABC", listed.getCallsign());
    }

    @Test
    void loggedQsoIsBroadcastToHamAward() throws Exception {
        // Port 0 picks a free loopback port, which HAMAWARD_PORT then names, so nothing leaves the
        // machine.
        try (DatagramSocket listener = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            listener.setSoTimeout(10_000);
            PreferUtils.put("HAMAWARD_ENABLED", true);
            PreferUtils.put("HAMAWARD_SERVER", "127.0.0.1");
            PreferUtils.put("HAMAWARD_PORT", listener.getLocalPort());
            QSOData qsoData = logFromForm("OK1HAM", "7.150");

            DatagramPacket packet = new DatagramPacket(new byte[65_535], 65_535);
            listener.receive(packet);
            // The datagram is only checked to contain the callsign; its layout is not tested.
            assertTrue(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).contains("OK1HAM"));
            assertEquals("OK1HAM", Access.getQSOAccess().findById(qsoData.getId()).orElseThrow().getCall());
        } finally {
            PreferUtils.put("HAMAWARD_ENABLED", false);
        }
    }

    @Test
    void frequencyIsStoredWithDecimalPointInGerman() throws Exception {
        MainWindow.load(); // texts load in the default language, as at start-up
        Locale locale = Locale.getDefault();
        // With the German locale, 7.150 would be formatted with a decimal comma; the stored value
        // must still be 7.150000, with a point and six decimals.
        Locale.setDefault(Locale.GERMANY);
        try {
            QSOData qsoData = logFromForm("DK2DE", "7.150");
            assertEquals("7.150000", Access.getQSOAccess().findById(qsoData.getId()).orElseThrow().getFreq());
        } finally {
            // The default locale is JVM-wide, so it is restored even when the test fails.
            Locale.setDefault(locale);
        }
    }

    private static QSOData logFromForm(String callsign, String frequency) throws Exception {
        MainWindow.load();
        LogData logData = new LogData();
        logData.setCallsign(callsign);
        logData.setSent("59");
        logData.setReceived("57");
        logData.setFrequency(frequency);
        logData.setMode("USB");
        // -1 for a QSO that has no database id yet; callers read the id that logQSO gives it.
        QSOData qsoData = new QSOData(-1L);
        MainWindow.onFxThread(() -> {
            LogQSOUtils.logQSO(logData, qsoData);
            return null;
        });
        // waits for the list data that logQSO queues on the JavaFX thread
        MainWindow.onFxThread(() -> null);
        return qsoData;
    }
}
