/*
 * Connects over TCP to a DX cluster, logs in with the callsign and sends setup commands, then a
 * background reader turns each incoming line into listener events. Spot lines are parsed into
 * DXSpot objects, and those that pass the filters are cached, up to 100. The volatile connected
 * flag is shared by connect, disconnectTransport and readerLoop: clearing it stops the loop, and
 * the loop only closes the transport and schedules a reconnect when it ends while still connected.
 * Reader and reconnect tasks share one two-thread scheduled executor, so after shutdown stops it,
 * connect fails with an IOException.
 */
package uk.co.ralsavik.picondo.model.dxcluster;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("unused")
public class DXClusterClient {

    private static final int DEFAULT_PORT = 7300;
    private static final int RECONNECT_DELAY_MS = 5000;
    private static final int MAX_RECENT_SPOTS = 100;
    private static final int SHUTDOWN_TIMEOUT_SECONDS = 5;
    private static final int SOCKET_TIMEOUT_MS = 120000;
    private static final int MAX_CONSECUTIVE_TIMEOUTS = 3;

    /**
     * Matches a trimmed line of the form "DX de <spotter>: <freq> <call> <comment> <HHMMZ>",
     * ignoring case. The frequency must contain a decimal point, so "14074" without ".0" does not
     * match. The comment group is lazy, so trailing blanks before the time are not part of it.
     */
    private static final Pattern SPOT_PATTERN = Pattern.compile(
            "^DX de\\s+([A-Z0-9/#\\-]+):\\s+(\\d+\\.\\d+)\\s+([A-Z0-9/\\-]+)\\s+(.*?)\\s+(\\d{4}Z)$",
            Pattern.CASE_INSENSITIVE);
    /**
     * Takes the first standalone word of two or three capital letters in the comment. It is
     * case-sensitive, so a comment "CQ DX" yields "CQ", while "FT8" yields nothing because no word
     * boundary falls between T and 8.
     */
    private static final Pattern COUNTRY_PATTERN = Pattern.compile("\\b([A-Z]{2,3})\\b");
    /**
     * Finds a six-character grid locator anywhere in the comment. With the case flag, both letter
     * pairs match either case, so "ab12cd" is found and extractGrid upper-cases it to "AB12CD". A
     * four-character locator such as "AB12" is not matched.
     */
    private static final Pattern GRID_PATTERN = Pattern.compile("\\b([A-R]{2}[0-9]{2}[a-x]{2})\\b",
            Pattern.CASE_INSENSITIVE);

