/*
 * Builds and runs the main application window. During initialize it loads the log, tool, map and
 * list panes into three split panes and registers their controllers in ControllerRegistry; every
 * later method reaches sibling controllers through that registry. Menu items and toolbar toggles
 * are kept paired and are enabled or disabled from preferences and from the QSO table selection.
 * The class starts and stops three background activities: the API controller on a virtual thread,
 * the WSJT-X listener thread for digital modes, and Hamlib rig polling. Digital modes and the rig
 * connection exclude each other. Dialogs open as blocking stages, and split divider positions are
 * read from and saved to preferences.
 */
package uk.co.ralsavik.picondo.view.control;

import java.net.URL;
import java.sql.SQLException;
import java.util.List;
import java.util.ResourceBundle;
import java.util.prefs.BackingStoreException;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.App;
import uk.co.ralsavik.picondo.model.api.ApiConfiguration;
import uk.co.ralsavik.picondo.model.api.ApiController;
import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.entity.Announcement;
import uk.co.ralsavik.picondo.model.entity.Logbook;
import uk.co.ralsavik.picondo.model.entity.Profile;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.hamlib.HamlibRig;
import uk.co.ralsavik.picondo.model.pojo.ServerNotice;
import uk.co.ralsavik.picondo.model.util.CallsignUtils;
import uk.co.ralsavik.picondo.model.util.LicenseUtils;
import uk.co.ralsavik.picondo.model.util.NoticeUtils;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.model.util.QSLCardUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;
import uk.co.ralsavik.picondo.model.wsjtx.DigitalModeHandler;
import uk.co.ralsavik.picondo.model.wsjtx.WSJTXQSOListener;
import uk.co.ralsavik.picondo.view.data.QSOData;
import uk.co.ralsavik.picondo.view.util.AlertUtils;
import uk.co.ralsavik.picondo.view.util.CaptureUtils;
import uk.co.ralsavik.picondo.view.util.ClublogBatchUtils;
import uk.co.ralsavik.picondo.view.util.FXUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;
import uk.co.ralsavik.picondo.view.util.LoTWUtils;
import uk.co.ralsavik.picondo.view.util.QRZUtils;
import uk.co.ralsavik.picondo.view.util.QSLCardViewUtils;
import uk.co.ralsavik.picondo.view.util.QSOUtils;
import uk.co.ralsavik.picondo.view.util.ScreenshotUtils;

public class AppController implements Initializable {

    /**
     * Each constant's name() is passed to FXUtils.loadFXML as the FXML resource name, so renaming
     * a constant changes which layout is loaded; the new, import and contest dialogs are loaded by
     * literal names instead.
     */
    public enum Fxml {
        log, list, tool, map, export, exportqso, moveqso, settings, email, edit, about, license
    }

    private static Stage settingsStage;
    /**
     * Assigned inside a virtual thread in initialiseApiController, so it can still be null just
     * after start-up; isApiControllerRunning and stopApiController check for null before use.
     */
    private ApiController apiController;
    /**
     * Handle of the WSJT-X listener returned by WSJTXQSOListener.startListenerServiceAsync;
     * stopDigitalModes interrupts it and reconnect replaces it.
     */
    private Thread wsjtxListenerThread;
    /**
     * Replaced with a new instance each time the rig connection is switched on and stays null
     * until the first connection attempt with complete settings.
     */
    private HamlibRig hamlibRig;
    /**
     * Created when digital modes are switched on and set back to null when they are switched off,
     * so digitalQSOLogged guards against null.
     */
    private DigitalModeHandler digitalModeHandler;
    private static final Logger LOGGER = LogManager.getLogger();

    @FXML
    private MenuItem contestMenu;
    @FXML
    private RadioMenuItem wwffProfileMenu;
    @FXML
    private RadioMenuItem sotaProfileMenu;
    @FXML
    private RadioMenuItem potaProfileMenu;
    @FXML
    private Separator stationSeparator;
    @FXML
    private Label stationLabel;
    @FXML
    private Label operatorLabel;
    @FXML
    private SplitPane leftVerticalSplitPane;
    @FXML
    private SplitPane verticalSplitPane;
    @FXML
    private SplitPane topHorizontalSplitPane;
    @FXML
    private ImageView digitalModesImage;
    @FXML
    private ImageView newImage;
    @FXML
    private ImageView rigImage;
    @FXML
    private ImageView dxcImage;
    @FXML
    private ImageView mapImage;
    @FXML
    private ImageView helpImage;
    @FXML
    private ImageView cardImage;
    @FXML
    private ImageView settingsImage;
    @FXML
    private ImageView newMenuImage;
    @FXML
    private ImageView cardMenuImage;
    @FXML
    private ImageView rigMenuImage;
    @FXML
    private ImageView dxcMenuImage;
    @FXML
    private ImageView digiMenuImage;
    @FXML
    private ImageView helpMenuImage;
    @FXML
    private ImageView captureMapImage;
    @FXML
    private ToggleButton digitalModesButton;
    @FXML
    private ToggleButton helpToggleButton;
    @FXML
    private ToggleButton mapToggleButton;
    @FXML
    private ToggleButton rigConnectionButton;
    @FXML
    private CheckMenuItem morseProfileMenu;
    @FXML
    private Button qslCardButton;
    @FXML
    private Button newButton;
    @FXML
    private Button settingsButton;
    @FXML
    private MenuItem qslCardMenu;
    @FXML
    private MenuItem editQSOMenu;
    @FXML
    private MenuItem deleteQSOMenu;
    @FXML
    private MenuItem moveQSOMenu;
    @FXML
    private MenuItem lotwStatusMenu;
    @FXML
    private MenuItem lotwUploadMenu;
    @FXML
    private MenuItem clublogUploadMenu;
    @FXML
    private MenuItem qrzUploadMenu;
    @FXML
    private MenuItem exportQSOMenu;
    @FXML
    private MenuItem backupMenu;
    @FXML
    private MenuItem restoreMenu;
    @FXML
    private MenuItem newMenuItem;
    @FXML
    private CheckMenuItem rigConnectionMenu;
    @FXML
    private CheckMenuItem dxClusterMenu;
    @FXML
    private CheckMenuItem digitalModesMenu;
    @FXML
    private ToggleButton dxClusterButton;
    @FXML
    private SeparatorMenuItem topQrzSeparator;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Fetches server notices under a random station callsign, then prunes old stored notices
        // once many of them have built up.
        NoticeUtils.getNotices(CallsignUtils.getRandomStationCall());
        NoticeUtils.deleteIfManyOldExist();
        initialiseApiController();
        // The list controller may not be registered yet at this point; setQslActionState checks
        // for a null list controller, so this call still works.
        setQslActionState();

