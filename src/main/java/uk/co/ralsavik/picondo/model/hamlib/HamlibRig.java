/*
 * Wraps a native hamlib rig library reached through JNI. The object is itself a Thread: its run
 * opens the serial connection, then starts a separate daemon thread that polls the rig every 700
 * ms. Each reading passes through a registered RigCallback into RigDataMonitor, which notifies the
 * RigListeners added via addListener. The public Safe and Smart methods check the volatile
 * isConnected flag and validate input against the rig's reported limits and modes. They turn a
 * RigConnectionException into handleDisconnection, which clears the flag, stops polling, tells
 * listeners and reports through ConnectionCallback.
 */
package uk.co.ralsavik.picondo.model.hamlib;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.view.util.I18NUtils;

/**
 * HamlibRig class
 *
 * This code is a custom wrapper to access libhamlib using JNI
 *
 */

public class HamlibRig extends Thread {

    /**
     * Names five serial parity settings; the constructors themselves take parity as a plain
     * String.
     */
    public enum Parities {
        No,
        Even,
        Odd,
        Mark,
        Space
    }

    /**
     * Pairs each mode constant with the string hamlib uses for it, which differs only where the
     * name cannot be a Java identifier, such as DATA_U mapping to DATA-U.
     */
    public enum RigMode {
        USB("USB"),
        LSB("LSB"),
        CW("CW"),
        CWR("CWR"),
        AM("AM"),
        FM("FM"),
        RTTY("RTTY"),
        RTTYR("RTTYR"),
        FT8("FT8"),
        FT4("FT4"),
        PKTUSB("PKTUSB"),
        DATA_U("DATA-U");

        private final String hamlibName;

        RigMode(String hamlibName) {
            this.hamlibName = hamlibName;
        }

        public String getHamlibName() {
            return hamlibName;
        }
    }

    /**
     * Logs every mode string the rig reports, with its index, at debug level. While disconnected
     * it only warns, and a RigConnectionException here is only logged, not treated as a
     * disconnection.
     */
    public void debugSupportedModes() {
        if (!isConnected) {
            LOGGER.warn("Cannot debug modes: rig not connected");
            return;
        }

        try {
            String[] supportedModes = getSupportedModes();
            if (supportedModes != null) {
                LOGGER.debug("=== RIG SUPPORTED MODES DEBUG ===");
                for (int i = 0; i < supportedModes.length; i++) {
                    LOGGER.debug("Mode[{}]: '{}'", i, supportedModes[i]);
                }
                LOGGER.debug("=== END SUPPORTED MODES ===");
            } else {
                LOGGER.debug("getSupportedModes() returned null");
            }
        } catch (RigConnectionException e) {
            LOGGER.error("Failed to get supported modes: {}", e.getMessage());
        }
    }

    static {
        // Runs once when the class is initialised, before any native method can be called; if the
        // library is not on java.library.path, loadLibrary throws UnsatisfiedLinkError and the
        // class fails to initialise.
        System.loadLibrary("hamlibjni"); // Make sure this matches your library name
    }

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Daemon thread created by the private startPolling; stopPolling sets it back to null after
     * interrupting and joining it.
     */
    private Thread pollingThread;

    /**
     * Native entry points. The callers treat an int result of 0 as success and any other value as
     * an error code, and the throwing methods signal a lost connection with
     * RigConnectionException. init is used when neither DTR nor RTS is requested,
     * initWithHandshake otherwise.
     */
    public native int init(int model, String port, int baud, int dataBits, int stopBits, String parity);
    public native int initWithHandshake(int model, String port, int baud, int dataBits, int stopBits, String parity, boolean dtr, boolean rts);
    public native void cleanup();
    public native double getFrequency() throws RigConnectionException;
    public native String getMode() throws RigConnectionException;
    public native String getVFO() throws RigConnectionException;
    public native double getPower() throws RigConnectionException;
    public native int setFrequency(double frequencyHz) throws RigConnectionException;
    public native int setMode(String mode) throws RigConnectionException;
    public native int setFrequencyAndMode(double frequencyHz, String mode) throws RigConnectionException;
    public native double getMinFrequency() throws RigConnectionException;
    public native double getMaxFrequency() throws RigConnectionException;
    public native String[] getSupportedModes() throws RigConnectionException;
    /**
     * Hands the poll callback to the native side; the private startPolling does this before the
     * polling thread runs its first pollOnceProtected.
     */
    public native void registerCallback(RigCallback callback);
    public native void pollOnceProtected() throws RigConnectionException;

