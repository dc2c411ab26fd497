/*
 * Receives WSJT-X UDP datagrams on one socket, either a unicast socket bound to a port or a
 * multicast socket joined to a group. It turns status, decode and logged-ADIF messages into
 * StatusMessage, DecodeMessage and QSORecord objects and hands them to a QSOEventHandler. start
 * opens the socket chosen by the WSJTX_USE_MCAST preference and launches a daemon thread running
 * listen, which receives each packet, checks the 12-byte header in processPacket and dispatches to
 * one parser per message type, all on that thread. Status parsing stores the transmit frequency in
 * txFrequency, which later decode messages carry, and may offer the own callsign. stop clears the
 * running flag, closes the sockets to unblock the receive and joins the thread;
 * startListenerService wraps start with a shutdown hook and blocks its caller until interrupted.
 */
package uk.co.ralsavik.picondo.model.wsjtx;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;
import uk.co.ralsavik.picondo.view.control.ControllerRegistry;

/**
 * Listens for QSO events from WSJT-X UDP broadcasts
 * Supports both unicast (localhost:2237) and multicast (default group
 * 239.255.0.1:2237)
 */
public class WSJTXQSOListener implements AutoCloseable {

    // WSJT-X message protocol constants
    private static final int MAGIC_NUMBER = 0xADBCCBDA;

    /**
     * Message type identifiers found in the third 32-bit word of each packet; processPacket
     * dispatches only on these three and ignores all others.
     */
    private static final int LOGGED_ADIF_TYPE = 12;
    private static final int DECODE_TYPE = 2;
    private static final int STATUS_TYPE = 1;
    /**
     * Group address shown in the startup log when multicast is on and WSJTX_SERVER has no value;
     * setMulticastSocket reads WSJTX_SERVER with no fallback of its own.
     */
    public static final String MULTICAST_SERVER_DEFAULT = "239.255.0.1";
    /**
     * Used only in the startup log line; the unicast socket binds by port alone and accepts
     * datagrams on every local address.
     */
    public static final String UNICAST_SERVER_DEFAULT = "127.0.0.1";
    /**
     * Port used for both socket kinds whenever the WSJTX_PORT preference is absent.
     */
    public static final int DEFAULT_PORT = 2237;
    /**
     * Fallback for WSJTX_TTL; time-to-live only affects datagrams this socket sends, and the
     * listener only receives.
     */
    public static final int DEFAULT_TTL = 1;

    /**
     * Multicast state: the socket, the joined group and the interface it joined on; stop needs the
     * same group and interface to leave, then nulls all three so the next start re-reads the
     * preferences.
     */
    private MulticastSocket multicastSocket;
    private InetSocketAddress multicastGroup;
    private NetworkInterface networkInterface;
    /**
     * Unicast socket, created lazily by start or listen and closed and nulled by stop.
     */
    private DatagramSocket socket;
    /**
     * Loop flag read by the listener thread and written by start and stop from other threads,
     * hence atomic.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Thread running listen; replaced on each start and dropped by stop after joining.
     */
    private Thread listenerThread;
    private ExecutorService processingExecutor;
    /**
     * Receives every parsed message; its callbacks run on the listener thread, except the onError
     * sent by startListenerServiceAsync when startup fails.
     */
    private final QSOEventHandler eventHandler;
    /**
     * Upper-cased own callsign; seeded from the MY_CALLSIGN preference, and setMyCallsign only
     * fills it while it is still empty.
     */
    private String myCallsign = "";
    /**
     * Transmit frequency from the latest status message (dial frequency plus TX offset), zero
     * until one arrives; parseDecodeMessage copies it into each DecodeMessage. Written and read
     * only on the listener thread.
     */
    private long txFrequency;

    // Event handler interface
    public interface QSOEventHandler {
        /**
         * Called with the record parsed from a logged-ADIF message; an AppException or any other
         * exception thrown here is caught by parseLoggedADIF and turned into an onError call.
         */
        void onQSOLogged(QSORecord qso) throws AppException;

        /**
         * Called once per decode message; when the text starts with the station callsign the
         * object passed reports isDirectedAtMe as true.
         */
        void onMessageReceived(DecodeMessage message);

        /**
         * Called after each status message parses; exceptions thrown here are caught and only
         * logged, with no onError.
         */
        void onStatusUpdate(StatusMessage status);

        /**
         * Receives short fixed texts; the exception details go to the log instead.
         */
        void onError(String error);
    }

    private static final Logger LOGGER = LogManager.getLogger();
    // Performance counters
    private final AtomicLong packetsReceived = new AtomicLong(0);
    private final AtomicLong packetsProcessed = new AtomicLong(0);
    private final AtomicLong packetsDropped = new AtomicLong(0);
    private final AtomicLong decodeMessagesReceived = new AtomicLong(0);
    private long lastStatsLog = System.currentTimeMillis();

    /**
     * Status message data class
     */
    public static class StatusMessage {
        /**
         * Immutable snapshot of one status message; txDf is the offset getTxFrequency adds to
         * frequency.
         */
        private final long frequency;
        private final String mode;
        private final String dxCall;
        private final String report;
        private final String txMode;
        private final boolean txEnabled;
        private final boolean transmitting;
        private final boolean decoding;
        private final int rxDf;
        private final int txDf;
        private final String deCall;
        private final String deGrid;
        private final String dxGrid;
        /**
         * Holds the text "true" or "false" converted from a one-byte flag, not a boolean.
         */
        private final String txWatchdog;
        private final String subMode;
        private final boolean fastMode;
        /**
         * Raw unsigned byte value, 0 to 255, as received.
         */
        private final int specialOpMode;
        private final int frequencyTolerance;
        private final int trPeriod;
        private final String configName;
        private final String txMessage;

