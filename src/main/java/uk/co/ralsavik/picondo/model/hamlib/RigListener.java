/*
 * RigDataMonitor calls these once per changed value, plus once on disconnection.
 */
package uk.co.ralsavik.picondo.model.hamlib;

/**
 * RigListener interface
 *
 */
public interface RigListener {
    void onFreqChanged(double freq);
    void onVFOChanged(String vfo);
    void onPowerChanged(double power);
    void onModeChanged(String mode);
    void onDisconnected();
}
