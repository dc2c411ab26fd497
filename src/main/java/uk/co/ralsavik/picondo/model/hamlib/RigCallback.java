/*
 * Receives one rig reading; HamlibRig treats a frequency of -1 as disconnection.
 */
package uk.co.ralsavik.picondo.model.hamlib;

/**
 * Simple callback method
 *
 */
public interface RigCallback {
    void onRigUpdate(double freq, String mode, String vfo, double pwr);
}