        /**
         * Stores the fields as given with no validation; the optional tail fields arrive with
         * parseStatusMessage's defaults when the packet was too short to hold them.
         */
        public StatusMessage(long frequency, String mode, String dxCall, String report,
                String txMode, boolean txEnabled, boolean transmitting,
                boolean decoding, int rxDf, int txDf, String deCall,
                String deGrid, String dxGrid, String txWatchdog, String subMode,
                boolean fastMode, int specialOpMode, int frequencyTolerance,
                int trPeriod, String configName, String txMessage) {
            this.frequency = frequency;
            this.mode = mode;
            this.dxCall = dxCall;
            this.report = report;
            this.txMode = txMode;
            this.txEnabled = txEnabled;
            this.transmitting = transmitting;
            this.decoding = decoding;
            this.rxDf = rxDf;
            this.txDf = txDf;
            this.deCall = deCall;
            this.deGrid = deGrid;
            this.dxGrid = dxGrid;
            this.txWatchdog = txWatchdog;
            this.subMode = subMode;
            this.fastMode = fastMode;
            this.specialOpMode = specialOpMode;
            this.frequencyTolerance = frequencyTolerance;
            this.trPeriod = trPeriod;
            this.configName = configName;
            this.txMessage = txMessage;
        }

        // Getters
        public long getFrequency() {
            return frequency;
        }

        public String getMode() {
            return mode;
        }

        public String getDxCall() {
            return dxCall;
        }

        public String getReport() {
            return report;
        }

        public String getTxMode() {
            return txMode;
        }

        public boolean isTxEnabled() {
            return txEnabled;
        }

        public boolean isTransmitting() {
            return transmitting;
        }

        public boolean isDecoding() {
            return decoding;
        }

        public int getRxDf() {
            return rxDf;
        }

        public int getTxDf() {
            return txDf;
        }

        public long getTxFrequency() {
            // Derived on each call, e.g. frequency 14074000 and txDf 1500 give 14075500; the sum
            // is a long, so a negative txDf lowers it.
            return frequency + txDf;
        }

        public String getDeCall() {
            return deCall;
        }

        public String getDeGrid() {
            return deGrid;
        }

        public String getDxGrid() {
            return dxGrid;
        }

        public String getTxMessage() {
            return txMessage;
        }

        public String getConfigName() {
            return configName;
        }

        @Override
        public String toString() {
            // A null txMessage prints as empty quotes; only five of the fields appear.
            return String.format("Status: %s @ %d Hz, TX=%s, Transmitting=%s, Message='%s'",
                    mode, frequency, txEnabled, transmitting, txMessage != null ? txMessage : "");
        }
    }

    /**
     * QSO record data class
     */
    public static class QSORecord {
        /**
         * Only the callsign is final; the other fields can change through setters after
         * construction.
         */
        private final String callsign;
        private String grid;
        private String mode;
        private String frequency;
        private String reportSent;
        private String reportReceived;
        private LocalDateTime timestamp;
        private String adifRecord;
        /**
         * Starts at zero in both constructors and changes only through setStep.
         */
        private int step;

        /**
         * Leaves grid, mode, frequency, reports, timestamp and ADIF text null until set.
         */
        public QSORecord(String callsign) {
            this.callsign = callsign;
            step = 0;
        }

        /**
         * frequency stays the raw ADIF FREQ text; no unit conversion happens here.
         */
        public QSORecord(String callsign, String grid, String mode, String frequency,
                String reportSent, String reportReceived,
                LocalDateTime timestamp, String adifRecord) {
            this.callsign = callsign;
            this.grid = grid;
            this.mode = mode;
            this.frequency = frequency;
            this.reportSent = reportSent;
            this.reportReceived = reportReceived;
            this.timestamp = timestamp;
            this.adifRecord = adifRecord;
            this.step = 0;
        }

        public int getStep() {
            return step;
        }

        public void setStep(int step) {
            this.step = step;
        }

        public void setGrid(String grid) {
            this.grid = grid;
        }

        public void setReportSent(String reportSent) {
            this.reportSent = reportSent;
        }

        public void setFrequency(String frequency) {
            this.frequency = frequency;
        }

        public void setReportReceived(String reportReceived) {
            this.reportReceived = reportReceived;
        }

        public void setMode(String mode) {
            this.mode = mode;
        }

        // Getters
        public String getCallsign() {
            return callsign;
        }

        public String getGrid() {
            return grid;
        }

        public String getMode() {
            return mode;
        }

        public String getFrequency() {
            return frequency;
        }

        public String getReportSent() {
            return reportSent;
        }

        public String getReportReceived() {
            return reportReceived;
        }

        public LocalDateTime getTimestamp() {
            return timestamp;
        }

        public String getAdifRecord() {
            return adifRecord;
        }