    /**
     * Checked exception the native methods throw; each wrapper that catches it, except
     * isValidFrequency, isValidMode and debugSupportedModes, treats it as a disconnection.
     */
    public static class RigConnectionException extends Exception {
        public RigConnectionException(String message) {
            super(message);
        }
        public RigConnectionException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Written by the setup, disconnection and stop paths and read by the polling loop and by
     * public calls from other threads, hence volatile; the polling loop runs only while it is
     * true.
     */
    private volatile boolean isConnected = false;
    /**
     * Set by stopPolling so that an unexpected exception escaping the polling loop after a
     * requested stop is not reported as a disconnection.
     */
    private volatile boolean gracefulShutdown = false;

    private final int model;
    private final String port;
    private final int baud;
    private final int dataBits;
    private final int stopBits;
    private final String parity;
    private final boolean dtr;
    private final boolean rts;

    private final RigDataMonitor rigDataMonitor;
    private final ConnectionCallback connectionCallback;

    /**
     * Package-private shortcut that leaves DTR and RTS off, which makes startPolling choose plain
     * init.
     */
    HamlibRig(int model, String port, int baud, int dataBits, int stopBits, String parity,
             ConnectionCallback connectionCallback) {
        this(model, port, baud, dataBits, stopBits, parity, false, false, connectionCallback);
    }

    /**
     * Only stores the settings and creates the monitor; nothing talks to the rig until start runs
     * this thread.
     */
    public HamlibRig(int model, String port, int baud, int dataBits, int stopBits, String parity,
             boolean dtr, boolean rts, ConnectionCallback connectionCallback) {
        this.model = model;
        this.port = port;
        this.baud = baud;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
        this.dtr = dtr;
        this.rts = rts;
        this.rigDataMonitor = new RigDataMonitor();
        this.connectionCallback = connectionCallback;

    }

    /**
     * Runs on this object's own thread once start is called, and returns as soon as initialisation
     * is done and the polling thread has been launched.
     */
    @Override
    public void run() {
        startPolling(model, port, baud, dataBits, stopBits, parity, dtr, rts);
    }

    /**
     * Opens the rig, then starts polling whatever the result. After a failed init isConnected
     * stays false, so the polling loop ends on its first check, and the ConnectionCallback error
     * carrying the native return code is the only signal.
     */
    private void startPolling(int model, String port, int baud, int dataBits, int stopBits, String parity,
                             boolean dtr, boolean rts) {
        int ret;

        if (!dtr && !rts) {
            ret = init(model, port, baud, dataBits, stopBits, parity);
        }
        else {
            ret = initWithHandshake(model, port, baud, dataBits, stopBits, parity, dtr, rts);
        }

        if (ret != 0) {
            LOGGER.error("Rig initialisation failed: {}", ret);
            this.connectionCallback.onError(new RigConnectionException("Rig initialisation failed (" + ret + ")"));
        }
        else {
            LOGGER.info("Polling initialised");
            this.isConnected = true;
        }

        // A reading with a frequency of exactly -1 is taken as the rig going away. Any other
        // reading goes to the monitor, which notifies listeners only of values that changed; 700
        // is the sleep in milliseconds after each poll.
        startPolling((freq, mode, vfo, power) -> {
            if (freq == -1) {
                handleDisconnection("Received invalid frequency from rig");
            }
            else {
                this.rigDataMonitor.update(freq, mode, vfo, power);
            }
        }, 700);

    }

    /**
     * Listeners are held by the monitor, so one added after polling has started hears only of
     * values that change from then on.
     */
    public void addListener(RigListener listener) {
        this.rigDataMonitor.addListener(listener);
    }

    public boolean isConnected() {
        return this.isConnected;
    }

    /**
     * Acts only while isConnected is true, so a burst of failures from polling and from caller
     * methods yields one log entry, one listener notice and one ConnectionCallback error. After an
     * explicit stopPolling the flag is already false, so nothing is reported.
     */
    private void handleDisconnection(String reason) {
        if (this.isConnected) {
            LOGGER.error("Rig disconnected unexpectedly: {}", reason);
            this.isConnected = false;
            stopPolling();
            this.rigDataMonitor.onDisconnected();
            this.connectionCallback.onError(new RigConnectionException(I18NUtils.get("log.no_connect_rig")));

        }
    }

