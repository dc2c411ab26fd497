package uk.co.ralsavik.picondo.model.hamlib;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * RigDataMonitor Class
 *
 * This class exists to look for state changes and dispatch to listeners, using a tolerance when looking for
 * frequency changes.
 *
 */
public class RigDataMonitor {

    /**
     * These sentinels make the first update notify every listener, unless the rig reports exactly
     * these values.
     */
    private double freq = -1.0;
    private String vfo = "";
    private double power = -1.0;
    private String mode = "";

    private final List<RigListener> listeners = new ArrayList<>();
    /**
     * With an epsilon of 1e-6, frequency and power changes are effectively compared exactly.
     */
    private final DoubleComparator comparator = new DoubleComparator(0.000001);

    public static class DoubleComparator implements Comparator<Double> {

        private final double epsilon;

        public DoubleComparator(double epsilon) {
            this.epsilon = epsilon;
        }

        @Override
        public int compare(Double d1, Double d2) {
            // NaN fails both tests and returns 1, so a NaN reading always counts as changed.
            if (Math.abs(d1 - d2) < epsilon) {
                return 0;
            }
            if (d1 < d2) {
                return -1;
            }

            return 1;
        }
    }

    /**
     * Updates the rig data monitor with new values from the rig.
     *
     * <p>Compares the provided frequency, mode, VFO, and power against the stored values.
     * If a value has changed (frequency and power compared with epsilon=0.000001), notify all registered listeners of the new value, and update the stored values.</p>
     *
     * <p>This method should be called periodically to keep the rig data monitor in sync with the rig.</p>
     *
     * @param inFreq  The current frequency of the rig, in Hz.
     * @param inMode  The current mode of the rig (e.g., "USB", "LSB", "CW").
     * @param inVfo   The current VFO of the rig.
     * @param inPower The current power level of the rig.
     *
     * @see #addListener(RigListener)
     */
    public void update(double inFreq, String inMode, String inVfo, double inPower) {
        // Listeners run before the field is stored, and they receive the new value as their
        // argument.
        if (this.comparator.compare(this.freq, inFreq) != 0) {
            for (RigListener l : this.listeners) {
                l.onFreqChanged(inFreq);
            }
            this.freq = inFreq;
        }

        // Mode and VFO are compared exactly and case-sensitively.
        if (!this.mode.equals(inMode)) {
            for (RigListener l : this.listeners) {
                l.onModeChanged(inMode);
            }
            this.mode = inMode;
        }

        if (!this.vfo.equals(inVfo)) {
            for (RigListener l : this.listeners) {
                l.onVFOChanged(inVfo);
            }
            this.vfo = inVfo;
        }

        if (this.comparator.compare(this.power, inPower) != 0) {
            for (RigListener l : this.listeners) {
                l.onPowerChanged(inPower);
            }
            this.power = inPower;
        }

    }

    /**
     * Notifies all registered listeners that the rig has disconnected.
     *
     * <p>This method should be called when the rig is no longer available or has been disconnected.
     * All registered listeners will be notified of the disconnection.</p>
     *
     * @see #addListener(RigListener)
     */
    public void onDisconnected() {
        for (RigListener l : this.listeners) {
            l.onDisconnected();
        }
    }

    /**
     * Adds a listener to be notified of rig data updates.
     *
     * <p>Registers a {@link RigListener} to receive notifications when the
     * rig's data (e.g., frequency, mode, VFO, power) changes.</p>
     *
     * @param listener The {@link RigListener} to be added.
     * @see #update(double inFreq, String inMode, String inVfo, double inPower)
     * @see #onDisconnected()
     */
    public void addListener(RigListener listener) {
        // Listeners are called in the order they were added. Duplicates are kept and notified
        // twice.
        this.listeners.add(listener);
    }

}