        @Override
        public String toString() {
            // The callsign is replaced by three asterisks, so log lines built from this text do
            // not carry it; a null timestamp prints as empty text.
            return String.format("QSO: %s [%s] %s MHz %s - Sent: %s Rcvd: %s at %s",
                    "***", grid, frequency, mode, reportSent, reportReceived,
                    timestamp != null ? timestamp.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) : "");
        }
    }

    /**
     * Decode message data class
     */
    public static class DecodeMessage {
        /**
         * All fields are final and set in the constructor; messageType is classified once from the
         * text.
         */
        private final boolean isNew;
        /**
         * Unsigned 32-bit value from the packet, kept in a long.
         */
        private final long time;
        private final int snr;
        private final double deltaTime;
        private final long deltaFrequency;
        /**
         * Holds the listener's last known transmit frequency, not a value read from the decode
         * packet.
         */
        private final long frequency;
        private final String mode;
        private final String message;
        private final boolean lowConfidence;
        private final boolean offAir;
        private final LocalDateTime timestamp;
        private final boolean isDirectedAtMe;
        private final MessageType messageType;

        public enum MessageType {
            CQ_CALL,
            DIRECTED_TO_ME,
            RESPONSE_TO_CQ,
            REPORT_MESSAGE,
            CONFIRMATION,
            OTHER
        }

        /**
         * Built on the listener thread as each decode packet is parsed.
         */
        public DecodeMessage(boolean isNew, long time, int snr, double deltaTime,
                long deltaFrequency, String mode, String message,
                boolean lowConfidence, boolean offAir, long frequency) {
            this.isNew = isNew;
            this.time = time;
            this.snr = snr;
            this.deltaTime = deltaTime;
            this.deltaFrequency = deltaFrequency;
            this.mode = mode;
            this.message = message;
            this.lowConfidence = lowConfidence;
            this.offAir = offAir;
            // Receipt time in UTC, taken when the object is built rather than from the packet's
            // time field.
            this.timestamp = LocalDateTime.now(ZoneOffset.UTC);
            this.isDirectedAtMe = false; // Directed messages override isDirectedAtMe()
            // The classifier reads only its argument, so assigning frequency afterwards does not
            // affect it.
            this.messageType = determineMessageType(message);
            this.frequency = frequency;
        }

        /**
         * Tests run in a fixed order and the first match wins; e.g. "MYCALL OTHER R-12" contains
         * "-12" and so counts as REPORT_MESSAGE, and any text starting with "CQ " is CQ_CALL
         * before the report test runs.
         */
        private MessageType determineMessageType(String message) {
            if (message == null || message.trim().isEmpty()) {
                return MessageType.OTHER;
            }

            // Trimmed and upper-cased, so "  cq ..." still counts as a CQ.
            String msg = message.trim().toUpperCase();

            // CQ calls
            if (msg.startsWith("CQ ")) {
                // Needs a space after CQ, so a bare "CQ" falls through to OTHER.
                return MessageType.CQ_CALL;
            }

            // Signal reports (e.g., +05, -10)
            if (msg.matches(".*[+-]\\d{2}.*")) {
                // Matches a sign followed by two digits anywhere, e.g. "-12" or "R+05"; a single
                // digit such as "-5" does not match.
                return MessageType.REPORT_MESSAGE;
            }

            // Confirmations (73, RRR, RR73, etc.)
            if (msg.contains("73") || msg.contains("RR73") || msg.contains("RRR")) {
                // Only reached when no report matched; "RR73" contains "73", so the first test
                // alone decides.
                return MessageType.CONFIRMATION;
            }

            return MessageType.OTHER;
        }

        // Getters
        public boolean isNew() {
            return isNew;
        }

        public long getTime() {
            return time;
        }

        public int getSnr() {
            return snr;
        }

        public long getFrequency() {
            return frequency;
        }

        public double getDeltaTime() {
            return deltaTime;
        }

        public long getDeltaFrequency() {
            return deltaFrequency;
        }

        public String getMode() {
            return mode;
        }

        public String getMessage() {
            return message;
        }

        public boolean isLowConfidence() {
            return lowConfidence;
        }

        public boolean isOffAir() {
            return offAir;
        }

        public LocalDateTime getTimestamp() {
            return timestamp;
        }

        public boolean isDirectedAtMe() {
            return isDirectedAtMe;
        }

        public MessageType getMessageType() {
            return messageType;
        }

        @Override
        public String toString() {
            // SNR and frequency offset get an explicit plus sign when non-negative, e.g. snr 5 and
            // deltaFrequency -30 print "+5 dB" and "-30 Hz"; deltaTime 0.2 prints "+0.2s" through
            // %+.1f.
            return String.format("[%s] %s dB %+.1fs %s Hz: %s%s%s",
                    timestamp.format(DateTimeFormatter.ofPattern("HH:mm:ss")),
                    snr >= 0 ? "+" + snr : String.valueOf(snr),
                    deltaTime,
                    deltaFrequency >= 0 ? "+" + deltaFrequency : String.valueOf(deltaFrequency),
                    message,
                    lowConfidence ? " (LC)" : "",
                    isDirectedAtMe ? " *** TO ME ***" : "");
        }
    }

    /**
     * When the MY_CALLSIGN preference is non-empty, later setMyCallsign calls leave the seeded
     * value unchanged.
     */
    public WSJTXQSOListener(QSOEventHandler handler) {
        this.eventHandler = handler;
        this.myCallsign = PreferUtils.get("MY_CALLSIGN", "").toUpperCase();
    }

    /**
     * Set your callsign for highlighting messages directed at you
     */
    public void setMyCallsign(String callsign) {
        // Only the first non-empty value sticks: once myCallsign is set, status messages and
        // startListenerService cannot replace it.
        if (myCallsign != null && !myCallsign.isEmpty()) {
            return;
        }
        // Null input becomes empty text, leaving the field open for a later call.
        this.myCallsign = callsign != null ? callsign.toUpperCase() : "";
        LOGGER.info("[WSJT-X] Set my callsign to: {}", this.myCallsign);
    }

    private void setUnicastSocket() throws SocketException {
        // Binds the configured port on all local addresses; a port already in use throws
        // SocketException out of start.
        socket = new DatagramSocket(PreferUtils.getInt("WSJTX_PORT", DEFAULT_PORT));
        socket.setReceiveBufferSize(262144); // 256KB receive buffer
        // Each expiry surfaces as SocketTimeoutException, which listen treats as a cue to recheck
        // the running flag.
        socket.setSoTimeout(1000); // 1-second timeout for interruptible waiting
    }

    /**
     * Builds only the parts still null, so a repeated call reuses the socket, group and interface,
     * while joinGroup runs on every call. An IOException is logged and rethrown as AppException,
     * which this method does not declare, so it reaches callers unchecked.
     */
    private void setMulticastSocket() {
        // Create multicast socket
        try {
            if (multicastSocket == null) {
                // Bound to the same port as the group address, since multicast datagrams are
                // delivered to sockets bound to the destination port.
                multicastSocket = new MulticastSocket(PreferUtils.getInt("WSJTX_PORT", DEFAULT_PORT));
                multicastSocket.setTimeToLive(PreferUtils.getInt("WSJTX_TTL", DEFAULT_TTL));
                multicastSocket.setReceiveBufferSize(262144); // 256KB receive buffer
                multicastSocket.setSoTimeout(1000); // 1-second timeout for interruptible waiting
            }
            if (multicastGroup == null) {
                // An unresolvable WSJTX_SERVER name throws UnknownHostException, an IOException,
                // caught below.
                InetAddress groupAddr = InetAddress.getByName(PreferUtils.get("WSJTX_SERVER"));
                multicastGroup = new InetSocketAddress(groupAddr, PreferUtils.getInt("WSJTX_PORT", DEFAULT_PORT));
            }
            if (networkInterface == null) {
                // Matched against interface display names, the same names getNetworkInterfaceNames
                // lists.
                String ifName = PreferUtils.get("WSJTX_IF_MCAST");
                // Use the configured interface, otherwise fall back to loopback
                if (ValidUtils.getIfPresent(ifName) != null) {
                    setNetworkInterface(ifName);
                } else {
                    setNetworkInterface();
                }
            }
            // When no interface matched, networkInterface is null and the JDK then defers to the
            // socket's own interface setting.
            multicastSocket.joinGroup(multicastGroup, networkInterface);
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            // From start this propagates to the caller; from listen it is caught by the generic
            // handler and the next pass tries again.
            throw new AppException(e.getMessage(), e);
        }
    }

    /**
     * Lists all available network interface names on the system, with the
     * first loopback interface placed at the start of the list.
     *
     * @return a List of available network interface names
     * @throws SocketException if access to network interfaces is denied
     */
    public static List<String> getNetworkInterfaceNames() throws SocketException {
        // Walks interfaces in the order the JDK enumerates them; only the first loopback found
        // moves to the front, and any further loopback keeps its place.
        Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
        List<String> ifNames = new ArrayList<>();
        String loopback = null;
        while (e.hasMoreElements()) {
            NetworkInterface n = e.nextElement();
            if (loopback == null && n.isLoopback()) {
                loopback = n.getDisplayName();
                // addFirst shifts the entries already collected, so the loopback ends at index 0
                // even when found late; e.g. [eth0, wlan0] then lo gives [lo, eth0, wlan0].
                ifNames.addFirst(loopback);
            } else {
                ifNames.add(n.getDisplayName());
            }
        }
        return ifNames;
    }

    /**
     * Configures the network interface for multicast operations by searching for
     * an interface matching the specified name. Iterates through all available
     * network interfaces to find a match, then sets that interface as the active
     * network interface for multicast communication.
     *
     * @param displayName the name of the network interface to configure
     * @throws SocketException if network interface manipulation fails
     */
    private void setNetworkInterface(final String displayName) throws SocketException {
        // The first interface whose display name equals the argument exactly wins; with no match
        // networkInterface keeps its previous value.
        Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
        while (e.hasMoreElements()) {
            NetworkInterface n = e.nextElement();
            if (n.getDisplayName().equals(displayName)) {
                networkInterface = n;
                break;
            }
        }
    }

    /**
     * Configures the default network interface for multicast operations.
     * Automatically selects the first available loopback interface, if present.
     * This is used as a fallback when no specific interface is configured.
     *
     * @throws SocketException if network interface manipulation fails
     */
    private void setNetworkInterface() throws SocketException {
        // Picks the first loopback in enumeration order; with none, networkInterface keeps its
        // previous value.
        Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
        while (e.hasMoreElements()) {
            NetworkInterface n = e.nextElement();
            if (n.isLoopback()) {
                networkInterface = n;
                break;
            }
        }
    }

    /**
     * Throws SocketException when the unicast socket cannot be bound; on the multicast path the
     * failure arrives as AppException instead.
     */
    public void start() throws SocketException {
        // The mode preference is read again by listen; stop closes whichever sockets are open.
        if (!PreferUtils.getBool("WSJTX_USE_MCAST")) {
            if (socket == null) {
                setUnicastSocket();
            }
        } else {
            if (multicastSocket == null) {
                setMulticastSocket();
            }
        }

        // Set before the thread starts so listen's loop condition holds on its first check.
        running.set(true);

        // Start listening thread
        listenerThread = new Thread(this::listen, "Picondo WSJT-X-Listener Thread");
        // Daemon so this thread alone does not keep the JVM running.
        listenerThread.setDaemon(true);
        listenerThread.setPriority(Thread.NORM_PRIORITY + 1); // Slightly higher than normal priority
        listenerThread.start();
    }

    public void stop() {
        // Cleared first so the SocketException raised in listen when the socket closes below is
        // read as shutdown and not logged as an error.
        running.set(false);

        // Closing makes a blocked receive fail at once instead of waiting out the one-second
        // timeout.
        if (socket != null && !socket.isClosed()) {
            socket.close();
            socket = null; // Clear reference to prevent reuse
        }
        if (multicastSocket != null && !multicastSocket.isClosed()) {
            try {
                // Leaves with the same group and interface used to join; a failure here is only
                // logged and the close still happens.
                multicastSocket.leaveGroup(multicastGroup, networkInterface);
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
            multicastSocket.close();
            multicastSocket = null; // Clear reference to prevent reuse
        }

        // Shutdown listener thread with proper waiting
        if (listenerThread != null) {
            try {
                // The interrupt also ends the loop through its isInterrupted check; if the join
                // times out the thread may still be running, and the reference is dropped either
                // way.
                listenerThread.interrupt();
                listenerThread.join(5000); // Wait up to 5 seconds for graceful shutdown
            } catch (InterruptedException e) {
                LOGGER.warn("Interrupted while waiting for listener thread to stop");
                Thread.currentThread().interrupt();
            }
            listenerThread = null;
        }

        // Reset state for potential restart
        multicastGroup = null;
        // With group and interface cleared, the next setMulticastSocket reads WSJTX_SERVER,
        // WSJTX_PORT and WSJTX_IF_MCAST again.
        networkInterface = null;

        LOGGER.info("[WSJT-X] QSO listener stopped and resources released");
    }

    /**
     * Main listening loop - receives unicast or multicast packets and
     * processes them on this thread
     */
    private void listen() {
        // The DatagramPacket holds up to 65535 bytes, the largest size a UDP datagram can have.
        byte[] buffer = new byte[65535];
        // Runs until stop clears running, the thread is interrupted, or a SocketException breaks
        // out.
        while (running.get() && !Thread.currentThread().isInterrupted()) {
            try {
                // A fresh packet each pass restores the full 65535-byte length, since receive
                // shrinks a packet's length to the datagram it got.
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                // The mode preference is read on every pass, so if it changes while running, a
                // socket for the other mode is created here lazily.
                if (!PreferUtils.getBool("WSJTX_USE_MCAST")) {
                    if (socket == null) {
                        setUnicastSocket();
                    }
                    // Blocks until a packet arrives or the socket times out
                    socket.receive(packet);
                } else {
                    if (multicastSocket == null) {
                        setMulticastSocket();
                    }
                    multicastSocket.receive(packet);
                }

                // Copy packet data since the receive buffer is reused
                byte[] dataCopy = new byte[packet.getLength()];
                System.arraycopy(packet.getData(), packet.getOffset(), dataCopy, 0, packet.getLength());
                // Parsing finishes on this thread before the next receive.
                processPacket(dataCopy, dataCopy.length);

            } catch (SocketTimeoutException e) {
                // Timeout occurred - this is expected for interruptible shutdown
                continue; // Loop back to check running status
            } catch (SocketException e) {
                // stop closing the socket lands here with running false, so shutdown is silent;
                // either way the loop and thread end.
                if (running.get()) {
                    LOGGER.error("Socket error: {}", e.getMessage());
                }
                break;
            } catch (IOException e) {
                // Other I/O failures are reported and the loop keeps receiving.
                if (running.get()) {
                    LOGGER.error("Error receiving packet: {}", e.getMessage());
                    eventHandler.onError("Error receiving digital data");
                }
            } catch (Exception e) {
                // Catches parse-time and setup failures, including an AppException from
                // setMulticastSocket, so the loop survives them.
                LOGGER.error("Error processing packet: {}", e.getMessage(), e);
                eventHandler.onError("Error processing digital data");
            }
        }
        LOGGER.debug("Listen loop exited");
    }

    /**
     * Process incoming WSJT-X message packet
     */
    private void processPacket(byte[] data, int length) {
        // Twelve bytes hold the three 32-bit header words: magic number, schema version and
        // message type.
        if (length < 12) {
            return; // Too short for valid message
        }

        // Each getInt below advances the position, so the parsers receive the buffer positioned
        // just after the header.
        ByteBuffer buffer = ByteBuffer.wrap(data, 0, length);
        // Use big-endian to match network byte order from WSJT-X
        buffer.order(ByteOrder.BIG_ENDIAN);

        // Verify magic number
        int magic = buffer.getInt();
        // Packets from other senders or protocols fail this check and are dropped without logging.
        if (magic != MAGIC_NUMBER) {
            return; // Invalid magic number
        }

        // Read schema version and message type
        int schemaVersion = buffer.getInt();
        // The schema version is only logged; parsing does not branch on it.
        int messageType = buffer.getInt();

        // Only build the log entry if debug logging is enabled
        if (LOGGER.isDebugEnabled()) {
            // The name is built only for the log line below.
            String msgTypeName = switch (messageType) {
                case DECODE_TYPE -> "DECODE";
                case STATUS_TYPE -> "STATUS";
                case LOGGED_ADIF_TYPE -> "LOGGED_ADIF";
                default -> "UNKNOWN_" + messageType;
            };
            LOGGER.trace("Received WSJT-X message: type={}, schema={}, length={}",
                    msgTypeName, schemaVersion, length);
        }

        // Handle different message types
        switch (messageType) {
            // Each parser reads fields strictly in sequence from the shared position, so a field
            // read with the wrong width shifts every later field.
            case STATUS_TYPE -> parseStatusMessage(buffer);
            case DECODE_TYPE -> parseDecodeMessage(buffer);
            case LOGGED_ADIF_TYPE -> parseLoggedADIF(buffer);
            default -> {
                LOGGER.trace("Ignoring message type: {}", messageType);
                // Other message types not handled in this implementation
            }
        }
    }

    /**
     * Parse WSJT-X Status message
     */
    private void parseStatusMessage(ByteBuffer buffer) {
        // Initialize optional fields with defaults
        String txMessage = "";
        // Defaults stand in for the optional trailing fields a short packet may omit.
        String configName = "";
        String deCall;
        String deGrid;
        String dxGrid;
        String txWatchdog = "false";
        String subMode = "";
        boolean fastMode = false;
        int specialOpMode = 0;
        int frequencyTolerance = 0;
        int trPeriod = 0;

        // Any underflow or parse error inside is caught at the end and only logged, so no
        // StatusMessage is delivered for that packet.
        try {
            // Read and skip ID string (Id)
            readQString(buffer);

            // Read required fields
            long frequency = buffer.getLong();
            // Strings are read as length-prefixed UTF-8 through readQString.
            String mode = readQString(buffer);
            String dxCall = readQString(buffer);
            String report = readQString(buffer);
            String txMode = readQString(buffer);
            // Each boolean is a single byte, nonzero meaning true.
            boolean txEnabled = buffer.get() != 0;
            boolean transmitting = buffer.get() != 0;
            boolean decoding = buffer.get() != 0;
            int rxDf = buffer.getInt();
            // Example: frequency 14074000 with txDf 1500 stores txFrequency 14075500, which later
            // decode messages then carry.
            int txDf = buffer.getInt();

            // Calculate and store the actual TX frequency
            txFrequency = frequency + txDf;

            deCall = readQString(buffer);
            deGrid = readQString(buffer);
            dxGrid = readQString(buffer);

            // A non-empty deCall is offered as own callsign, but setMyCallsign ignores it once
            // myCallsign is set.
            if (!deCall.trim().isEmpty()) {
                setMyCallsign(deCall);
            }

            // Optional fields are read in order, each only if enough bytes remain: one for a byte
            // flag, four for an int.
            if (buffer.remaining() >= 1) {
                txWatchdog = buffer.get() != 0 ? "true" : "false";
            }
            // Four bytes cover only a string's length prefix; if the announced length exceeds what
            // remains, buffer.get underflows and the whole message is dropped by the catch below.
            if (buffer.remaining() >= 4) {
                subMode = readQString(buffer);
            }
            if (buffer.remaining() >= 1) {
                fastMode = buffer.get() != 0;
            }
            if (buffer.remaining() >= 1) {
                // Masked to read the byte as unsigned, e.g. byte 0xFF gives 255 rather than -1.
                specialOpMode = buffer.get() & 0xFF;
            }
            if (buffer.remaining() >= 4) {
                frequencyTolerance = buffer.getInt();
            }
            if (buffer.remaining() >= 4) {
                trPeriod = buffer.getInt();
            }
            if (buffer.remaining() >= 4) {
                configName = readQString(buffer);
            }
            if (buffer.remaining() >= 4) {
                // txMessage stays empty when these bytes are absent.
                txMessage = readQString(buffer);
                LOGGER.debug("Status message - TX: {}, TxMsg: '{}', Freq: {}",
                        transmitting, txMessage != null ? txMessage.trim() : "", frequency + txDf);
            }

            // Create status object and notify handler
            StatusMessage status = new StatusMessage(frequency, mode, dxCall, report,
                    txMode, txEnabled, transmitting, decoding, rxDf, txDf,
                    deCall, deGrid, dxGrid, txWatchdog, subMode, fastMode,
                    specialOpMode, frequencyTolerance, trPeriod, configName, txMessage);

            // Only reached if every read above succeeded.
            eventHandler.onStatusUpdate(status);

        } catch (Exception e) {
            // No onError here, unlike the decode and ADIF parsers.
            LOGGER.error("Error parsing status message: {}", e.getMessage(), e);
        }
    }

    /**
     * Parse WSJT-X Decode message
     */
    private void parseDecodeMessage(ByteBuffer buffer) {
        // Any underflow here aborts this one decode and reports through onError.
        try {
            // Read and skip ID string
            readQString(buffer);

            // Read decode message fields
            boolean isNew = buffer.get() != 0;
            // Masking keeps the 32-bit value unsigned, e.g. bits 0xFFFFFFFF become 4294967295
            // instead of -1.
            long time = buffer.getInt() & 0xFFFFFFFFL;
            int snr = buffer.getInt();
            double deltaTime = buffer.getDouble();
            // Read as a signed int and widened, so negative offsets stay negative.
            long deltaFreq = buffer.getInt();
            String mode = readQString(buffer);
            String message = readQString(buffer);
            boolean lowConfidence = buffer.get() != 0;

            // Read offAir field if available (for compatibility)
            boolean offAir = false;
            // Read only if a byte remains after the low-confidence flag; otherwise offAir stays
            // false.
            if (buffer.remaining() > 0) {
                offAir = buffer.get() != 0;
            }

            // Create decode message object
            DecodeMessage decode = new DecodeMessage(isNew, time, snr, deltaTime,
                    deltaFreq, mode, message,
                    lowConfidence, offAir, txFrequency);

            // Check if message is directed at me
            boolean isDirectedAtMe = isMessageDirectedAtMe(message);

            // The object built above is delivered only on the other branch; this branch builds a
            // second one.
            if (isDirectedAtMe) {
                LOGGER.debug("[WSJT-X] Message directed at me: {}", message);
                // Create new decode message with directed flag
                DecodeMessage directedDecode = new DecodeMessage(isNew, time, snr, deltaTime,
                        deltaFreq, mode, message,
                        lowConfidence, offAir, txFrequency) {
                    // The override is the only way a DecodeMessage reports true, since the
                    // constructor fixes the field to false.
                    @Override
                    public boolean isDirectedAtMe() {
                        return true;
                    }
                };
                eventHandler.onMessageReceived(directedDecode);
            } else {
                eventHandler.onMessageReceived(decode);
            }

        } catch (Exception e) {
            // Only the message text is logged, without the stack trace, and the handler gets a
            // fixed string.
            LOGGER.error("Error parsing decode message: {}", e.getMessage());
            eventHandler.onError("Error parsing decode message");
        }
    }

    /**
     * Check if a message is directed at us
     */
    private boolean isMessageDirectedAtMe(String message) {
        // Compares against the STATION_CALLSIGN preference read on each call, not against the
        // myCallsign field.
        if (message == null)
            return false;

        String myCallsign = PreferUtils.get("STATION_CALLSIGN");
        // With no station callsign configured, nothing counts as directed.
        if (ValidUtils.getIfPresent(myCallsign) == null)
            return false;
        // Check each semicolon-separated part of the message
        if (message.contains(";")) {
            // Each semicolon-separated part is trimmed and tested; e.g. with callsign MYCALL,
            // "OTHER1 OTHER2 -10; MYCALL OTHER2 R-12" matches on the second part.
            String[] tokens = message.split(";");
            for (String t : tokens) {
                String token = t.trim();
                // A case-sensitive prefix match that also accepts the callsign directly after an
                // opening angle bracket.
                if (token.startsWith(myCallsign) || token.startsWith("<" + myCallsign)) {
                    return true;
                }
            }
            return false;
        } else {
            // Without semicolons the whole message must start with the callsign, so "CQ MYCALL" is
            // not directed.
            return message.startsWith(myCallsign) || message.startsWith("<" + myCallsign);
        }
    }

    /**
     * Parse WSJT-X Logged ADIF message (QSO completion)
     */
    private void parseLoggedADIF(ByteBuffer buffer) {
        // Underflows in the two string reads end at the catch with onError, and nothing reaches
        // onQSOLogged.
        try {
            // Read and skip ID string
            readQString(buffer);

            // Read ADIF record
            String adifRecord = readQString(buffer);
            // Parse ADIF record to extract QSO details
            QSORecord qso = parseADIFRecord(adifRecord);

            // Null means parseADIFRecord already failed and reported through onError.
            if (qso != null) {
                // Runs on the listener thread; an AppException it throws falls to the catch below.
                eventHandler.onQSOLogged(qso);
            }

        } catch (Exception e) {
            LOGGER.error("Error parsing logged ADIF message: {}", e.getMessage());
            eventHandler.onError("Error parsing logged ADIF message");
        }
    }

    /**
     * Read QString from ByteBuffer (Qt string format: 4-byte length + UTF-8 data,
     * or null = -1)
     */
    private String readQString(ByteBuffer buffer) {
        // A signed 32-bit count of bytes, not characters.
        int length = buffer.getInt();

        // Handle null string (length = 0xFFFFFFFF, which is -1 in
        // signed int)
        if (length == -1 || length == 0) {
            // Both an empty string and the null marker -1 come back as empty text, so callers
            // cannot tell them apart.
            return "";
        }

        // Sanity check for maximum reasonable length
        if (length < 0 || length > 10000) {
            // Lengths below -1 or above 10000 are refused with a warning.
            LOGGER.warn("Suspicious QString length: {}, returning empty string", length);
            return "";
        }

        byte[] stringBytes = new byte[length];
        // Throws BufferUnderflowException when fewer bytes remain than announced; each parser's
        // catch handles it.
        buffer.get(stringBytes);

        // Decoded as UTF-8, so a multi-byte character uses several bytes of the length.
        return new String(stringBytes, StandardCharsets.UTF_8);
    }

    /**
     * Parse ADIF record to extract QSO information
     */
    private QSORecord parseADIFRecord(String adifRecord) {
        // Each field is found by its own fresh scan; absent fields become empty text rather than
        // null.
        try {
            // Simple ADIF parser for key fields
            String callsign = extractADIFField(adifRecord, "CALL");
            String grid = extractADIFField(adifRecord, "GRIDSQUARE");
            String mode = extractADIFField(adifRecord, "MODE");
            String frequency = extractADIFField(adifRecord, "FREQ");
            String reportSent = extractADIFField(adifRecord, "RST_SENT");
            String reportReceived = extractADIFField(adifRecord, "RST_RCVD");
            String qsoDate = extractADIFField(adifRecord, "QSO_DATE");
            String qsoTime = extractADIFField(adifRecord, "TIME_ON");

            // A missing or malformed date or time yields the current time.
            LocalDateTime timestamp = parseADIFDateTime(qsoDate, qsoTime);

            // Keeps the full ADIF text alongside the extracted fields.
            return new QSORecord(callsign, grid, mode, frequency, reportSent,
                    reportReceived, timestamp, adifRecord);

        } catch (Exception e) {
            // A declared length too large for an int makes Integer.parseInt throw, landing here.
            LOGGER.error("Error parsing ADIF record: {}", e.getMessage());
            eventHandler.onError("Error parsing ADIF record");
            return null;
        }
    }

    // Pattern to match ADIF field headers in format <FIELDNAME:length>
    private static final Pattern ADIF_FIELD_PATTERN = Pattern.compile("<([^:]+):(\\d+)>",
            Pattern.CASE_INSENSITIVE);

    /**
     * Extract field value from ADIF record by field name
     * ADIF format: <FIELDNAME:length>value<next-field...>
     *
     * @param adif      ADIF record string
     * @param fieldName Field name to extract (case-insensitive)
     * @return Field value, or empty string if not found
     */
    private String extractADIFField(String adif, String fieldName) {
        // The pattern is case-insensitive and the name test uses equalsIgnoreCase, so "call" and
        // "CALL" both match.
        Matcher m = ADIF_FIELD_PATTERN.matcher(adif);
        while (m.find()) {
            String foundFieldName = m.group(1);
            if (foundFieldName.equalsIgnoreCase(fieldName)) {
                // The value starts right after the closing bracket and spans exactly the declared
                // length; e.g. in "<CALL:6>MYCALL<MODE:3>FT8" the tag ends at index 8, giving
                // substring(8, 14) = "MYCALL".
                int length = Integer.parseInt(m.group(2));
                int start = m.end();
                // A declared length running past the end of the text skips this match, and the
                // scan continues with later tags.
                if (start + length <= adif.length()) {
                    return adif.substring(start, start + length);
                }
            }
        }
        // Empty text, never null, when no usable tag is found.
        return "";
    }

    /**
     * Parse ADIF date/time fields into LocalDateTime
     */
    private LocalDateTime parseADIFDateTime(String date, String time) {
        try {
            // Expects the date as YYYYMMDD and the time as HHMMSS; a four-digit time such as
            // "1430" is too short and falls back to the current time.
            if (date.length() >= 8 && time.length() >= 6) {
                int year = Integer.parseInt(date.substring(0, 4));
                int month = Integer.parseInt(date.substring(4, 6));
                int day = Integer.parseInt(date.substring(6, 8));
                int hour = Integer.parseInt(time.substring(0, 2));
                int minute = Integer.parseInt(time.substring(2, 4));
                // e.g. time "143015" gives 14:30:15.
                int second = Integer.parseInt(time.substring(4, 6));

                // Impossible values such as month 13 make LocalDateTime.of throw
                // DateTimeException, caught below.
                return LocalDateTime.of(year, month, day, hour, minute, second);
            }
        } catch (Exception e) {
            // Logged only at debug level; the caller still gets a timestamp, taken in the system
            // default zone rather than UTC.
            LOGGER.debug("Error parsing ADIF date/time: {}", e.getMessage());
        }

        // Fallback to current time
        return LocalDateTime.now();
    }

    /**
     * Cleanup resources
     */
    @Override
    public void close() {
        // Delegates to stop, which null-checks every resource, so a repeated close, as the
        // shutdown hook and the finally block below can cause, finds nothing left to release and
        // only logs again.
        stop();
    }

    /**
     * Start WSJT-X listener service
     *
     * @param handler QSO event handler
     * @throws Exception if listener fails to start
     */
    public static void startListenerService(QSOEventHandler handler) throws Exception {
        WSJTXQSOListener listener = new WSJTXQSOListener(handler);
        // Has an effect only when MY_CALLSIGN was empty, because the constructor already seeded
        // myCallsign from it.
        listener.setMyCallsign(PreferUtils.get("STATION_CALLSIGN"));

        // A failure to open the socket propagates to the caller before the shutdown hook is
        // registered.
        listener.start();

        // The hook closes the listener when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOGGER.info("[WSJT-X] Shutting down listener");
            listener.close();
        }));

        // Display startup message based on mode
        if (PreferUtils.getBool("WSJTX_USE_MCAST")) {
            // Only logging; the values come from the preferences with the class defaults as
            // fallbacks.
            LOGGER.info("[WSJT-X] Listening for WSJT-X QSO log events on multicast {}:{} (TTL:{})",
                    PreferUtils.get("WSJTX_SERVER", MULTICAST_SERVER_DEFAULT),
                    PreferUtils.getInt("WSJTX_PORT", DEFAULT_PORT),
                    PreferUtils.getInt("WSJTX_TTL", DEFAULT_TTL));
        } else {
            LOGGER.info("[WSJT-X] Listening for WSJT-X QSO log events on {}:{}",
                    PreferUtils.get("WSJTX_SERVER", UNICAST_SERVER_DEFAULT),
                    PreferUtils.getInt("WSJTX_PORT", DEFAULT_PORT));
        }

        // Keep the calling thread alive - listen thread runs in background
        // Block until this thread is interrupted
        try {
            // Blocks the calling thread; packets are handled on the listener's own thread
            // throughout.
            while (!Thread.currentThread().isInterrupted()) {
                Thread.sleep(1000); // Sleep in 1-second intervals so interruption is responsive
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the exception cleared.
            LOGGER.info("[WSJT-X] Listener thread interrupted");
            Thread.currentThread().interrupt();
        } finally {
            // Closes the listener whether the wait ended by interrupt or by an unexpected
            // exception.
            listener.close();
        }
    }

    /**
     * Start WSJT-X listener service asynchronously
     *
     * @param handler QSO event handler
     * @return Thread running the listener service
     */
    public static Thread startListenerServiceAsync(QSOEventHandler handler) {
        // Runs the blocking startListenerService on a separate thread so the caller returns at
        // once.
        Thread serviceThread = new Thread(() -> {
            try {
                startListenerService(handler);
            } catch (Exception e) {
                LOGGER.error("[WSJT-X] Failed to start listener service: {}", e.getMessage());
                // On startup failure the handler is told first, on this thread, then the
                // application controller.
                handler.onError("Failed to start digital modes listener for WSJT-X");
                // Queued to the JavaFX application thread through Platform.runLater instead of
                // being called from this thread.
                Platform.runLater(() -> ControllerRegistry.getInstance()
                        .getAppController()
                        .onDigitalModesError(e.getMessage()));
            }
        }, "Picondo WSJT-X Listener Async Thread");

        // Non-daemon, so this thread keeps the JVM alive until it is interrupted or startup fails;
        // interrupting the returned thread ends the wait and closes the listener.
        serviceThread.setDaemon(false); // Non-daemon so it continues running
        serviceThread.start();
        return serviceThread;
    }
}
