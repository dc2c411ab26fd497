/*
 * Tests the settings window without MainWindow: the toolkit is started once, the database is set
 * up, and all JavaFX work goes through onFx, which waits up to 30 seconds for its result. The
 * preferences are exported before each test and imported after it, so a test may remove or write
 * keys freely. The first-run test puts its own Stage in App's static stage field, starts showApp,
 * and finds each window that opens by leaving out those it has already seen, until the main stage
 * shows.
 */
package uk.co.ralsavik.picondo.view.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import uk.co.ralsavik.picondo.App;
import uk.co.ralsavik.picondo.model.util.DbUtils;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.model.util.QSLCardUtils;
import uk.co.ralsavik.picondo.view.util.FXUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;

/**
 * The settings window as the program loads it: the station pane's OK and the first run.
 */
class SettingsTest {

    /** The preferences before each test, put back after it for the other tests. */
    private byte[] keptPreferences;

    @BeforeAll
    static void startToolkit() {
        try {
            // Platform.startup throws IllegalStateException when the toolkit already runs in this
            // JVM, and the catch accepts that.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // another test started the toolkit
        }
        // Without this the toolkit would exit once the last window closes, and the tests hide
        // every window they open.
        Platform.setImplicitExit(false);
        DbUtils.handleDbSetup();
    }

    @BeforeEach
    void keepPreferences() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // exportNode writes this node's keys as XML; the bytes are kept in memory for the restore
        // after the test.
        PreferUtils.getInstance().exportNode(out);
        keptPreferences = out.toByteArray();
    }

    @AfterEach
    void restorePreferences() throws Exception {
        // Clearing first removes the keys a test added, which the import alone would leave in
        // place, because an import only writes the keys it holds.
        PreferUtils.getInstance().clear();
        Preferences.importPreferences(new ByteArrayInputStream(keptPreferences));
    }

    @Test
    void stationPaneRefusesAnEmptyCallsignAndStoresAGoodOne() throws Exception {
        PreferUtils.getInstance().remove("STATION_CALLSIGN");
        onFx(() -> {
            FXUtils.FXMLData fxmlData = FXUtils.loadFXML(SettingsController.Fxml.station.name());
            StationController station = (StationController) fxmlData.getController();
            fill(fxmlData.getPane(), "", "Ann", "IO91WM", "Reading");

            // An empty callsign makes onOKAction return the missing-info message instead of null,
            // and no callsign is stored.
            assertEquals(I18NUtils.get("station.missing_info"), station.onOKAction());
            assertNull(PreferUtils.get("STATION_CALLSIGN"));

            fill(fxmlData.getPane(), "g4abc", "Ann", "IO91WM", "Reading");
            // null means accepted; the callsign typed as "g4abc" is stored upper-cased as "G4ABC",
            // as the assertions after this call show.
            assertNull(station.onOKAction());
            return null;
        });
        assertEquals("G4ABC", PreferUtils.get("STATION_CALLSIGN"));
        assertEquals("IO91WM", PreferUtils.get("MY_GRIDSQUARE"));
        assertEquals("Reading", PreferUtils.get("MY_QTH"));
    }

    @Test
    void firstRunOpensTheSettingsBeforeTheMainWindow() throws Exception {
        // With no station callsign and no e-mail text stored, showApp runs as on a first start.
        PreferUtils.getInstance().remove("STATION_CALLSIGN");
        PreferUtils.getInstance().remove("EMAIL_TEXT");
        Stage main = onFx(Stage::new);
        // showApp uses App's static stage field, so a Stage that is not showing yet is put there
        // by reflection to tell when the main window appears.
        Field stageField = App.class.getDeclaredField("stage");
        stageField.setAccessible(true);
        stageField.set(null, main);
        try {
            // The windows already showing and the main stage are left out, so the next new window
            // that shows is the settings window.
            List<Window> seen = new ArrayList<>(onFx(() -> List.copyOf(Window.getWindows())));
            seen.add(main);
            // Queued and not waited for; the test follows the windows that showApp opens instead.
            Platform.runLater(() -> new App().showApp());

            Stage settings = waitForWindow(seen);
            assertFalse(onFx(main::isShowing));
            onFx(() -> {
                fill(settings.getScene().getRoot(), "M0TST", "Ann", "IO91WM", "Reading");
                return null;
            });
            // OK is pressed through the registered settings controller and queued rather than
            // waited for, since the consent window comes next.
            Platform.runLater(() -> ControllerRegistry.getInstance().getSettingsController().onOKAction());

            // the consent question follows the settings
            seen.add(settings);
            // The settings stage is added to the seen list, so the next new window found is the
            // consent question.
            Stage consent = waitForWindow(seen);
            Platform.runLater(consent::hide);

            waitFor(main::isShowing);
            assertEquals("M0TST", PreferUtils.get("STATION_CALLSIGN"));
            // the QSL e-mail is signed with the callsign given, not the empty one of the first start
            assertTrue(QSLCardUtils.getEmailText(PreferUtils.get("STATION_CALLSIGN")).endsWith("73 de M0TST"));
        } finally {
            // The list is copied first, because hiding a window removes it from Window.getWindows
            // while the loop runs.
            Platform.runLater(() -> List.copyOf(Window.getWindows()).forEach(Window::hide));
        }
    }

    /** Types the station fields that the station pane validates. */
    private static void fill(Parent root, String callsign, String name, String gridsquare, String qth) {
        ((TextField) root.lookup("#callsignField")).setText(callsign);
        ((TextField) root.lookup("#operatorNameField")).setText(name);
        ((TextField) root.lookup("#gridsquareField")).setText(gridsquare);
        ((TextField) root.lookup("#qthField")).setText(qth);
    }

    /** Waits for a showing window that is none of the given ones. */
    private static Stage waitForWindow(List<Window> others) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable; waitFor returns
        // only after the lambda has stored a window in it.
        Stage[] found = new Stage[1];
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && !others.contains(window)) {
                    found[0] = (Stage) window;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms for up to 30 seconds and then fails with "timed out"; each check of
        // the condition runs on the FX thread through onFx.
        long end = System.currentTimeMillis() + 30_000;
        while (!onFx(condition)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }

    /**
     * Runs the callable on the JavaFX thread and blocks for its value. An exception there, a
     * failed assertion included, completes the future exceptionally, so get rethrows it wrapped in
     * an ExecutionException; after 30 seconds get throws a TimeoutException. Called on the FX
     * thread itself, it would wait for a task queued behind the one that is waiting.
     */
    private static <T> T onFx(Callable<T> callable) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(callable.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }
}
