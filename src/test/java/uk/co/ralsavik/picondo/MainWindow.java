/*
 * Shares one loaded main window across the tests. load sets up the database and station
 * preferences, starts the JavaFX platform and loads the app FXML on the FX thread, keeping the
 * controller in a static field. onFxThread is the bridge tests use to run work on that thread and
 * wait for its result.
 */
package uk.co.ralsavik.picondo;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;

import uk.co.ralsavik.picondo.model.util.DbUtils;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.view.control.AppController;
import uk.co.ralsavik.picondo.view.control.ControllerRegistry;
import uk.co.ralsavik.picondo.view.util.FXUtils;

/**
 * Starts the JavaFX toolkit once per test run and loads the main window the way App.showApp
 * does, on a migrated database and with a station callsign set.
 */
public final class MainWindow {

    /**
     * Null until the first load completes; guarded by the synchronized load.
     */
    private static AppController appController;

    private MainWindow() {
    }

    /**
     * Loads the main window on the first call and returns its controller on every call.
     */
    public static synchronized AppController load() throws Exception {
        if (appController == null) {
            // The database must be ready before any controller reads it during FXML loading.
            DbUtils.handleDbSetup();
            // Controllers read these preferences as they load.
            PreferUtils.put("STATION_CALLSIGN", "G4TST");
            PreferUtils.put("MY_GRIDSQUARE", "IO91WM");
            // Keeps the toolkit alive when no window is open, so later tests can still post work
            // to it.
            Platform.setImplicitExit(false);
            try {
                // startup throws IllegalStateException when the toolkit has already been started,
                // for example by another test class.
                Platform.startup(() -> { });
            } catch (IllegalStateException e) {
                // the toolkit is already running
            }
            appController = onFxThread(() -> {
                FXUtils.FXMLData fxmlData = FXUtils.loadFXML(App.Fxml.app.name());
                ControllerRegistry.getInstance().setAppController((AppController) fxmlData.getController());
                // The pane is given a scene but is never shown in a stage.
                new Scene(fxmlData.getPane());
                return (AppController) fxmlData.getController();
            });
        }
        return appController;
    }

    /**
     * Runs the task on the JavaFX thread after everything queued there before it.
     */
    public static <T> T onFxThread(Callable<T> task) throws Exception {
        // The FutureTask carries the result or exception back to the waiting test thread.
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        // Waits up to two minutes; an exception from the task comes back wrapped in
        // ExecutionException, and a timeout as TimeoutException.
        return future.get(2, TimeUnit.MINUTES);
    }
}
