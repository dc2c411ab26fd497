/*
 * Loads the full UI once through MainWindow and checks that each controller registered itself. It
 * then persists preferences on the FX thread and loads every activity FXML view. Each UI step runs
 * through MainWindow.onFxThread, which waits until the FX thread has finished it.
 */
package uk.co.ralsavik.picondo;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import uk.co.ralsavik.picondo.view.control.ActivityView;
import uk.co.ralsavik.picondo.view.control.ControllerRegistry;
import uk.co.ralsavik.picondo.view.util.FXUtils;

/**
 * The main window loads with the log form, the QSO list, the map and every tool tab.
 */
class AppStartupTest {

    @Test
    void mainWindowLoadsWithEveryView() throws Exception {
        // Loads the main window only on the first call in a run, so later tests share it.
        MainWindow.load();
        // Each controller must have registered itself while its FXML loaded.
        ControllerRegistry registry = ControllerRegistry.getInstance();
        assertNotNull(registry.getLogController());
        assertNotNull(registry.getListController());
        assertNotNull(registry.getMapController());
        assertNotNull(registry.getToolController());
        assertNotNull(registry.getLogbooksController());
        assertNotNull(registry.getActivityController());
        assertNotNull(registry.getCommandController());
        assertNotNull(registry.getDxController());
        assertNotNull(registry.getDxClusterController());
        assertNotNull(registry.getBandmapController());
        assertNotNull(registry.getSearchController());
        assertNotNull(registry.getOutdoorsController());
        assertNotNull(registry.getCallsignsController());
        // Reads the first divider of each split pane, as closing the window does.
        MainWindow.onFxThread(() -> {
            // persistPreferences reads JavaFX nodes, so it must run on the FX thread.
            registry.getAppController().persistPreferences();
            return null;
        });
        // The activity tab loads these views when they are chosen.
        for (String view : new String[] {"activity_bands", "activity_day", "activity_entities",
                "activity_logbook", "activity_regions", "activity_zones"}) {
            MainWindow.onFxThread(() -> {
                // A fresh load for each view, outside the main window.
                FXUtils.FXMLData fxmlData = FXUtils.loadFXML(view);
                // Fails unless the controller is an ActivityView, then calls updateDays with 1,
                // which must complete without throwing.
                assertInstanceOf(ActivityView.class, fxmlData.getController()).updateDays(1);
                return null;
            });
        }
    }
}
