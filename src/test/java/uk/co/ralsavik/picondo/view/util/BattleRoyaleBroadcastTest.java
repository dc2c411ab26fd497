/*
 * Logs two QSOs with Battle Royale on and its do-not-upload option set, against a loopback UDP
 * socket that the preferences name as the server. One QSO is read from ADIF text and the other is
 * typed as the log form would type it; only the typed one may arrive.
 */
package uk.co.ralsavik.picondo.view.util;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

import uk.co.ralsavik.picondo.MainWindow;
import uk.co.ralsavik.picondo.model.adif.ADIFReader;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.view.data.LogData;
import uk.co.ralsavik.picondo.view.data.QSOData;

/**
 * With FT8 Battle Royale on, each logged QSO is sent to its server, except those from WSJT-X when
 * the user asked not to send them.
 */
class BattleRoyaleBroadcastTest {

    @Test
    void loggedQsoIsSentAndWsjtxQsoIsHeldBack() throws Exception {
        MainWindow.load();
        // Port 0 lets the system pick a free port, which is then stored as BATTLE_ROYALE_PORT.
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10_000);
            PreferUtils.put("BATTLE_ROYALE_ENABLED", true);
            PreferUtils.put("BATTLE_ROYALE_DO_NOT_UPLOAD", true);
            PreferUtils.put("BATTLE_ROYALE_SERVER", "127.0.0.1");
            PreferUtils.put("BATTLE_ROYALE_PORT", server.getLocalPort());

            // A time one minute ago in UTC; the 15 characters split at the space, substring(0, 8)
            // being the date and substring(9) the six-digit time.
            String onAir = LocalDateTime.now(ZoneOffset.UTC).minusMinutes(1).format(DateTimeFormatter.ofPattern("yyyyMMdd HHmmss"));
            // Each ADIF field is <name:length>value, and each length must match its value: "-08"
            // is 3 characters and "14.075812" is 9.
            String adif = "<call:6>SP9WSJ <mode:3>FT8 <rst_sent:3>-08 <rst_rcvd:3>-14 <qso_date:8>" + onAir.substring(0, 8)
                    + " <time_on:6>" + onAir.substring(9) + " <band:3>20m <freq:9>14.075812 <eor>";
            LogData logData = new LogData();
            logData.setCallsign("SP9FRM");
            logData.setSent("59");
            logData.setReceived("59");
            logData.setFrequency("14.200");
            logData.setBand("20m");
            logData.setMode("USB");
            MainWindow.onFxThread(() -> {
                LogQSOUtils.logQSO(new ADIFReader().readContent(adif).getFirst(), new QSOData(-1L));
                LogQSOUtils.logQSO(logData, new QSOData(-1L));
                return null;
            });

            DatagramPacket packet = new DatagramPacket(new byte[65_535], 65_535);
            server.receive(packet);
            String sent = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            assertTrue(sent.contains("<call:6>SP9FRM"), sent);
            // After the first datagram one more second is allowed; here a timeout is the pass,
            // showing that the QSO read from ADIF was not sent.
            server.setSoTimeout(1_000);
            assertThrows(SocketTimeoutException.class, () -> server.receive(packet), "the WSJT-X QSO was sent");
        } finally {
            PreferUtils.put("BATTLE_ROYALE_ENABLED", false);
        }
    }
}
