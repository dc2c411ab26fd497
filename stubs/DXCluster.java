/*
 * Stand-in for a DX cluster node (the telnet-style TCP service Picondo's DX cluster client reads).
 * It listens on 127.0.0.1, asks for a callsign, answers the set/unset commands the client sends
 * and sends spot lines in the layout "DX de SPOTTER:  FREQ  DXCALL  comment  HHMMZ".
 * Spots are made up from the band plan, stations and spotters in stubs/devices/stations.txt: one
 * every few seconds on a random band and mode. FT8 spots go only to clients that sent "set/ft8",
 * the station's locator is in the comment only for clients that sent "set dxgrid", and
 * "unset dx" stops spots. A "DX de" line a client sends is passed on to every client. "bye" ends.
 *
 * Start it from the project folder: java stubs/DXCluster.java [--port 7300] [--interval 3]
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class DXCluster {

    static final List<String[]> BANDS = new ArrayList<>();
    static final List<String[]> STATIONS = new ArrayList<>();
    static final List<String> SPOTTERS = new ArrayList<>();
    static final List<Client> CLIENTS = new CopyOnWriteArrayList<>();
    static final Random RANDOM = new Random();
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmm'Z'");

    /** One connected user and the options it set. */
    static class Client {
        final PrintWriter out;
        String call;
        boolean dx = true;
        boolean grid;
        boolean ft8;

        Client(Socket socket) throws IOException {
            out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.US_ASCII);
        }

        synchronized void send(String line) {
            out.print(line + "\r\n");
            out.flush();
        }
    }

    /** A made-up spot: what every client gets, less the parts a client did not ask for. */
    record Spot(String spotter, double khz, String call, String mode, String comment, String locator) {
        String line(Client client) {
            String text = client.grid ? comment + " " + locator.substring(0, 4) + locator.substring(4).toLowerCase(Locale.ROOT) : comment;
            return String.format(Locale.ROOT, "DX de %-10s%9.1f  %-12s %-30s %s", spotter + ":", khz, call, text,
                    ZonedDateTime.now(ZoneOffset.UTC).format(TIME));
        }
    }

    public static void main(String[] args) throws Exception {
        List<String> options = List.of(args);
        int port = options.contains("--port") ? Integer.parseInt(options.get(options.indexOf("--port") + 1)) : 7300;
        long interval = options.contains("--interval") ? Long.parseLong(options.get(options.indexOf("--interval") + 1)) : 3;
        for (String line : Files.readAllLines(Path.of("stubs", "devices", "stations.txt"))) {
            String[] f = line.trim().split("\\s+");
            switch (f[0]) {
                case "band" -> BANDS.add(f);
                case "station" -> STATIONS.add(f);
                case "spotter" -> SPOTTERS.add(f[1]);
                default -> { }
            }
        }
        ServerSocket server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        System.out.println("DX cluster stand-in on 127.0.0.1:" + port + ", a spot every " + interval + " s");
        Thread.ofPlatform().daemon().start(() -> {
            while (true) {
                sleep(interval * 1000);
                Spot spot = makeSpot();
                CLIENTS.forEach(c -> offer(c, spot));
            }
        });
        while (true) {
            Socket socket = server.accept();
            Thread.ofPlatform().start(() -> serve(socket));
        }
    }

    static void serve(Socket socket) {
        try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII))) {
            Client client = new Client(socket);
            client.send("Picondo DX cluster stand-in");
            client.send("login: ");
            String received;
            while ((received = in.readLine()) != null) {
                String line = received.trim();
                System.out.println((client.call == null ? "?" : client.call) + " > " + line);
                if (line.isEmpty()) {
                    continue;
                }
                // Any first non-empty line is taken as the callsign without a check, whereas a
                // DXSpider node refuses a login that is not a valid callsign.
                if (client.call == null) {
                    client.call = line.toUpperCase(Locale.ROOT);
                    client.send("Hello " + client.call + ", " + CLIENTS.size() + " other users are connected");
                    client.send(client.call + " de STAND-IN >");
                    CLIENTS.add(client);
                    for (int i = 0; i < 5; i++) {
                        offer(client, makeSpot());
                    }
                } else if (line.startsWith("DX de")) {
                    CLIENTS.forEach(c -> c.send(line));
                } else if (line.equalsIgnoreCase("bye")) {
                    client.send("73 " + client.call);
                    break;
                } else {
                    client.send(command(client, line.toLowerCase(Locale.ROOT)));
                }
            }
            CLIENTS.remove(client);
        } catch (IOException e) {
            System.out.println("connection ended: " + e.getMessage());
        }
    }

    /** Carries out a set/unset command and gives the node's answer. */
    static String command(Client client, String command) {
        boolean on = command.startsWith("set");
        switch (command.replaceFirst("^(un)?set[ /]", "")) {
            case "dx" -> client.dx = on;
            case "dxgrid" -> client.grid = on;
            case "ft8" -> client.ft8 = on;
            // These are answered as if set but change nothing here, whereas a DXSpider node acts
            // on at least beep, here, wx and talk, for example adding a bell to spots or stopping
            // talk messages.
            case "beep", "here", "wx", "talk", "dxcty", "filter spots" -> { }
            default -> {
                return "Sorry, the command " + command + " is not known here";
            }
        }
        return command.replaceFirst("^(un)?set[ /]", "") + (on ? " set" : " unset") + " for " + client.call;
    }

    static void offer(Client client, Spot spot) {
        if (client.dx && (client.ft8 || !spot.mode().equals("FT8"))) {
            client.send(spot.line(client));
        }
    }

    static Spot makeSpot() {
        String[] band = pick(BANDS);
        String[] station = pick(STATIONS);
        String spotter = pick(SPOTTERS);
        while (true) {
            int column = 2 + RANDOM.nextInt(4);
            if (band[column].equals("-")) {
                continue;
            }
            String[] range = band[column].split("-");
            double low = Double.parseDouble(range[0]);
            double khz = range.length == 1 ? low + 0.5 + RANDOM.nextInt(24) / 10.0
                    : low + RANDOM.nextInt((int) ((Double.parseDouble(range[1]) - low) * 10) + 1) / 10.0;
            String comment = switch (column) {
                case 2 -> String.format("CW %d dB %d WPM CQ", 5 + RANDOM.nextInt(30), 18 + RANDOM.nextInt(14));
                case 3 -> String.format("FT8 %d dB %d Hz", -20 + RANDOM.nextInt(25), 300 + RANDOM.nextInt(2400));
                case 4 -> "RTTY 45 bd CQ " + band[1];
                default -> (khz < 10000 ? "LSB" : "USB") + " 5" + (5 + RANDOM.nextInt(5)) + " tnx QSO";
            };
            return new Spot(spotter, khz, station[1], column == 3 ? "FT8" : "", comment, station[2]);
        }
    }

    static <T> T pick(List<T> list) {
        return list.get(RANDOM.nextInt(list.size()));
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