    /**
     * Returns -1.0 both when disconnected and when the read fails, the same value the poll
     * callback treats as disconnection; a failed read also triggers handleDisconnection.
     */
    public double getFrequencySafe() {
        if (!this.isConnected) {
            LOGGER.warn("Cannot get frequency: rig not connected");
            return -1.0;
        }

        try {
            return getFrequency();
        } catch (RigConnectionException e) {
            LOGGER.error("Failed to get frequency: {}", e.getMessage());
            handleDisconnection("Error getting frequency: " + e.getMessage());
            return -1.0;
        }
    }

    /**
     * Returns an empty string both when disconnected and when the read fails, so callers cannot
     * tell those cases apart from the result.
     */
    public String getModeSafe() {
        if (!isConnected) {
            LOGGER.warn("Cannot get mode: rig not connected");
            return "";
        }

        try {
            return getMode();
        } catch (RigConnectionException e) {
            LOGGER.error("Failed to get mode: {}", e.getMessage());
            handleDisconnection("Error getting mode: " + e.getMessage());
            return "";
        }
    }

    /**
     * Rejects a request before touching the rig when disconnected or outside the rig's reported
     * range. A nonzero native result is only logged and returns false, while an exception also
     * triggers handleDisconnection.
     */
    public boolean setFrequencySafe(double frequencyHz) {
        if (!isConnected) {
            LOGGER.error("Cannot set frequency: rig not connected");
            return false;
        }

        if (!isValidFrequency(frequencyHz)) {
            LOGGER.error("Invalid frequency: {} Hz", frequencyHz);
            return false;
        }

        try {
            int result = setFrequency(frequencyHz);
            if (result == 0) {
                LOGGER.info("Frequency set to {} Hz", frequencyHz);
                return true;
            } else {
                LOGGER.error("Failed to set frequency: error code {}", result);
                return false;
            }
        } catch (RigConnectionException e) {
            LOGGER.error("Failed to set frequency: {}", e.getMessage());
            handleDisconnection("Error setting frequency: " + e.getMessage());
            return false;
        }
    }

    /**
     * Follows the setFrequencySafe pattern: isValidMode checks the mode case-insensitively against
     * the rig's list, and the string is passed to the rig unchanged.
     */
    public boolean setModeSafe(String mode) {
        if (!isConnected) {
            LOGGER.error("Cannot set mode: rig not connected");
            return false;
        }

        if (!isValidMode(mode)) {
            LOGGER.error("Invalid or unsupported mode: {}", mode);
            return false;
        }

        try {
            int result = setMode(mode);
            if (result == 0) {
                LOGGER.info("Mode set to {}", mode);
                return true;
            } else {
                LOGGER.error("Failed to set mode: error code {}", result);
                return false;
            }
        } catch (RigConnectionException e) {
            LOGGER.error("Failed to set mode: {}", e.getMessage());
            handleDisconnection("Error setting mode: " + e.getMessage());
            return false;
        }
    }

