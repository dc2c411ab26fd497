/*
 * Stand-in for WSJT-X's UDP messages, the ones Picondo's digital modes listener reads: Status (1),
 * Decode (2) and QSO Logged ADIF (12), in WSJT-X's wire layout (big-endian; magic 0xADBCCBDA,
 * schema, type, id; strings as a 32-bit byte count and UTF-8).
 * It plays FT8 QSOs: CQ decodes from the stations in stubs/devices/stations.txt, then one of them
 * answers our CQ, reports are exchanged (decodes addressed to us, status while we transmit) and
 * the QSO is logged with its ADIF record. Our callsign and locator are Picondo's STATION_CALLSIGN
 * and MY_GRIDSQUARE preferences (honouring -Djava.util.prefs.userRoot), or --call and --grid.
 *
 * Start it from the project folder:
 *   java stubs/WSJTX.java [--host 127.0.0.1] [--port 2237] [--band 20m] [--qsos 1] [--step 2]
 * (--step: seconds between messages; --host may be a multicast group such as 239.255.0.1)
 */

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.prefs.Preferences;

public class WSJTX {

    static final Random RANDOM = new Random();
    static final String ID = "WSJT-X";

    static List<String> options;
    static DatagramSocket socket;
    static InetAddress host;
    static int port;
    static long step;
    static long dial;
    static String myCall;
    static String myGrid;