    private String hostname;
    private int port;
    private String callsign;
    private Socket socket;
    private BufferedReader reader;
    private PrintWriter writer;
    private volatile boolean connected = false;
    private volatile boolean autoReconnect = true; // true by default
    /**
     * Copy-on-write lets the reader thread iterate while other threads add or remove entries; each
     * iteration sees a snapshot.
     */
    private final List<DXClusterListener> listeners = new CopyOnWriteArrayList<>();
    private final List<DXFilter> filters = new CopyOnWriteArrayList<>();
    private DXFilter modeFilter;
    private DXFilter bandFilter;
    /**
     * One thread runs the reader loop and the other runs scheduled reconnect attempts.
     */
    private final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(2);
    /**
     * Insertion-ordered (accessOrder false). After each put, removeEldestEntry drops the
     * earliest-inserted entry once the size exceeds 100.
     */
    private final Map<String, DXSpot> recentSpots = Collections
            .synchronizedMap(new LinkedHashMap<String, DXSpot>(MAX_RECENT_SPOTS + 1, 0.75f, false) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, DXSpot> eldest) {
                    return size() > MAX_RECENT_SPOTS;
                }
            });
    private ScheduledFuture<?> reconnectTask;
    private java.util.concurrent.Future<?> readerTask;

    private static final Logger LOGGER = LogManager.getLogger();

    public DXClusterClient(String hostname, String callsign) {
        this(hostname, DEFAULT_PORT, callsign);
    }

    public DXClusterClient(String hostname, int port, String callsign) {
        this.hostname = hostname;
        this.port = port;
        this.callsign = callsign;
    }

    /**
     * Each setter replaces the single band or mode filter. Passing null disables that check in
     * applyFilters.
     */
    public void setBandFilter(DXClusterClient.BandFilter bandFilter) {
        this.bandFilter = bandFilter;
    }

    public void setModeFilter(DXClusterClient.ModeFilter modeFilter) {
        this.modeFilter = modeFilter;
    }

    /**
     * Clears only the any-match list. The band and mode filters stay in force.
     */
    public void removeAllFilters() {
        filters.clear();
    }

    /**
     * Synchronized so that two callers, or a caller and a reconnect task, cannot open two sockets.
     * A call while already connected returns without doing anything.
     */
    public synchronized void connect() throws IOException {
        if (connected) {
            return;
        }

        try {
            socket = new Socket();
            // The 10 s limit applies only to establishing the connection; the read timeout is set
            // separately on the next line.
            socket.connect(new InetSocketAddress(hostname, port), 10000);
            socket.setSoTimeout(SOCKET_TIMEOUT_MS);

            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            writer = new PrintWriter(socket.getOutputStream(), true);

            // Set before the reader task starts, because readerLoop exits at once while connected
            // is false.
            connected = true;

            // Started before login, so lines the server sends during the following pause are read
            // and passed to onMessage.
            readerTask = executorService.submit(this::readerLoop);

            // An interrupt during this pause is caught below and fails the connect like any other
            // error.
            Thread.sleep(1000);
            writer.println(callsign);
            configureCluster();
            // Listeners hear onConnected only after the callsign and all setup commands have been
            // written.
            notifyListeners(l -> l.onConnected());

        } catch (Exception e) {
            disconnectTransport(); // Only close socket/streams, keep autoReconnect unchanged
            // The cause keeps the original failure, including the rejection raised when the
            // executor has already been shut down.
            throw new IOException("Failed to connect to DX cluster", e);
        }
    }

    /**
     * Sent in this order through sendCommand, which silently drops commands if the connection has
     * already failed. The server's replies arrive through the reader as ordinary messages.
     */
    private void configureCluster() {
        sendCommand("set dx");
        sendCommand("unset beep");
        sendCommand("set here");
        sendCommand("unset wx");
        sendCommand("unset talk");
        sendCommand("set dxgrid");
        sendCommand("set dxcty");
        sendCommand("set filter spots");
        sendCommand("set/ft8");
    }

    /**
     * Clearing autoReconnect first also stops an already scheduled reconnect task, since that task
     * checks the flag when it runs.
     */
    public synchronized void disconnect() {
        autoReconnect = false;
        disconnectTransport();
    }

    private synchronized void disconnectTransport() {
        // Cleared first, so the reader loop, unblocked by the socket close with an IOException,
        // sees connected false. It then reports no onError and schedules no reconnect.
        connected = false;

        // checkError flushes the writer and reports any earlier failure; "bye" is attempted only
        // on a writer with no recorded error.
        if (writer != null && !writer.checkError()) {
            try {
                writer.println("bye");
                writer.flush();
            } catch (Exception e) {
                LOGGER.debug("Error sending bye command", e);
            }
        }

        closeQuietly(writer);
        closeQuietly(reader);
        closeQuietly(socket);

        writer = null;
        reader = null;
        socket = null;

        // Fires on every call, including after a failed connect and on a repeat call when the
        // transport is already closed.
        notifyListeners(l -> l.onDisconnected());
    }

    private void closeQuietly(Closeable resource) {
        if (resource != null) {
            try {
                resource.close();
            } catch (Exception e) {
                LOGGER.debug("Error closing resource", e);
            }
        }
    }

    /**
     * Chosen over the Closeable overload for Socket arguments, as the more specific type. It skips
     * a socket that is already closed.
     */
    private void closeQuietly(Socket socket) {
        if (socket != null && !socket.isClosed()) {
            try {
                socket.close();
            } catch (IOException e) {
                LOGGER.debug("Error closing socket", e);
            }
        }
    }

    /**
     * The writer auto-flushes, so each println is sent at once. Commands are silently dropped
     * while disconnected.
     */
    public void sendCommand(String command) {
        if (connected && writer != null && !writer.checkError()) {
            writer.println(command);
        }
    }

    public void addListener(DXClusterListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(DXClusterListener listener) {
        listeners.remove(listener);
    }

    public void addFilter(DXFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
    }

    public void removeFilter(DXFilter filter) {
        filters.remove(filter);
    }

    /**
     * Iterating a synchronizedMap view needs its lock, so the copy is taken inside it. Spots are
     * returned oldest insertion first.
     */
    public List<DXSpot> getRecentSpots() {
        synchronized (recentSpots) {
            return new ArrayList<>(recentSpots.values());
        }
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Any received line resets the timeout count. Three 120 s timeouts in a row, six minutes of
     * silence, end the loop. A null line means the server closed the stream. If the loop ends
     * while still connected, the transport is closed and, when auto-reconnect is on, a reconnect
     * is scheduled.
     */
    private void readerLoop() {
        int consecutiveTimeouts = 0;
        final int MAX_CONSECUTIVE_TIMEOUTS = 3;

        while (connected && !Thread.currentThread().isInterrupted()) {
            try {
                String line = reader.readLine();
                if (line != null) {
                    consecutiveTimeouts = 0;
                    processLine(line.trim());
                } else {
                    LOGGER.info("End of stream reached, connection closed by server");
                    break;
                }
            } catch (java.net.SocketTimeoutException e) {
                consecutiveTimeouts++;
                LOGGER.debug("Socket read timeout ({}/{})",
                        consecutiveTimeouts, MAX_CONSECUTIVE_TIMEOUTS);

                if (consecutiveTimeouts >= MAX_CONSECUTIVE_TIMEOUTS) {
                    LOGGER.warn("Too many consecutive timeouts ({}), connection may be dead",
                            consecutiveTimeouts);
                    break;
                }
            } catch (IOException e) {
                // An IOException seen after disconnectTransport cleared connected, or after
                // shutdown's interrupt, is expected. Only other read failures reach onError.
                if (connected && !Thread.currentThread().isInterrupted()) {
                    LOGGER.error("Error reading from cluster", e);
                    notifyListeners(l -> l.onError(e));
                }
                break;
            } catch (Exception e) {
                LOGGER.error("Unexpected error in reader loop", e);
                break;
            }
        }
        // connected is still true only when the loop ended on its own (end of stream, timeouts or
        // an error), not through disconnect.
        if (connected) {
            disconnectTransport();
            if (autoReconnect) {
                scheduleReconnect();
            }
        }
    }

    /**
     * Every non-empty line reaches onMessage, including unparsable lines and rejected spots. An
     * accepted spot triggers onSpotReceived first.
     */
    private void processLine(String line) {
        if (line.isEmpty()) {
            return;
        }
        DXSpot spot = parseSpot(line);
        if (spot != null) {
            boolean accepted = applyFilters(spot);
            if (accepted) {
                // For example, a call at 14074.0 gives the key "<call>_14074.0". A repeat spot
                // replaces the value but keeps the entry's original insertion position, so
                // eviction goes by its first arrival.
                String key = spot.getDxCallsign() + "_" + spot.getFrequency();
                synchronized (recentSpots) {
                    recentSpots.put(key, spot);
                }
                notifyListeners(l -> l.onSpotReceived(spot));
            }
        }
        notifyListeners(l -> l.onMessage(line));
    }

    /**
     * The list filters are OR-ed, then the band and mode filters must each also pass. For example,
     * with list filters for 7000–7300 and 14000–14350, a spot at 14074.0 passes the list but is
     * still dropped if its band or mode is not allowed.
     */
    private boolean applyFilters(DXSpot spot) {
        boolean accepted = true;
        if (!filters.isEmpty()) {
            // An empty list places no restriction.
            accepted = filters.stream().anyMatch(f -> f.accept(spot));
            if (!accepted) {
                LOGGER.debug("-- Freq not accepted {}", spot.getFrequency());
                return false;
            } else {
                LOGGER.debug("-- (+) Freq accepted {}", spot.getFrequency());
            }
        }

        // An AppException from DXSpot.getBand is not caught here; it ends the reader loop through
        // that loop's generic catch.
        if (bandFilter != null) {
            accepted = bandFilter.accept(spot);
            if (!accepted) {
                LOGGER.debug("-- Band not accepted {}", DXSpot.getBand(spot.getFrequency()));
                return false;
            } else {
                LOGGER.debug("-- (+) Band accepted {}", DXSpot.getBand(spot.getFrequency()));

            }
        }

        if (modeFilter != null) {
            accepted = modeFilter.accept(spot);
            if (!accepted) {
                LOGGER.debug("-- Mode not accepted {}", spot.getMode());
                return false;
            } else {
                LOGGER.debug("-- (+) Mode accepted {}", spot.getMode());
            }
        }

        LOGGER.debug("*** Accepted ***");
        return true;
    }

    /**
     * Returns null for a line that is not a spot and for any parse failure, after logging the
     * failure at debug level.
     */
    private DXSpot parseSpot(String line) {
        Matcher matcher = SPOT_PATTERN.matcher(line);
        if (matcher.matches()) {
            try {
                String spotter = matcher.group(1);
                double frequency = Double.parseDouble(matcher.group(2));
                String dxCallsign = matcher.group(3);
                String comment = matcher.group(4);
                String timeStr = matcher.group(5);

                // Only hour and minute come from the line; the date is the current UTC date and
                // seconds are zeroed. "1234Z" becomes 12:34:00 today. An hour such as "25" makes
                // withHour throw, so the spot is dropped as null.
                LocalDateTime timestamp = LocalDateTime.now(ZoneOffset.UTC)
                        .withHour(Integer.parseInt(timeStr.substring(0, 2)))
                        .withMinute(Integer.parseInt(timeStr.substring(2, 4)))
                        .withSecond(0)
                        .withNano(0);

                String country = extractCountry(comment);
                String grid = extractGrid(comment);

                return new DXSpot(dxCallsign, frequency, spotter, comment, timestamp, country, grid);
            } catch (Exception e) {
                LOGGER.debug("Failed to parse spot: " + line, e);
            }
        }
        return null;
    }

    private String extractCountry(String comment) {
        Matcher matcher = COUNTRY_PATTERN.matcher(comment);
        return matcher.find() ? matcher.group(1) : "";
    }

    private String extractGrid(String comment) {
        Matcher matcher = GRID_PATTERN.matcher(comment);
        return matcher.find() ? matcher.group(1).toUpperCase() : "";
    }

    /**
     * Only the latest task is kept. cancel(false) does not interrupt an attempt already running.
     */
    private void scheduleReconnect() {
        if (reconnectTask != null && !reconnectTask.isDone()) {
            reconnectTask.cancel(false);
        }
        reconnectTask = executorService.schedule(() -> {
            if (!connected && autoReconnect) {
                try {
                    LOGGER.info("Attempting to reconnect to DX cluster");
                    connect();
                } catch (IOException e) {
                    LOGGER.warn("Reconnect failed, will retry", e);
                    // Retries every 5 s with no limit, until a connect succeeds or autoReconnect
                    // is cleared. Each failed attempt also fires onDisconnected through connect's
                    // cleanup.
                    scheduleReconnect();
                }
            }
        }, RECONNECT_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * An exception from one listener is logged and does not stop the remaining listeners.
     */
    private void notifyListeners(java.util.function.Consumer<DXClusterListener> action) {
        for (DXClusterListener listener : listeners) {
            try {
                action.accept(listener);
            } catch (Exception e) {
                LOGGER.error("Error notifying listener", e);
            }
        }
    }

    /**
     * autoReconnect is cleared first, so neither the ending reader loop nor a reconnect task
     * starts a new connection. Both tasks are then cancelled with interruption before the
     * transport is closed and all state is cleared.
     */
    public void shutdown() {
        LOGGER.info("Shutting down DX cluster client");
        autoReconnect = false;

        if (reconnectTask != null && !reconnectTask.isDone()) {
            reconnectTask.cancel(true);
            reconnectTask = null;
        }

        if (readerTask != null && !readerTask.isDone()) {
            readerTask.cancel(true);
            readerTask = null;
        }

        disconnect();

        listeners.clear();
        filters.clear();
        recentSpots.clear();
        modeFilter = null;
        bandFilter = null;

        executorService.shutdown();
        try {
            // Waits up to 5 s for an orderly stop, then forces it and waits another 5 s, so up to
            // 10 s in all.
            if (!executorService.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                LOGGER.warn("Executor service did not terminate in time, forcing shutdown");

                List<Runnable> remainingTasks = executorService.shutdownNow();
                LOGGER.debug("Cancelled {} remaining tasks", remainingTasks.size());
                if (!executorService.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    LOGGER.error("Executor service did not terminate after forced shutdown");
                }
            }
        } catch (InterruptedException e) {
            LOGGER.warn("Interrupted while waiting for executor shutdown");
            executorService.shutdownNow();
            // Restores the interrupt status that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Accepts a spot whose DXSpot.getBand string is in the allowed set; names must match that
     * output exactly. updateBands swaps in a whole new set, and the volatile field makes the
     * reader thread see either the old set or the new one.
     */
    public static class BandFilter implements DXFilter {
        private volatile Set<String> allowedBands;

        public BandFilter(String... bands) {
            allowedBands = new HashSet<>(Arrays.asList(bands));
        }

        public void updateBands(List<String> bands) {
            allowedBands = new HashSet<>(bands);
        }

        @Override
        public boolean accept(DXSpot spot) {
            return allowedBands.contains(DXSpot.getBand(spot.getFrequency()));
        }
    }

    /**
     * Same scheme as BandFilter, matched against DXSpot.getMode strings.
     */
    public static class ModeFilter implements DXFilter {
        private volatile Set<String> allowedModes;

        public ModeFilter(List<String> modes) {
            updateModes(modes);
        }

        public void updateModes(List<String> modes) {
            allowedModes = new HashSet<>(modes);
        }

        public boolean accept(DXSpot spot) {
            return allowedModes.contains(spot.getMode());
        }
    }

    /**
     * matches() requires the whole DX callsign to fit the regex, not just a substring. An invalid
     * regex throws PatternSyntaxException from the constructor.
     */
    public static class CallsignFilter implements DXFilter {
        private final Pattern pattern;

        public CallsignFilter(String regex) {
            pattern = Pattern.compile(regex);
        }

        @Override
        public boolean accept(DXSpot spot) {
            return pattern.matcher(spot.getDxCallsign()).matches();
        }
    }
}
