/*
 * Builds the services settings dialog by loading one FXML pane per service into its tab and
 * registering that pane's controller with ControllerRegistry. initialize must run before
 * onOKAction, which gets five of those registered controllers back from the registry, calls
 * onOKAction on each, and joins their non-blank messages into one newline-separated result.
 */
package uk.co.ralsavik.picondo.view.control;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Tab;

import uk.co.ralsavik.picondo.model.util.ValidUtils;
import uk.co.ralsavik.picondo.view.util.FXUtils;

public class ServicesController implements Initializable, SettingsStore {

    /**
     * Each constant's name is passed to FXUtils.loadFXML to pick the pane to load.
     */
    public enum Fxml {
        callbook,
        lotw,
        clublog,
        hamaward,
        access,
        battleroyale
    }

    @FXML private Tab lotwTab;
    @FXML private Tab clublogTab;
    @FXML private Tab callbookTab;
    @FXML private Tab hamawardTab;
    @FXML private Tab picondoTab;
    @FXML private Tab battleRoyaleTab;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

        // Each block follows the same order: load, initialise the pane, place it in its tab, then
        // register its controller under its own type.
        FXUtils.FXMLData fxmlData = FXUtils.loadFXML(Fxml.callbook.name());

        FXUtils.initialisePane(fxmlData.getPane());
        callbookTab.setContent(fxmlData.getPane());
        ControllerRegistry.getInstance().setCallbookController((CallbookController) fxmlData.getController());

        fxmlData = FXUtils.loadFXML(Fxml.lotw.name());

        FXUtils.initialisePane(fxmlData.getPane());
        lotwTab.setContent(fxmlData.getPane());
        ControllerRegistry.getInstance().setLoTWController((LoTWController) fxmlData.getController());

        fxmlData = FXUtils.loadFXML(Fxml.clublog.name());
        FXUtils.initialisePane(fxmlData.getPane());
        clublogTab.setContent(fxmlData.getPane());
        ControllerRegistry.getInstance().setClublogController((ClublogController) fxmlData.getController());

        fxmlData = FXUtils.loadFXML(Fxml.hamaward.name());
        FXUtils.initialisePane(fxmlData.getPane());
        hamawardTab.setContent(fxmlData.getPane());
        ControllerRegistry.getInstance().setHamAwardController((HamAwardController) fxmlData.getController());

        fxmlData = FXUtils.loadFXML(Fxml.access.name());
        FXUtils.initialisePane(fxmlData.getPane());
        // The pane loaded for the access constant goes into picondoTab.
        picondoTab.setContent(fxmlData.getPane());
        ControllerRegistry.getInstance().setAccessController((AccessController) fxmlData.getController());

        fxmlData = FXUtils.loadFXML(Fxml.battleroyale.name());
        FXUtils.initialisePane(fxmlData.getPane());
        battleRoyaleTab.setContent(fxmlData.getPane());
        ControllerRegistry.getInstance().setBattleRoyaleController((BattleRoyaleController) fxmlData.getController());
    }

    @Override
    public String onOKAction() {

        StringBuilder builder = new StringBuilder();

        String result = ControllerRegistry.getInstance().getCallbookController().onOKAction();
        if (ValidUtils.getIfPresent(result) != null) {
            builder.append(result);
        }

        result = ControllerRegistry.getInstance().getLoTWController().onOKAction();
        if (ValidUtils.getIfPresent(result) != null) {
            // A newline goes only between messages, never before the first one.
            if (!builder.isEmpty()) {
                builder.append("\n");
            }
            builder.append(result);
        }

        result = ControllerRegistry.getInstance().getClublogController().onOKAction();
        if (ValidUtils.getIfPresent(result) != null) {
            if (!builder.isEmpty()) {
                builder.append("\n");
            }
            builder.append(result);
        }

        result = ControllerRegistry.getInstance().getHamAwardController().onOKAction();
        if (ValidUtils.getIfPresent(result) != null) {
            if (!builder.isEmpty()) {
                builder.append("\n");
            }
            builder.append(result);
        }

        // Battle Royale reports success with an empty string, which getIfPresent passes over.
        result = ControllerRegistry.getInstance().getBattleRoyaleController().onOKAction();
        if (ValidUtils.getIfPresent(result) != null) {
            if (!builder.isEmpty()) {
                builder.append("\n");
            }
            builder.append(result);
        }

        return !builder.isEmpty() ? builder.toString() : null;
    }

}