    public static void main(String[] args) throws Exception {
        options = List.of(args);
        Preferences prefs = Preferences.userRoot().node("uk/co/ralsavik/picondo");
        host = InetAddress.getByName(option("--host", "127.0.0.1"));
        port = Integer.parseInt(option("--port", "2237"));
        step = Long.parseLong(option("--step", "2")) * 1000;
        myCall = option("--call", prefs.get("STATION_CALLSIGN", "N0CALL")).toUpperCase(Locale.ROOT);
        myGrid = option("--grid", prefs.get("MY_GRIDSQUARE", "IO91")).substring(0, 4).toUpperCase(Locale.ROOT);
        String band = option("--band", "20m");
        List<String[]> stations = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of("stubs", "devices", "stations.txt"))) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("station")) {
                stations.add(f);
            } else if (f[0].equals("band") && f[1].equals(band)) {
                dial = Long.parseLong(f[3]) * 1000;
            }
        }
        if (dial == 0) {
            throw new IllegalArgumentException("no FT8 frequency for the band " + band);
        }
        socket = new DatagramSocket();
        System.out.println("WSJT-X stand-in: " + myCall + " on " + dial + " Hz, sending to " + host.getHostAddress() + ":" + port);
        for (int n = Integer.parseInt(option("--qsos", "1")); n > 0; n--) {
            playQso(stations.get(RANDOM.nextInt(stations.size())), stations.get(RANDOM.nextInt(stations.size())), band);
        }
        socket.close();
    }

    static String option(String name, String def) {
        return options.contains(name) ? options.get(options.indexOf(name) + 1) : def;
    }

    /** One FT8 QSO with the station dx; other is only heard calling CQ. */
    static void playQso(String[] dx, String[] other, String band) throws Exception {
        String call = dx[1];
        String grid = dx[2].substring(0, 4);
        int df = 500 + RANDOM.nextInt(2000);
        int sent = -20 + RANDOM.nextInt(25);
        int rcvd = -20 + RANDOM.nextInt(25);
        ZonedDateTime start = ZonedDateTime.now(ZoneOffset.UTC);

        status("", "", false, df, "");
        decode(-10, "CQ " + other[1] + " " + other[2].substring(0, 4));
        decode(sent, myCall + " " + call + " " + grid);
        status(call, grid, true, df, String.format(Locale.ROOT, "%s %s %+03d", call, myCall, sent));
        decode(sent, String.format(Locale.ROOT, "%s %s R%+03d", myCall, call, rcvd));
        status(call, grid, true, df, call + " " + myCall + " RR73");
        decode(sent, myCall + " " + call + " 73");
        ZonedDateTime end = ZonedDateTime.now(ZoneOffset.UTC);

        DateTimeFormatter date = DateTimeFormatter.BASIC_ISO_DATE;
        DateTimeFormatter time = DateTimeFormatter.ofPattern("HHmmss");
        String adif = field("call", call) + field("gridsquare", grid) + field("mode", "FT8")
                + field("rst_sent", String.format(Locale.ROOT, "%+03d", sent)) + field("rst_rcvd", String.format(Locale.ROOT, "%+03d", rcvd))
                + field("qso_date", start.format(date).substring(0, 8)) + field("time_on", start.format(time))
                + field("qso_date_off", end.format(date).substring(0, 8)) + field("time_off", end.format(time))
                + field("band", band) + field("freq", String.format(Locale.ROOT, "%.6f", (dial + df) / 1e6))
                + field("station_callsign", myCall) + field("my_gridsquare", myGrid) + field("tx_pwr", "50")
                + field("comments", "FT8  Sent: " + sent + "  Rcvd: " + rcvd) + "<eor>";
        // Only the ADIF form of the logged QSO (type 12) goes out. WSJT-X also sends a QSO Logged
        // message (type 5) with the same QSO as separate fields.
        send(12, out -> text(out, "\n<adif_ver:5>3.1.0\n<programid:6>WSJT-X\n<EOH>\n" + adif));
        System.out.println("logged " + adif);
        status("", "", false, df, "");
    }

    static String field(String name, String value) {
        return "<" + name + ":" + value.length() + ">" + value + " ";
    }

    static void status(String dxCall, String dxGrid, boolean transmitting, int df, String txMessage) throws Exception {
        send(1, out -> {
            out.writeLong(dial);
            text(out, "FT8");
            text(out, dxCall);
            // The report field is always "-10" here, whatever SNR the exchange uses. WSJT-X puts
            // in the report it is currently set to send.
            text(out, "-10");
            text(out, "FT8");
            out.writeBoolean(transmitting);      // Tx enabled
            out.writeBoolean(transmitting);
            out.writeBoolean(!transmitting);     // decoding
            out.writeInt(df);                    // Rx DF
            out.writeInt(df);                    // Tx DF
            text(out, myCall);
            text(out, myGrid);
            text(out, dxGrid);
            out.writeBoolean(false);             // Tx watchdog
            text(out, "");                       // sub-mode
            out.writeBoolean(false);             // fast mode
            out.writeByte(0);                    // special operation mode
            out.writeInt(10);                    // frequency tolerance
            out.writeInt(15);                    // T/R period
            text(out, "Default");
            text(out, txMessage);
        });
    }

    static void decode(int snr, String message) throws Exception {
        send(2, out -> {
            out.writeBoolean(true);                                              // new
            out.writeInt((int) (LocalTime.now(ZoneOffset.UTC).toNanoOfDay() / 1_000_000)); // ms since midnight
            out.writeInt(snr);
            out.writeDouble(RANDOM.nextInt(10) / 10.0 - 0.3);                    // delta time
            // The audio offset of each decode is drawn afresh, so the same station's decodes jump
            // across the passband. The df of the QSO plays no part in it.
            out.writeInt(300 + RANDOM.nextInt(2400));                            // delta frequency
            text(out, "~");                                                       // FT8
            text(out, message);
            out.writeBoolean(false);                                             // low confidence
            out.writeBoolean(false);                                             // off air
        });
        System.out.println("decode " + message);
    }

    interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * Every datagram is built here, and nothing sends the Heartbeat (type 0) that WSJT-X emits at
     * regular intervals, so a listener waiting for one never gets it.
     */
    static void send(int type, Body body) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0xADBCCBDA);
        out.writeInt(3);
        out.writeInt(type);
        text(out, ID);
        body.write(out);
        socket.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), host, port));
        Thread.sleep(step);
    }

    static void text(DataOutputStream out, String value) throws IOException {
        byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(utf8.length);
        out.write(utf8);
    }
}