        // A WIN_W of -1 means the default was returned because no window width was ever saved,
        // which marks the first launch; layout choices below depend on it.
        boolean firstRun = PreferUtils.getDouble("WIN_W", -1.0) == -1;

        // left vertical split pane
        FXUtils.FXMLData fxmlData = FXUtils.loadFXML(Fxml.log.name());
        // The log pane goes in first and the tool pane second, so the log pane sits above the tool
        // pane in the left split.
        FXUtils.initialisePane(fxmlData.getPane());
        // The log pane keeps its size when the window is resized, so the tool pane below it
        // absorbs any gain or loss in height.
        SplitPane.setResizableWithParent(fxmlData.getPane(), false);
        leftVerticalSplitPane.getItems().add(fxmlData.getPane());
        ControllerRegistry.getInstance().setLogController((LogController) fxmlData.getController());
        fxmlData = FXUtils.loadFXML(Fxml.tool.name());
        FXUtils.initialisePane(fxmlData.getPane());
        leftVerticalSplitPane.getItems().add(fxmlData.getPane());
        ControllerRegistry.getInstance().setToolController((ToolController) fxmlData.getController());

        // top horizontal split pane
        fxmlData = FXUtils.loadFXML(Fxml.map.name());
        FXUtils.initialisePane(fxmlData.getPane());
        topHorizontalSplitPane.getItems().add(fxmlData.getPane()); // #0
        // Only on the first run does the map pane (index 0) keep its width on window resize; on
        // later runs the saved divider positions govern.
        if (firstRun) {
            SplitPane.setResizableWithParent(topHorizontalSplitPane.getItems().get(0), false);
        }
        ControllerRegistry.getInstance().setMapController((MapController) fxmlData.getController());

        // bottom
        fxmlData = FXUtils.loadFXML(Fxml.list.name());
        FXUtils.initialisePane(fxmlData.getPane());
        if (firstRun) {
            // get(0) is read before the list pane is appended below, so it is the upper item that
            // already sits in the vertical split, and both halves are pinned on first run.
            SplitPane.setResizableWithParent(verticalSplitPane.getItems().get(0), false);
            SplitPane.setResizableWithParent(fxmlData.getPane(), false);            
        }
        verticalSplitPane.getItems().add(fxmlData.getPane());
        ControllerRegistry.getInstance().setListController((ListController) fxmlData.getController());

        // initial splitter positions on first run
        if (firstRun) {
            // Queued with runLater so the positions apply after initialize returns and the panes
            // are in the scene, e.g. the left divider at 40% of its height.
            Platform.runLater(() -> {
                leftVerticalSplitPane.setDividerPositions(0.4);
                topHorizontalSplitPane.setDividerPositions(0.25);                
                verticalSplitPane.setDividerPositions(0.8);
            });
        }

