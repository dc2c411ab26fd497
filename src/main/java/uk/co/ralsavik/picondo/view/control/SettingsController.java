/*
 * Builds the settings dialog: initialize loads an FXML pane for each settings page, places it in
 * its tab and registers the page's controller with ControllerRegistry. onOKAction gathers the
 * registered SettingsStore controllers and asks each one to validate and store its values. If any
 * of them reports an error, all messages are shown together and the dialog stays open. Otherwise
 * the preferences are persisted, a redraw of recent QSOs and a settings-changed call follow, and
 * the stage is hidden. setStage must be called before OK or Cancel, because both hide the stored
 * stage.
 */
package uk.co.ralsavik.picondo.view.control;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.prefs.BackingStoreException;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.view.util.AlertUtils;
import uk.co.ralsavik.picondo.view.util.FXUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;

public class SettingsController implements Initializable {

    private Stage stage;

    /**
     * Each constant's name is the resource name passed to FXUtils.loadFXML for one settings page;
     * setVisibleTab matches the same lower-case strings.
     */
    public static enum Fxml {station, rig, qslcard, emails, custom, dxclusters, services, mode, wsjtx, data, contest};

    /**
     * Read once when the controller is constructed, so that onOKAction can tell whether
     * QSOS_ON_MAP changed while the dialog was open.
     */
    private final int initialQsosOnMap = PreferUtils.getInt("QSOS_ON_MAP");;

    private static final Logger LOGGER = LogManager.getLogger();
    @FXML private ImageView okImage;
    @FXML private ImageView cancelImage;
    @FXML private Tab stationTab;
    @FXML private Tab rigTab;
    @FXML private Tab wsjtxTab;
    @FXML private Tab qslCardTab;
    @FXML private Tab emailTab;
    @FXML private Tab customTab;
    @FXML private Tab dxClusterTab;
    @FXML private Tab modeTab;
    @FXML private Tab serviceTab;
    @FXML private Tab dataTab;
    @FXML private TabPane settingsTabPane;

