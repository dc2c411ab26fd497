package uk.co.ralsavik.picondo.view.control;

// Required interface for all controllers that store settings
public interface SettingsStore {
    /**
     * Returns null on success, otherwise an error message for display.
     */
    String onOKAction();
}