        setupActionSettings();
        // Must run after the list controller is registered above, because it attaches a listener
        // to the list controller's table.
        setupActionStates();
        setupImages();
        applyLicenseFeatures();
        updateCallsigns();
        // runLater tasks run in the order they are queued, so this runs after the first-run task
        // above and sets divider 0 of each pane again from preferences, using its own defaults
        // when none are saved.
        Platform.runLater(this::applyPreferences);
    }

    /**
     * Public so it can be re-run when the licence state changes; free users get backup and restore
     * disabled, and all other users get them enabled.
     */
    public void applyLicenseFeatures() {
        boolean freeUser = LicenseUtils.isFreeUser();
        backupMenu.setDisable(freeUser);
        restoreMenu.setDisable(freeUser);
    }

    /**
     * An API key is generated and stored once, only when none exists; the API server itself starts
     * only when ACCESS_ENABLED is set, and it starts on a virtual thread so building the window
     * does not wait for it.
     */
    public void initialiseApiController() {
        if (PreferUtils.get("API_KEY") == null) {
            PreferUtils.put("API_KEY", ApiConfiguration.generateApiKey());
        }
        if (PreferUtils.getBool("ACCESS_ENABLED")) {
            Thread.startVirtualThread(() -> {
                apiController = new ApiController();
                apiController.initialize();
            });
        }
    }

    /**
     * Shutdown runs on a virtual thread, so this returns at once; when the controller was never
     * created, the thread does nothing.
     */
    public void stopApiController() {
        Thread.startVirtualThread(() -> {
            if (apiController != null) {
                apiController.shutdown();
            }
        });
    }

    /**
     * False both when the API controller was never created and when it exists but is not running.
     */
    public boolean isApiControllerRunning() {
        return apiController != null && apiController.isRunning();
    }

    public ApiController getApiController() {
        return apiController;
    }

    /**
     * Takes the next stored announcement in the SHOW context. When canIShow allows it, the message
     * goes to the log status bar and the announcement is marked APPLIED; otherwise it is marked
     * OMITTED. Either way its actioned counter advances through getNextActionedValue, and the next
     * preference notice is then applied even when no announcement was found.
     */
    public void setNotices(List<ServerNotice> notices) {
        Announcement show = NoticeUtils.findNextByContext(NoticeUtils.Context.SHOW.name());
        if (show != null) {
            boolean canI = NoticeUtils.canIShow(show.getServerNotice());
            if (canI) {
                ControllerRegistry.getInstance().getLogController().updateStatus(show.getServerNotice().getMessage());
                NoticeUtils.updateActionedStatus(show.getId(),
                        NoticeUtils.getNextActionedValue(show.getActioned()),
                        NoticeUtils.Status.APPLIED.name());
            } else {
                NoticeUtils.updateActionedStatus(show.getId(),
                        NoticeUtils.getNextActionedValue(show.getActioned()),
                        NoticeUtils.Status.OMITTED.name());
            }
        }
        NoticeUtils.applyNextPrefer();
    }

    /**
     * Toolbar buttons get the medium icons and menu items the small versions of the same icon
     * names.
     */
    private void setupImages() {
        newImage.setImage(FXUtils.getMediumImage("folder-plus"));
        newMenuImage.setImage(FXUtils.getSmallImage("folder-plus"));
        rigImage.setImage(FXUtils.getMediumImage("cable"));
        dxcImage.setImage(FXUtils.getMediumImage("file-stack"));
        digitalModesImage.setImage(FXUtils.getMediumImage("zap"));
        rigMenuImage.setImage(FXUtils.getSmallImage("cable"));
        dxcMenuImage.setImage(FXUtils.getSmallImage("file-stack"));
        digiMenuImage.setImage(FXUtils.getSmallImage("zap"));
        mapImage.setImage(FXUtils.getMediumImage("map"));
        helpImage.setImage(FXUtils.getMediumImage("life-buoy"));
        cardImage.setImage(FXUtils.getMediumImage("image"));
        settingsImage.setImage(FXUtils.getMediumImage("sliders-horizontal"));
        captureMapImage.setImage(FXUtils.getSmallImage("share"));
        helpMenuImage.setImage(FXUtils.getSmallImage("life-buoy"));
        cardMenuImage.setImage(FXUtils.getSmallImage("image"));
    }

    /**
     * Nothing is changed when no station callsign is set, so the labels keep their current text.
     */
    private void updateCallsigns() {
        if (ValidUtils.getIfPresent(PreferUtils.get("STATION_CALLSIGN")) == null) {
            return;
        }
        // margins are set once the station label has been laid out
        Platform.runLater(() -> {
            stationLabel.setText(PreferUtils.get("STATION_CALLSIGN"));
            if (ValidUtils.getIfPresent(PreferUtils.get("OPERATOR_CALLSIGN")) != null) {
                operatorLabel.setText(PreferUtils.get("OPERATOR_CALLSIGN"));
            } else {
                // Clears a previously shown operator when the operator callsign has since been
                // removed.
                operatorLabel.setText(null);
            }
            // Waits for the station label's laid-out width to pass 15 px, then shifts the
            // separator and operator label left of it. With a width of 60 px, the separator gets a
            // right margin of 65 and the operator label a right margin of 84. The listener then
            // removes itself, so it runs once per call.
            stationLabel.layoutBoundsProperty().addListener(new ChangeListener<>() {
                @Override
                public void changed(ObservableValue<? extends Bounds> observable, Bounds oldValue, Bounds newValue) {
                    if (newValue.getWidth() > 15) {
                        int statusWidth = (int) newValue.getWidth();
                        StackPane.setMargin(stationSeparator, new Insets(2, statusWidth + 5, 2, 5));
                        StackPane.setMargin(operatorLabel, new Insets(0, statusWidth + 24, 0, 0));
                        stationLabel.layoutBoundsProperty().removeListener(this);
                    }
                }
            });
        });
    }

    /**
     * Disables every selection-dependent action first, because no row is selected yet, then
     * re-evaluates them on each selection change.
     */
    public void setupActionStates() {
        qslCardButton.setDisable(true);
        qslCardMenu.setDisable(true);
        editQSOMenu.setDisable(true);
        exportQSOMenu.setDisable(true);
        deleteQSOMenu.setDisable(true);
        moveQSOMenu.setDisable(true);
        lotwStatusMenu.setDisable(true);
        lotwUploadMenu.setDisable(true);
        clublogUploadMenu.setDisable(true);
        qrzUploadMenu.setDisable(true);
        onProfileAction();
        // The rules: the QSL card needs a card image, exactly one selected row and a station
        // callsign. Edit needs exactly one row, while export and delete need at least one. Move
        // also needs two or more logbooks. The LoTW, Club Log and QRZ actions need their
        // *_VALID_INPUT flag plus at least one selected row.
        ControllerRegistry.getInstance().getListController().getLogTable().getSelectionModel().selectedItemProperty().addListener(
                (observable, oldSelection, newSelection) -> {
                    qslCardButton.setDisable(QSLCardUtils.qslCardImageExists() == false
                            || newSelection == null
                            || ControllerRegistry.getInstance().getListController().getLogTable().getSelectionModel().getSelectedIndices().size() != 1
                            || PreferUtils.get("STATION_CALLSIGN") == null);
                    qslCardMenu.setDisable(qslCardButton.isDisabled());
                    editQSOMenu.setDisable(newSelection == null || ControllerRegistry.getInstance().getListController().getLogTable().getSelectionModel().getSelectedIndices().size() != 1);
                    exportQSOMenu.setDisable(newSelection == null || ControllerRegistry.getInstance().getListController().getLogTable().getSelectionModel().getSelectedIndices().isEmpty());
                    deleteQSOMenu.setDisable(newSelection == null || ControllerRegistry.getInstance().getListController().getLogTable().getSelectionModel().getSelectedIndices().isEmpty());
                    moveQSOMenu.setDisable(newSelection == null || ControllerRegistry.getInstance().getListController().getLogTable().getSelectionModel().getSelectedIndices().isEmpty()
                            || ControllerRegistry.getInstance().getLogbooksController().getTotalLogbooks() < 2);
                    lotwStatusMenu.setDisable(PreferUtils.getBool("LOTW_VALID_INPUT") == false
                            || newSelection == null || ControllerRegistry.getInstance().getListController().getLogTable().getSelectionModel().getSelectedIndices().isEmpty());
                    // Upload shares the status item's state, so both LoTW actions are always
                    // enabled or disabled together.
                    lotwUploadMenu.setDisable(lotwStatusMenu.isDisable());
                    clublogUploadMenu.setDisable(PreferUtils.getBool("CLUBLOG_VALID_INPUT") == false
                            || newSelection == null || ControllerRegistry.getInstance().getListController().getLogTable().getSelectionModel().getSelectedIndices().isEmpty());
                    qrzUploadMenu.setDisable(PreferUtils.getBool("QRZ_VALID_INPUT") == false
                            || newSelection == null || ControllerRegistry.getInstance().getListController().getLogTable().getSelectionModel().getSelectedIndices().isEmpty());
                });
    }

    /**
     * The licence dialog has no owner, and showAndWait blocks this handler until the dialog is
     * closed.
     */
    public void onRegistrationAction() {
        Stage stage = new Stage();
        stage.getIcons().addAll(App.ICONS);
        stage.setTitle(I18NUtils.get("app.menu.subscribe"));
        FXUtils.FXMLData fxmlData = FXUtils.loadFXML(Fxml.license.name());
        FXUtils.initialisePane(fxmlData.getPane());
        ((LicenseController) fxmlData.getController()).setStage(stage);
        stage.setScene(new Scene(fxmlData.getPane()));
        ScreenshotUtils.registerScreenshotShortcut(stage.getScene());
        stage.showAndWait();
    }

    /**
     * Saves the map's WebView content as a PNG through CaptureUtils.
     */
    public void onCaptureMapAction() {
        CaptureUtils.fromWebViewToPNG(ControllerRegistry.getInstance().getMapController().getMapWebView());
    }

    public void onLotwStatusAction() {
        LoTWUtils.onLotwStatusAction();
    }

    public void onLotwUploadAction() {
        LoTWUtils.onLotwUploadAction();
    }

    public void onClublogUploadAction() {
        new ClublogBatchUtils().onClublogUploadAction();
    }

    public void onQrzUploadAction() {
        QRZUtils.submitQSOFromMenuAction();
    }

    /**
     * Enables the external-service menus from their validity flags alone, with no check on the
     * current selection; the selection listener narrows them again on the next selection change.
     */
    public void setupActionSettings() {
        boolean lotwOn = PreferUtils.getBool("LOTW_VALID_INPUT");
        lotwStatusMenu.setDisable(lotwOn == false);
        lotwUploadMenu.setDisable(lotwOn == false);
        boolean clublogOn = PreferUtils.getBool("CLUBLOG_VALID_INPUT");
        clublogUploadMenu.setDisable(clublogOn == false);
        boolean qrzOn = PreferUtils.getBool("QRZ_VALID_INPUT");
        qrzUploadMenu.setDisable(qrzOn == false);

        topQrzSeparator.setVisible(true);
    }

    /**
     * Refreshes menu states, list columns, the callsign labels and the QSL action, in that order,
     * after the settings dialog has changed preferences.
     */
    public void settingsChanged() {
        setupActionSettings();
        ControllerRegistry.getInstance().getListController().settingsChanged();
        updateCallsigns();
        setQslActionState();
    }

    /**
     * Requires a card image, a registered list controller and exactly one selected QSO; the menu
     * item copies the button's state.
     */
    private void setQslActionState() {
        qslCardButton.setDisable(QSLCardUtils.qslCardImageExists() == false
                || ControllerRegistry.getInstance().getListController() == null
                || ControllerRegistry.getInstance().getListController().getSelectedIndices().size() != 1);
        qslCardMenu.setDisable(qslCardButton.isDisable());
    }

    public static Stage getSettingsStage() {
        return settingsStage;
    }

    /**
     * Each call builds a new settings dialog and registers its controller, so the registry always
     * points at the latest one. The dialog is window-modal to the main stage and has a fixed size
     * of 800 by 600. The tab is selected before showAndWait, because showAndWait blocks until the
     * dialog closes.
     */
    public void onTabSettingsAction(String tab) {
        FXUtils.FXMLData fxmlData = FXUtils.loadFXML(Fxml.settings.name());
        FXUtils.initialisePane(fxmlData.getPane());
        ControllerRegistry.getInstance().setSettingsController((SettingsController) fxmlData.getController());
        Stage stage = new Stage();
        stage.getIcons().addAll(App.ICONS);
        stage.setTitle(I18NUtils.get("settings.title"));
        stage.setScene(new Scene(fxmlData.getPane()));
        ScreenshotUtils.registerScreenshotShortcut(stage.getScene());
        stage.setWidth(800);
        stage.setHeight(600);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.initOwner(App.getStage());
        ControllerRegistry.getInstance().getSettingsController().setStage(stage);
        if (tab != null) {
            ControllerRegistry.getInstance().getSettingsController().setVisibleTab(tab);
        }
        stage.showAndWait();
    }

    public void onSettingsAction() {
        // A null tab leaves whatever tab the settings layout shows by default.
        onTabSettingsAction(null);
    }

    /**
     * The profile handlers only forward to the log controller, which holds the profile-specific
     * behaviour.
     */
    public void onGeneralProfileAction() {
        ControllerRegistry.getInstance().getLogController().onGeneralProfileAction();
    }

    public void onContestProfileAction() {
        ControllerRegistry.getInstance().getLogController().onContestProfileAction();
    }

    public void onPotaProfileAction() {
        ControllerRegistry.getInstance().getLogController().onPotaProfileAction();
    }

    public void onSotaProfileAction() {
        ControllerRegistry.getInstance().getLogController().onSotaProfileAction();
    }

    public void onWwffProfileAction() {
        ControllerRegistry.getInstance().getLogController().onWwffProfileAction();
    }

    public void onQotaProfileAction() {
        ControllerRegistry.getInstance().getLogController().onQotaProfileAction();
    }

    public void onMapAction() {
        // Clicking a selected toggle button deselects it; the else branch selects it again, so the
        // map toggle behaves as a button that can't be switched off.
        if (mapToggleButton.isSelected()) {
            ControllerRegistry.getInstance().getMapController().onMapAction();
        } else {
            mapToggleButton.setSelected(true);
        }
    }

    public void onHelpAction() {
        if (helpToggleButton.isSelected()) {
            ControllerRegistry.getInstance().getMapController().onHelpAction();
        } else {
            helpToggleButton.setSelected(true);
        }
    }

    /**
     * setSelected does not fire the button's action, so the help content is requested explicitly;
     * when help is already selected, nothing happens.
     */
    public void onHelpMenuAction() {
        if (helpToggleButton.isSelected() == false) {
            helpToggleButton.setSelected(true);
            ControllerRegistry.getInstance().getMapController().onHelpAction();
        }
    }

    public void updateContestInfoState() {
        // The contest menu is shown only while the current logbook's profile is CONTEST.
        contestMenu.setVisible(PreferUtils.getInt("CURRENT_LOGBOOK_PROFILE") == Profile.CONTEST.ordinal());
    }

    public void logbookChanged() {
        // Falls back to the default logbook: name "Default", ID 1 and the General profile.
        logbookChanged(null, 0, 0);
    }

    /**
     * Preferences are written first, because onProfileAction, updateContestInfoState and the other
     * controllers read the CURRENT_LOGBOOK_* keys. The list, map, outdoors tab and search are then
     * refreshed for the new logbook.
     */
    public void logbookChanged(String logbookName, long logbookId, int logbookProfile) {
        if (logbookName == null) {
            PreferUtils.put("CURRENT_LOGBOOK_NAME", "Default");
            PreferUtils.put("CURRENT_LOGBOOK_ID", 1L);
            PreferUtils.put("CURRENT_LOGBOOK_PROFILE", Profile.GENERAL.ordinal());
        } else {
            PreferUtils.put("CURRENT_LOGBOOK_NAME", logbookName);
            PreferUtils.put("CURRENT_LOGBOOK_ID", logbookId);
            PreferUtils.put("CURRENT_LOGBOOK_PROFILE", logbookProfile);
        }
        onProfileAction();
        updateContestInfoState();
        ControllerRegistry.getInstance().getLogController().updateOpenLogbook();
        ControllerRegistry.getInstance().getListController().addQSOs(); // update qso view
        ControllerRegistry.getInstance().getListController().drawRecentQSOs(); // update map
        ControllerRegistry.getInstance().getToolController().setupOutdoorsTab();
        ControllerRegistry.getInstance().getSearchController().onClearAction();
    }

    public void logbookChanged(Logbook logbook) {
        // A null logbook, or one without a name, switches to the default logbook.
        if (logbook == null || logbook.getName() == null) {
            logbookChanged();
        } else {
            logbookChanged(logbook.getName(), logbook.getId(), logbook.getProfileId());
        }
    }

    public void onNewAction() {
        Stage stage = new Stage();
        stage.getIcons().addAll(App.ICONS);
        FXUtils.FXMLData fxmlData = FXUtils.loadFXML("new");
        FXUtils.initialisePane(fxmlData.getPane());
        NewController newController = (NewController) fxmlData.getController();
        newController.setStage(stage);
        stage.setScene(new Scene(fxmlData.getPane()));
        ScreenshotUtils.registerScreenshotShortcut(stage.getScene());
        stage.showAndWait();
        // A null logbook means the dialog was closed without creating one; otherwise the contest
        // dialog appears first (only for contest logbooks), and only then is the logbook added to
        // the logbooks list.
        Logbook logbook = newController.getLogbook();
        if (logbook != null) {
            onContestInfoAction(logbook); // show dialog if contest logbook
            onProfileAction();
            ControllerRegistry.getInstance().getLogbooksController().addLogbook(logbook);
            ControllerRegistry.getInstance().getSearchController().onClearAction();
        }
    }

    /**
     * Deferred to the FX thread's queue. A profile value matching no case leaves the log
     * controller unchanged, but the contest menu visibility is still updated.
     */
    public void onProfileAction() {
        Platform.runLater(() -> {
            int profile = PreferUtils.getInt("CURRENT_LOGBOOK_PROFILE");
            if (profile == Profile.GENERAL.ordinal()) {
                onGeneralProfileAction();
            } else if (profile == Profile.CONTEST.ordinal()) {
                onContestProfileAction();
            } else if (profile == Profile.POTA.ordinal()) {
                onPotaProfileAction();
            } else if (profile == Profile.SOTA.ordinal()) {
                onSotaProfileAction();
            } else if (profile == Profile.WWFF.ordinal()) {
                onWwffProfileAction();
            } else if (profile == Profile.QOTA.ordinal()) {
                onQotaProfileAction();
            }
            updateContestInfoState();
        });
    }

    private Logbook getCurrentLogbook() {
        try {
            // orElseThrow raises NoSuchElementException when no logbook has the stored ID; an
            // SQLException is wrapped in the unchecked AppException, since this method declares no
            // checked exceptions.
            return Access.getLogbookAccess().findById(PreferUtils.getInt("CURRENT_LOGBOOK_ID")).orElseThrow();
        } catch (SQLException e) {
            throw new AppException(e);
        }
    }

    public void onContestInfoAction() {
        onContestInfoAction(getCurrentLogbook());
    }

    private void onContestInfoAction(Logbook logbook) {
        // Logbooks of any other profile, and null, open no dialog; the logbook's activity ID is
        // passed on as the contest ID.
        if (logbook != null && logbook.getProfileId() == Profile.CONTEST.ordinal()) {
            Stage stage = new Stage();
            stage.getIcons().addAll(App.ICONS);
            FXUtils.FXMLData fxmlData = FXUtils.loadFXML("contest");
            FXUtils.initialisePane(fxmlData.getPane());
            ContestController contestController = (ContestController) fxmlData.getController();
            contestController.setStage(stage);
            contestController.setContestId(logbook.getActivityId());
            stage.setScene(new Scene(fxmlData.getPane()));
            ScreenshotUtils.registerScreenshotShortcut(stage.getScene());
            stage.showAndWait();
        }
    }

    /**
     * Opens the logbook export dialog and blocks until it closes.
     */
    public void onExportAction() {
        Stage stage = new Stage();
        stage.getIcons().addAll(App.ICONS);
        FXUtils.FXMLData fxmlData = FXUtils.loadFXML(Fxml.export.name());
        FXUtils.initialisePane(fxmlData.getPane());
        ((ExportController) fxmlData.getController()).setStage(stage);
        stage.setScene(new Scene(fxmlData.getPane()));
        ScreenshotUtils.registerScreenshotShortcut(stage.getScene());
        stage.showAndWait();
    }

    /**
     * Opens the import dialog by its literal FXML name and blocks until it closes.
     */
    public void onImportAction() {
        Stage stage = new Stage();
        stage.getIcons().addAll(App.ICONS);
        FXUtils.FXMLData fxmlData = FXUtils.loadFXML("import");
        FXUtils.initialisePane(fxmlData.getPane());
        ((ImportController) fxmlData.getController()).setStage(stage);
        stage.setScene(new Scene(fxmlData.getPane()));
        ScreenshotUtils.registerScreenshotShortcut(stage.getScene());
        stage.showAndWait();
    }

    public void onDigitalModesMenuAction() {
        // The menu item copies its state into the toolbar toggle and then runs the shared handler,
        // which reads only the toggle.
        digitalModesButton.setSelected(digitalModesMenu.isSelected());
        onDigitalModesAction();
    }

    public void onDigitalTraverseAction(final String currentCallsign) {
        digitalModeHandler.onDigitalTraverseAction(currentCallsign);
    }

    /**
     * Restarts only when digital modes are on: the old listener is interrupted, and because the
     * toggle is still selected, the handler creates a new handler and listener thread.
     */
    public void reconnect() {
        if (digitalModesButton.isSelected()) {
            stopDigitalModes();
            onDigitalModesAction(); // restart the listener
        }
    }

    public void digitalQSOLogged(final String callsign) {
        if (digitalModeHandler != null) {
            digitalModeHandler.digitalQSOLogged(callsign);
        }
    }

    /**
     * When switched on, a fresh handler and listener thread are created. When switched off, the
     * listener is stopped and the handler dropped. An active rig connection is then deselected and
     * closed through onRigConnectionAction, and the rig controls stay disabled while digital modes
     * are on.
     */
    public void onDigitalModesAction() {
        if (digitalModesButton.isSelected()) {
            digitalModesMenu.setSelected(true);
            digitalModeHandler = new DigitalModeHandler();
            wsjtxListenerThread = WSJTXQSOListener.startListenerServiceAsync(digitalModeHandler);
            ControllerRegistry.getInstance().getLogController().onDigitalModes(true);
        } else {
            stopDigitalModes();
            digitalModesMenu.setSelected(false);
            digitalModeHandler = null;
            ControllerRegistry.getInstance().getLogController().onDigitalModes(false);
        }
        if (rigConnectionButton.isSelected()) {
            rigConnectionButton.setSelected(false);
            rigConnectionMenu.setSelected(false);
            onRigConnectionAction();
        }
        rigConnectionButton.setDisable(digitalModesButton.isSelected()); //only one rig based operation at a time.
        rigConnectionMenu.setDisable(rigConnectionButton.isDisable());
    }

    /**
     * Stops the listener by interrupt without joining it, so this returns before the listener
     * thread has necessarily exited; a thread that is not alive is left alone.
     */
    public void stopDigitalModes() {
        if (wsjtxListenerThread != null && wsjtxListenerThread.isAlive()) {
            wsjtxListenerThread.interrupt();
            ControllerRegistry.getInstance().getLogController().onDigitalModes(false);
        }
    }

    /**
     * Resets both controls and the log view and shows the error; the handler and thread fields are
     * left as they are.
     */
    public void onDigitalModesError(String error) {
        digitalModesButton.setSelected(false);
        digitalModesMenu.setSelected(false);
        ControllerRegistry.getInstance().getLogController().onDigitalModes(false);
        AlertUtils.showError(I18NUtils.get("app.error_digital_modes"), error);
    }

    /**
     * Opens the About dialog and blocks until it closes.
     */
    public void onAboutAction() {
        Stage stage = new Stage();
        stage.getIcons().addAll(App.ICONS);
        FXUtils.FXMLData fxmlData = FXUtils.loadFXML(Fxml.about.name());
        ((AboutController) fxmlData.getController()).setStage(stage);
        FXUtils.initialisePane(fxmlData.getPane());
        stage.setScene(new Scene(fxmlData.getPane()));
        ScreenshotUtils.registerScreenshotShortcut(stage.getScene());
        stage.showAndWait();
    }

    public void onQslCardAction() {
        // Without a card image there is nothing to render, so the action ends here; EMAIL_QSL_AUTO
        // chooses between emailing the card and only creating it.
        if (QSLCardUtils.qslCardImageExists() == false) {
            return;
        }
        QSOData qsoData = ControllerRegistry.getInstance().getListController().getSelectedItem();
        if (PreferUtils.getBool("EMAIL_QSL_AUTO") == false) {
            QSLCardViewUtils.onCreateAction(qsoData);
        } else {
            QSLCardViewUtils.onEmailAction(qsoData);
        }
    }

    /**
     * One selected QSO gets a prompt naming its callsign, several get a prompt with their count,
     * and no selection shows nothing; DeleteQSOController handles the confirmed deletion.
     */
    public void onDeleteQSOAction() {
        if (ControllerRegistry.getInstance().getListController().getSelectedIndices().size() == 1) {
            AlertUtils.showWarn(new DeleteQSOController(),
                    I18NUtils.get("delete.qso_delete"),
                    String.format(I18NUtils.get("delete.qso_delete_confirm"), ControllerRegistry.getInstance().getListController().getSelectedItem().getCallsign()));
        } else if (ControllerRegistry.getInstance().getListController().getSelectedIndices().size() > 1) {
            AlertUtils.showWarn(new DeleteQSOController(),
                    I18NUtils.get("delete.qsos_delete"),
                    String.format(I18NUtils.get("delete.qsos_delete_confirm"), ControllerRegistry.getInstance().getListController().getSelectedIndices().size()));
        }
    }

    /**
     * Reads the ID of the selected QSO; the edit menu is enabled only when exactly one row is
     * selected.
     */
    public void onEditQSOAction() {
        Stage stage = new Stage();
        stage.getIcons().addAll(App.ICONS);
        FXUtils.FXMLData fxmlData = FXUtils.loadFXML(Fxml.edit.name());
        ((EditController) fxmlData.getController()).setStage(stage);
        ((EditController) fxmlData.getController()).setQsoId(ControllerRegistry.getInstance().getListController().getSelectedItem().getId());
        FXUtils.initialisePane(fxmlData.getPane());
        stage.setScene(new Scene(fxmlData.getPane()));
        ScreenshotUtils.registerScreenshotShortcut(stage.getScene());
        stage.showAndWait();
    }

    /**
     * Opens the move dialog, which the selection listener enables only when there is a selection
     * and at least two logbooks exist.
     */
    public void onMoveQSOAction() {
        Stage stage = new Stage();
        stage.getIcons().addAll(App.ICONS);
        stage.setTitle(I18NUtils.get("app.menu.qso_move"));
        FXUtils.FXMLData fxmlData = FXUtils.loadFXML(Fxml.moveqso.name());
        FXUtils.initialisePane(fxmlData.getPane());
        ((MoveQSOController) fxmlData.getController()).setStage(stage);
        stage.setScene(new Scene(fxmlData.getPane()));
        ScreenshotUtils.registerScreenshotShortcut(stage.getScene());
        stage.showAndWait();
    }

    /**
     * Opens the export dialog for the selected QSOs and blocks until it closes.
     */
    public void onExportQSOAction() {
        Stage stage = new Stage();
        stage.getIcons().addAll(App.ICONS);
        FXUtils.FXMLData fxmlData = FXUtils.loadFXML(Fxml.exportqso.name());
        FXUtils.initialisePane(fxmlData.getPane());
        ((ExportQSOController) fxmlData.getController()).setStage(stage);
        stage.setScene(new Scene(fxmlData.getPane()));
        ScreenshotUtils.registerScreenshotShortcut(stage.getScene());
        stage.showAndWait();
    }

    /**
     * Goes through the application's close handling, so a menu exit behaves like closing the
     * window.
     */
    public void onExitAction() {
        App.handleCloseRequest();
    }

    public void stopRigConnection() {
        // Polling is stopped only when a rig has been created; the field keeps its reference.
        if (hamlibRig != null) {
            hamlibRig.stopPolling();
            LOGGER.info("Rig connection closed");
        }
    }

    /**
     * The input is in MHz, and ValidUtils.getDouble yields -1 for input this method rejects. For
     * example, "14.074" becomes 14,074,000 Hz before it is sent to the rig.
     */
    public void setRigFreq(String freq) {
        double freqMHz = ValidUtils.getDouble(freq);
        if (freqMHz == -1) {
            LOGGER.error("invalid frequency input {}", freq);
            return;
        }
        double freqHz = freqMHz * 1_000_000;
        hamlibRig.setFrequencySafe(freqHz);
    }

    /**
     * Applies the frequency conversion of setRigFreq, then sets the mode; an invalid frequency
     * also skips the mode change.
     */
    public void setRigFreqAndMode(String freq, String mode) {
        double freqMHz = ValidUtils.getDouble(freq);
        if (freqMHz == -1) {
            LOGGER.error("invalid frequency input {}", freq);
            return;
        }
        double freqHz = freqMHz * 1_000_000;
        hamlibRig.setFrequencySafe(freqHz);
        hamlibRig.setModeSafe(mode);
    }

    /**
     * Runs on the FX thread so it can be called from other threads; setSelected fires no action,
     * so polling is not started or stopped here, and only the controls and the log view change.
     */
    public void selectDxCluster(boolean value) {
        Platform.runLater(() -> {
            dxClusterButton.setSelected(value);
            dxClusterMenu.setSelected(value);
            ControllerRegistry.getInstance().getLogController().onDxcCluster(value);
        });
    }

    public void onDXClusterMenuAction() {
        dxClusterButton.setSelected(dxClusterMenu.isSelected());
        onDXClusterAction();
    }

    /**
     * The toggle drives DX cluster polling, and the menu item follows it; the log controller is
     * told the new state on a later FX pulse.
     */
    public void onDXClusterAction() {
        if (dxClusterButton.isSelected()) {
            dxClusterMenu.setSelected(true);
            ControllerRegistry.getInstance().getDxClusterController().startPolling();
        } else {
            dxClusterMenu.setSelected(false);
            ControllerRegistry.getInstance().getDxClusterController().stopPolling();
        }
        Platform.runLater(() -> {
            ControllerRegistry.getInstance().getLogController().onDxcCluster(dxClusterButton.isSelected());
        });
    }

    public void onRigConnectionMenuAction() {
        rigConnectionButton.setSelected(rigConnectionMenu.isSelected());
        onRigConnectionAction();
    }

    /**
     * Reads the serial settings from preferences. A blank string or a -1 data or stop bit count
     * means the setup is incomplete: the toggle is cleared and an error with a link to the rig
     * settings is shown. Otherwise a new HamlibRig is started and digital modes are locked out.
     */
    public void onRigConnectionAction() {
        if (rigConnectionButton.isSelected()) {
            rigConnectionMenu.setSelected(true);
            String number = PreferUtils.get("RIG_NUMBER", "");
            String port = PreferUtils.get("RIG_PORT", "");
            String baud = PreferUtils.get("RIG_BAUD", "");
            int dataBits = PreferUtils.getInt("RIG_DATA_BITS");
            int stopBits = PreferUtils.getInt("RIG_STOP_BITS");
            String parity = PreferUtils.get("RIG_PARITY", "");
            boolean dtr = PreferUtils.getBool("RIG_DTR");
            boolean rts = PreferUtils.getBool("RIG_RTS");
            // Number and baud are parsed with Integer.parseInt below, so a non-numeric stored
            // value throws NumberFormatException there.
            if (number.isBlank() || port.isBlank() || baud.isBlank() || dataBits == -1 || stopBits == -1 || parity.isBlank()) {
                rigConnectionButton.setSelected(false);
                rigConnectionMenu.setSelected(false);
                digitalModesButton.setDisable(false);
                digitalModesMenu.setDisable(false);
                AlertUtils.showError(new RigLinkCallback(),
                        I18NUtils.get("app.rig_link"),
                        I18NUtils.get("app.cannot_connect"),
                        I18NUtils.get("app.no_rig_connect"));
            } else {
                LOGGER.info("Rig number: {}, port: {}, baud: {}, databits: {}, stopbits: {}, parity: {}, dtr: {}, rts: {}",
                        Integer.parseInt(number), port, Integer.parseInt(baud), dataBits, stopBits, parity, dtr, rts);

                // prefix short tty port names with /dev/
                String targetPort = port.contains("tty") && port.startsWith("/dev/tty") == false
                        ? "/dev/" + port
                        : port;
                hamlibRig = new HamlibRig(
                        Integer.parseInt(number), targetPort, Integer.parseInt(baud), dataBits, stopBits, parity, dtr, rts, ControllerRegistry.getInstance().getLogController());
                // The log controller is both passed to the constructor and added as a listener
                // before start, so it receives updates from the first poll.
                hamlibRig.addListener(ControllerRegistry.getInstance().getLogController());
                ControllerRegistry.getInstance().getLogController().onRigConnection(true);
                hamlibRig.start();
                digitalModesButton.setDisable(true); //only one rig based operation at a time.
                digitalModesMenu.setDisable(true);
            }
        } else {
            // Switching off stops polling on the existing rig and re-enables digital modes.
            hamlibRig.stopPolling();
            ControllerRegistry.getInstance().getLogController().onRigConnection(false);
            rigConnectionMenu.setSelected(false);
            digitalModesButton.setDisable(false);
            digitalModesMenu.setDisable(false);
        }
    }

    /**
     * An inner class, so the error dialog's link can open this controller's settings dialog
     * directly on the rig tab, deferred with runLater.
     */
    public class RigLinkCallback implements AlertUtils.LinkCallback {

        @Override
        public void onLinkAction() {
            Platform.runLater(() -> onTabSettingsAction(SettingsController.Fxml.rig.name()));
        }
    }

    private void applyPreferences() {
        // Only divider 0 of each pane is restored; the defaults apply when no value has been saved
        // yet.
        verticalSplitPane.setDividerPosition(0, PreferUtils.getDouble("APP_V_SPLIT", 0.70));
        topHorizontalSplitPane.setDividerPosition(0, PreferUtils.getDouble("APP_TL_H_SPLIT", 0.30));
        leftVerticalSplitPane.setDividerPosition(0, PreferUtils.getDouble("APP_TL_V_SPLIT", 0.70));
    }

    /**
     * Saves divider 0 of each pane, then flushes preferences; a write failure is logged and shown
     * to the user but not rethrown.
     */
    public void persistPreferences() {
        PreferUtils.put("APP_V_SPLIT", verticalSplitPane.getDividerPositions()[0]);
        PreferUtils.put("APP_TL_H_SPLIT", topHorizontalSplitPane.getDividerPositions()[0]);
        PreferUtils.put("APP_TL_V_SPLIT", leftVerticalSplitPane.getDividerPositions()[0]);
        try {
            PreferUtils.persist();
        } catch (BackingStoreException e) {
            LOGGER.error(e.getMessage(), e);
            AlertUtils.showError(I18NUtils.get("app.error_write_prefer"), e.getMessage());
        }
    }

    /**
     * Resets only the controls after the rig link has dropped; polling is not stopped here.
     */
    public void rigDisconnected() {
        rigConnectionButton.setSelected(false);
        rigConnectionMenu.setSelected(false);
        digitalModesButton.setDisable(false);
        digitalModesMenu.setDisable(false);
    }

    /**
     * Backup and restore are reachable only when applyLicenseFeatures has enabled their menu
     * items.
     */
    public void onBackupAction() {
        QSOUtils.backup();
    }

    public void onRestoreAction() {
        QSOUtils.restore();
    }

}
