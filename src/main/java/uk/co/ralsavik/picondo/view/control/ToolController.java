/*
 * Builds the tool tab pane. initialize loads one FXML pane per tool, sets it as the content of its
 * tab and registers each tool's controller with ControllerRegistry, except the weather tool's. The
 * outdoors and callsign tabs are optional: setupOutdoorsTab and setupCallsignTab add them to the
 * pane or remove them according to stored preferences, and can be called again after those
 * preferences change. The show methods bring one of those tabs to the front.
 */
package uk.co.ralsavik.picondo.view.control;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import uk.co.ralsavik.picondo.model.entity.Profile;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.view.util.FXUtils;

public class ToolController implements Initializable {

    @FXML private Tab logbooksTab;
    @FXML private Tab activityTab;
    @FXML private Tab commandTab;
    @FXML private Tab conditionsTab;
    @FXML private Tab dxTab;
    @FXML private Tab searchTab;
    @FXML private Tab outdoorsTab;
    @FXML private Tab callsignTab;
    @FXML private Tab bandmapTab;
    @FXML private TabPane toolTabPane;

    /**
     * Tool names, i.e. the first portion of resource filename used by ToolController to load the FXML
     */
    public static enum Fxml {activity, command, weather, dx, search, outdoors, logbooks, callsigns};

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

        // Each tool repeats the same steps: load, initialise, place in its tab, register. The cast
        // throws ClassCastException if the FXML declares a different controller type.
        FXUtils.FXMLData fxmlData = FXUtils.loadFXML(Fxml.activity.name());
        FXUtils.initialisePane(fxmlData.getPane());
        activityTab.setContent(fxmlData.getPane());
        ControllerRegistry.getInstance().setActivityController((ActivityController) fxmlData.getController());

        fxmlData = FXUtils.loadFXML(Fxml.dx.name());
        FXUtils.initialisePane(fxmlData.getPane());
        dxTab.setContent(fxmlData.getPane());
        ControllerRegistry.getInstance().setDxController((DXController) fxmlData.getController());

        fxmlData = FXUtils.loadFXML(Fxml.logbooks.name());
        FXUtils.initialisePane(fxmlData.getPane());
        logbooksTab.setContent(fxmlData.getPane());
        ControllerRegistry.getInstance().setLogbooksController((LogbooksController) fxmlData.getController());

        fxmlData = FXUtils.loadFXML(Fxml.command.name());
        FXUtils.initialisePane(fxmlData.getPane());
        commandTab.setContent(fxmlData.getPane());
        ControllerRegistry.getInstance().setCommandController((CommandController) fxmlData.getController());

        // The weather pane fills the conditions tab, and its controller is not stored in
        // ControllerRegistry.
        fxmlData = FXUtils.loadFXML(Fxml.weather.name());
        FXUtils.initialisePane(fxmlData.getPane());
        conditionsTab.setContent(fxmlData.getPane());

        fxmlData = FXUtils.loadFXML(Fxml.search.name());
        FXUtils.initialisePane(fxmlData.getPane());
        searchTab.setContent(fxmlData.getPane());
        ControllerRegistry.getInstance().setSearchController((SearchController) fxmlData.getController());

        // Outdoors (POTA, SOTA, etc.) tab
        fxmlData = FXUtils.loadFXML(Fxml.outdoors.name());
        FXUtils.initialisePane(fxmlData.getPane());
        outdoorsTab.setContent(fxmlData.getPane());
        ControllerRegistry.getInstance().setOutdoorsController((OutdoorsController) fxmlData.getController());
        // This is called only after the outdoors controller is registered, because
        // setupOutdoorsTab may call logbookChanged on it through the registry.
        setupOutdoorsTab();

        // Call signs
        fxmlData = FXUtils.loadFXML(Fxml.callsigns.name());
        FXUtils.initialisePane(fxmlData.getPane());
        callsignTab.setContent(fxmlData.getPane());
        ControllerRegistry.getInstance().setCallsignsController((CallsignsController) fxmlData.getController());
        // The callsign tab is kept or dropped only after its content and controller are in place.
        setupCallsignTab();

    }

    /**
     * Can be called repeatedly. The contains check stops the tab being added twice, and removing a
     * tab that is already absent changes nothing.
     */
    public void setupCallsignTab() {
        if (PreferUtils.getBool("CALLSIGNS_ENABLED")) {
            if (!toolTabPane.getTabs().contains(callsignTab)) {
                // List add appends, so a re-enabled callsign tab appears after the other tabs.
                toolTabPane.getTabs().add(callsignTab);
            }
        } else {
            toolTabPane.getTabs().remove(callsignTab);
        }
    }

    public void showCallsignTab() {

        // The selection is changed only when a different tab is currently selected.
        if (!toolTabPane.getSelectionModel().getSelectedItem().equals(callsignTab)) {
            toolTabPane.getSelectionModel().select(this.callsignTab);
        }

    }

    public void setupOutdoorsTab() {

        int profile = PreferUtils.getInt("CURRENT_LOGBOOK_PROFILE");
        // The tab appears only for the POTA, SOTA, WWFF and QOTA profiles. The stored integer is
        // compared with their enum ordinals, so it must hold an ordinal of Profile.
        if (profile == Profile.POTA.ordinal() || profile == Profile.SOTA.ordinal() || profile == Profile.WWFF.ordinal() || profile == Profile.QOTA.ordinal()) {
            if (!toolTabPane.getTabs().contains(outdoorsTab)) {
                toolTabPane.getTabs().add(outdoorsTab);
            }
            // This runs on every call with an outdoors profile, even when the tab was already
            // present, so the outdoors controller is told about each logbook change.
            ControllerRegistry.getInstance().getOutdoorsController().logbookChanged();
        } else {
            toolTabPane.getTabs().remove(outdoorsTab);
        }

    }

    public void showOutdoorsTab() {

        if (!toolTabPane.getSelectionModel().getSelectedItem().equals(outdoorsTab)) {
            toolTabPane.getSelectionModel().select(this.outdoorsTab);
        }

    }
}