    /**
     * Reads the current frequency and mode, then sends only what differs; modes are compared
     * ignoring case. The order depends on the jump size. For example, 7,074,000 Hz USB to
     * 14,074,000 Hz FT8 differs by 7 MHz, so the mode is set first and the frequency after 100 ms.
     * Going from 7,074,000 to 7,076,000 with a new mode sets the frequency, waits 50 ms, then sets
     * the mode.
     */
    public boolean setFrequencyAndModeSmart(double frequencyHz, String mode) {
        if (!isConnected) {
            LOGGER.error("Cannot set frequency and mode: rig not connected");
            return false;
        }

        if (!isValidFrequency(frequencyHz)) {
            LOGGER.error("Invalid frequency: {} Hz", frequencyHz);
            return false;
        }

        if (!isValidMode(mode)) {
            LOGGER.error("Invalid or unsupported mode: {}", mode);
            return false;
        }

        try {
            // Get current state first
            double currentFreq = getFrequency();
            String currentMode = getMode();

            // A difference of 1.0 Hz or less counts as unchanged, so 14,074,000.5 against
            // 14,074,000 leaves the frequency alone.
            boolean freqChanged = Math.abs(currentFreq - frequencyHz) > 1.0;
            boolean modeChanged = !mode.equalsIgnoreCase(currentMode);

            // If nothing needs to change, return success
            if (!freqChanged && !modeChanged) {
                LOGGER.debug("Frequency and mode already set correctly");
                return true;
            }

            // Check if we're changing VFO/band (significant frequency change)
            boolean crossingBands = Math.abs(currentFreq - frequencyHz) > 1000000; // >1MHz change

            // For cross-band changes, set mode first, then frequency
            if (crossingBands && modeChanged) {
                // Reached only when the mode differs and the jump exceeds 1 MHz; a large jump with
                // the same mode falls through to the frequency-only branch below.
                LOGGER.debug("Cross-band change detected, setting mode first");
                if (modeChanged) {
                    int modeResult = setMode(mode);
                    if (modeResult != 0) {
                        LOGGER.error("Failed to set mode: error code {}", modeResult);
                        return false;
                    }
                    // Small delay to let mode change settle
                    Thread.sleep(100);
                }
                if (freqChanged) {
                    int freqResult = setFrequency(frequencyHz);
                    if (freqResult != 0) {
                        LOGGER.error("Failed to set frequency: error code {}", freqResult);
                        return false;
                    }
                }
            }
            // Otherwise frequency first, then mode
            else if (freqChanged && !modeChanged) {
                // Only frequency needs changing
                int freqResult = setFrequency(frequencyHz);
                if (freqResult != 0) {
                    LOGGER.error("Failed to set frequency: error code {}", freqResult);
                    return false;
                }
            }
            else if (modeChanged && !freqChanged) {
                // Only mode needs changing
                int modeResult = setMode(mode);
                if (modeResult != 0) {
                    LOGGER.error("Failed to set mode: error code {}", modeResult);
                    return false;
                }
            }
            else {
                // Both frequency and mode need changing, same band - use standard order
                int freqResult = setFrequency(frequencyHz);
                if (freqResult != 0) {
                    LOGGER.error("Failed to set frequency: error code {}", freqResult);
                    return false;
                }

                // Small delay between operations
                Thread.sleep(50);

                int modeResult = setMode(mode);
                if (modeResult != 0) {
                    LOGGER.error("Failed to set mode: error code {}", modeResult);
                    return false;
                }
            }

            // Success is reported only after each needed native call returned 0; a failure midway
            // leaves the earlier changes applied on the rig.
            LOGGER.info("Successfully set frequency {} Hz and mode {}", frequencyHz, mode);
            return true;

        } catch (RigConnectionException e) {
            LOGGER.error("Failed to set frequency and mode smartly: {}", e.getMessage());
            handleDisconnection("Error setting frequency and mode: " + e.getMessage());
            return false;
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets the calling thread still see the interruption; the
            // rig keeps whatever the calls before the sleep set.
            LOGGER.warn("Interrupted during smart frequency/mode setting");
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Unlike the Smart variant, sends both values in one native call without reading the current
     * state first, even when nothing would change.
     */
    public boolean setFrequencyAndModeSafe(double frequencyHz, String mode) {
        if (!isConnected) {
            LOGGER.error("Cannot set frequency and mode: rig not connected");
            return false;
        }

        if (!isValidFrequency(frequencyHz)) {
            LOGGER.error("Invalid frequency: {} Hz", frequencyHz);
            return false;
        }

        if (!isValidMode(mode)) {
            LOGGER.error("Invalid or unsupported mode: {}", mode);
            return false;
        }

        try {
            int result = setFrequencyAndMode(frequencyHz, mode);
            if (result == 0) {
                LOGGER.info("Set frequency {} Hz and mode {}", frequencyHz, mode);
                return true;
            } else {
                LOGGER.error("Failed to set frequency and mode: error code {}", result);
                return false;
            }
        } catch (RigConnectionException e) {
            LOGGER.error("Failed to set frequency and mode: {}", e.getMessage());
            handleDisconnection("Error setting frequency and mode: " + e.getMessage());
            return false;
        }
    }

    /**
     * Rejects zero and negative values outright. A minimum or maximum of zero or less from the rig
     * is taken as unknown, and that bound is skipped; with min 30,000 and max 0, for example,
     * 50,000,000 passes while 10,000 fails. An error reading the limits rejects the frequency
     * without treating it as a disconnection.
     */
    private boolean isValidFrequency(double frequencyHz) {
        if (frequencyHz <= 0) {
            return false;
        }

        // Checking against rig limits requires a connection
        if (!isConnected) {
            return false;
        }

        try {
            double minFreq = getMinFrequency();
            double maxFreq = getMaxFrequency();

            if (minFreq > 0 && frequencyHz < minFreq) {
                LOGGER.warn("Frequency {} Hz below minimum supported frequency {} Hz", frequencyHz, minFreq);
                return false;
            }

            if (maxFreq > 0 && frequencyHz > maxFreq) {
                LOGGER.warn("Frequency {} Hz above maximum supported frequency {} Hz", frequencyHz, maxFreq);
                return false;
            }

            return true;
        } catch (RigConnectionException e) {
            LOGGER.error("Failed to validate frequency: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Matches case-insensitively against the rig's supported list, so 'usb' matches 'USB'. If the
     * rig returns no list, only USB, LSB, CW, AM and FM are accepted, and modes such as FT8 are
     * then rejected.
     */
    private boolean isValidMode(String mode) {
        if (mode == null || mode.trim().isEmpty()) {
            return false;
        }

        // Check if mode is supported by rig
        if (!isConnected) {
            return false;
        }

        try {
            String[] supportedModes = getSupportedModes();
            if (supportedModes == null || supportedModes.length == 0) {
                // If we can't get supported modes, assume common modes are valid
                String upperMode = mode.toUpperCase();
                return upperMode.equals("USB") || upperMode.equals("LSB") ||
                    upperMode.equals("CW") || upperMode.equals("AM") ||
                    upperMode.equals("FM");
            }

            String upperMode = mode.toUpperCase();
            for (String supportedMode : supportedModes) {
                if (supportedMode.toUpperCase().equals(upperMode)) {
                    return true;
                }
            }
            return false;
        } catch (RigConnectionException e) {
            LOGGER.error("Failed to validate mode: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Registers the callback, then runs a daemon loop that polls and sleeps until interrupted,
     * until isConnected goes false, or until a poll throws. As a daemon it does not keep the JVM
     * alive on exit.
     */
    private void startPolling(RigCallback cb, int intervalMs) {
        registerCallback(cb);
        this.pollingThread = new Thread(() -> {
            try {
                // Checking isConnected on each pass lets stopPolling or handleDisconnection end
                // the loop even when the interrupt lands outside the sleep.
                while (!Thread.currentThread().isInterrupted() && this.isConnected) {
                    try {
                        pollOnceProtected();
                        Thread.sleep(intervalMs);
                    } catch (RigConnectionException e) {
                        LOGGER.error("Polling failed: {}", e.getMessage());
                        handleDisconnection("Polling error: " + e.getMessage());
                        break;
                    } catch (InterruptedException e) {
                        // The interrupt comes from stopPolling; the flag is restored before
                        // leaving the loop.
                        LOGGER.info("Polling thread interrupted");
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            } catch (Exception e) {
                // Catches runtime errors escaping the loop; once stopPolling has set
                // gracefulShutdown, these are only logged.
                LOGGER.error("Unexpected error in polling thread: {}", e.getMessage(), e);
                if (!this.gracefulShutdown) {
                    handleDisconnection("Unexpected polling error: " + e.getMessage());
                }
            } finally {
                LOGGER.info("Polling thread terminated");
            }
        }, "Picondo Ham Monitoring Thread");
        this.pollingThread.setDaemon(true);
        this.pollingThread.start();
    }

    /**
     * Sets both flags first so the loop stops on its next check, waits for the polling thread,
     * then frees the native session. It can be called repeatedly: the join is skipped once
     * pollingThread is null, but cleanup runs on every call.
     */
    public void stopPolling() {
        this.gracefulShutdown = true;
        this.isConnected = false;

        if (this.pollingThread != null) {
            this.pollingThread.interrupt();
            try {
                // Waits at most 2000 ms; if the native poll has not returned by then, a warning is
                // logged and cleanup proceeds anyway.
                this.pollingThread.join(2000);
                if (this.pollingThread.isAlive()) {
                    LOGGER.warn("Polling thread did not terminate gracefully");
                }
            } catch (InterruptedException e) {
                LOGGER.warn("Interrupted while waiting for polling thread to terminate");
                Thread.currentThread().interrupt();
            }
            this.pollingThread = null;
        }

        try {
            cleanup();
        } catch (Exception e) {
            LOGGER.error("Error during cleanup: {}", e.getMessage());
        }

        LOGGER.info("Polling stopped successfully");
        // Interrupts this HamlibRig thread object itself, apart from the polling thread
        // interrupted above.
        this.interrupt();
    }
}
