package uk.co.ralsavik.picondo.model.hamlib;

/**
 * Connection Callback Interface. One method to receive an error notification as a throwable
 *
 */
public interface ConnectionCallback {
    /**
     * May be called from the rig thread, the polling thread, or a caller's thread.
     */
    void onError(Throwable throwable);
}