    /**
     * Called to initialize a controller after its root element has been
     * completely processed.
     *
     * @param url the location used to resolve relative paths for the root object, or
     *            null if the location is not known.
     * @param resourceBundle The resources used to localize the root object, or null if
     *                       the root object was not localized.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

        // Icons
        okImage.setImage(FXUtils.getSmallImage("check"));
        cancelImage.setImage(FXUtils.getSmallImage("circle-x"));

        // Every page repeats the same four steps: load, initialise the pane, put it in its tab,
        // register its controller. The cast throws ClassCastException if the FXML declares a
        // different controller type.
        FXUtils.FXMLData fxmlData = FXUtils.loadFXML(Fxml.station.name());
        FXUtils.initialisePane(fxmlData.getPane());
        stationTab.setContent(fxmlData.getPane());
        ControllerRegistry.getInstance().setStationController((StationController) fxmlData.getController());

        fxmlData = FXUtils.loadFXML(Fxml.rig.name());
        FXUtils.initialisePane(fxmlData.getPane());
        rigTab.setContent(fxmlData.getPane());
        ControllerRegistry.getInstance().setRigController((RigController) fxmlData.getController());

        fxmlData = FXUtils.loadFXML(Fxml.qslcard.name());
        FXUtils.initialisePane(fxmlData.getPane());
        qslCardTab.setContent(fxmlData.getPane());
        ControllerRegistry.getInstance().setQslCardController((QSLCardController) fxmlData.getController());

        fxmlData = FXUtils.loadFXML(Fxml.emails.name());
        FXUtils.initialisePane(fxmlData.getPane());
        emailTab.setContent(fxmlData.getPane());
        ControllerRegistry.getInstance().setEmailsController((EmailsController) fxmlData.getController());

        fxmlData = FXUtils.loadFXML(Fxml.dxclusters.name());
        FXUtils.initialisePane(fxmlData.getPane());
        dxClusterTab.setContent(fxmlData.getPane());
        ControllerRegistry.getInstance().setDxClustersController((DXClustersController) fxmlData.getController());

        fxmlData = FXUtils.loadFXML(Fxml.wsjtx.name());
        FXUtils.initialisePane(fxmlData.getPane());
        wsjtxTab.setContent(fxmlData.getPane());
        ControllerRegistry.getInstance().setWsjtxController((WSJTXController) fxmlData.getController());

        fxmlData = FXUtils.loadFXML(Fxml.custom.name());
        FXUtils.initialisePane(fxmlData.getPane());
        customTab.setContent(fxmlData.getPane());
        ControllerRegistry.getInstance().setCustomController((CustomController) fxmlData.getController());

        fxmlData = FXUtils.loadFXML(Fxml.mode.name());
        FXUtils.initialisePane(fxmlData.getPane());
        modeTab.setContent(fxmlData.getPane());
        ControllerRegistry.getInstance().setModeController((ModeController) fxmlData.getController());

        fxmlData = FXUtils.loadFXML(Fxml.services.name());
        FXUtils.initialisePane(fxmlData.getPane());
        serviceTab.setContent(fxmlData.getPane());
        ControllerRegistry.getInstance().setServicesController((ServicesController) fxmlData.getController());

        fxmlData = FXUtils.loadFXML(Fxml.data.name());
        FXUtils.initialisePane(fxmlData.getPane());
        dataTab.setContent(fxmlData.getPane());
        ControllerRegistry.getInstance().setDataController((DataController) fxmlData.getController());

    }

    public void onOKAction() {

        StringBuilder errBuilder = new StringBuilder();

        // The array is built from the registry each time OK is pressed, so every entry must be
        // registered beforehand; a null entry makes the loop below throw NullPointerException.
        SettingsStore[] settingsStores = {
                ControllerRegistry.getInstance().getStationController(),
                ControllerRegistry.getInstance().getRigController(),
                ControllerRegistry.getInstance().getQslCardController(),
                ControllerRegistry.getInstance().getEmailsController(),
                ControllerRegistry.getInstance().getCustomController(),
                ControllerRegistry.getInstance().getDxClustersController(),
                ControllerRegistry.getInstance().getWsjtxController(),
                ControllerRegistry.getInstance().getServicesController(),
                ControllerRegistry.getInstance().getDataController(),
                ControllerRegistry.getInstance().getModeController(),
                ControllerRegistry.getInstance().getAccessController()
        };

        // Every store is asked, even after one has failed, so the user sees all problems at once.
        // For example, two failing pages with messages A and B give the text "A\nB\n".
        for (SettingsStore settingsStore: settingsStores) {
            String err = settingsStore.onOKAction();
            if (err != null) {
                errBuilder.append(err).append("\n");
            }
        }

        // Any error returns early, which skips persisting, applying changes and hiding the stage,
        // so the user can correct the fields.
        if (!errBuilder.isEmpty()) {
            // Error alert
            AlertUtils.showError(I18NUtils.get("settings.issues"), errBuilder.toString());
            return;
        } else {
            // Persist preferences
            try {
                // A failure here is logged and shown, but execution still continues below to apply
                // the changes and hide the dialog.
                PreferUtils.persist();
            } catch (BackingStoreException e) {
                LOGGER.error(e.getMessage(), e);
                // Raise error
                AlertUtils.showError(I18NUtils.get("settings.error_write_prefer"), e.getMessage());
            }
        }

        // Apply changes
        int qsosOnMap = PreferUtils.getInt("QSOS_ON_MAP");
        // The stored value is compared with the one captured at construction. For example, 10
        // before and 20 after triggers one redraw, while equal values skip it.
        if (initialQsosOnMap != qsosOnMap) {
            // Recent QSOs drawn on map, update
            ControllerRegistry.getInstance().getListController().drawRecentQSOs();
        }

        // Settings changed
        if (ControllerRegistry.getInstance().getAppController() != null) {
            // The null check lets OK complete when no app controller has been registered.
            ControllerRegistry.getInstance().getAppController().settingsChanged();
        }

        stage.hide();

    }
    public void onCancelAction() {
        // Only hides the stage; no SettingsStore is called, so nothing is written to the
        // preferences.
        stage.hide();
    }

    public Stage getStage() {
        return stage;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
        // Applies the fixed 750 by 450 size as soon as the stage is attached.
        FXUtils.setStageSize(this.stage, 750, 450);
    }

    /**
     * Maps a page name to its tab. Any other string, including "wsjtx", "services", "data" and
     * unknown names, selects the station tab. A null argument makes the switch throw
     * NullPointerException.
     */
    public void setVisibleTab(String tab) {

        // Select tab
        switch (tab) {
            case "rig":
                settingsTabPane.getSelectionModel().select(this.rigTab);
                break;
            case "qslcard":
                settingsTabPane.getSelectionModel().select(this.qslCardTab);
                break;
            case "emails":
                settingsTabPane.getSelectionModel().select(this.emailTab);
                break;
            case "custom":
                settingsTabPane.getSelectionModel().select(this.customTab);
                break;
            case "dxclusters":
                settingsTabPane.getSelectionModel().select(this.dxClusterTab);
                break;
            case "mode":
                settingsTabPane.getSelectionModel().select(this.modeTab);
                break;
            default:
                settingsTabPane.getSelectionModel().select(this.stationTab);
        }

    }
}
