package uk.co.ralsavik.picondo.view.control;

import java.net.URL;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.App;
import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.dxcluster.Band;
import uk.co.ralsavik.picondo.model.entity.Locator;
import uk.co.ralsavik.picondo.model.entity.Profile;
import uk.co.ralsavik.picondo.model.entity.Xota;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.hamlib.ConnectionCallback;
import uk.co.ralsavik.picondo.model.hamlib.RigListener;
import uk.co.ralsavik.picondo.model.pojo.ContestOptions;
import uk.co.ralsavik.picondo.model.qrz.Callsign;
import uk.co.ralsavik.picondo.model.qrz.QRZClient;
import uk.co.ralsavik.picondo.model.util.ModeUtils;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.model.util.QSOAccessUtils;
import uk.co.ralsavik.picondo.model.util.UpdateNoticeUtils;
import uk.co.ralsavik.picondo.model.util.ValidFieldUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;
import uk.co.ralsavik.picondo.view.data.CallsignData;
import uk.co.ralsavik.picondo.view.data.DXSpotData;
import uk.co.ralsavik.picondo.view.data.LogData;
import uk.co.ralsavik.picondo.view.data.QSOData;
import uk.co.ralsavik.picondo.view.data.TargetData;
import uk.co.ralsavik.picondo.view.util.AlertUtils;
import uk.co.ralsavik.picondo.view.util.CallsignUtils;
import uk.co.ralsavik.picondo.view.util.ContestUtils;
import uk.co.ralsavik.picondo.view.util.FXUtils;
import uk.co.ralsavik.picondo.view.util.FeedbackUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;
import uk.co.ralsavik.picondo.view.util.LogQSOUtils;
import uk.co.ralsavik.picondo.view.util.MessageUtils;
import uk.co.ralsavik.picondo.view.util.QRZUtils;
import uk.co.ralsavik.picondo.view.util.RSTFieldUtils;

/**
 * LogController manages the functionality for the log panel.
 */
public class LogController implements Initializable, RigListener, QRZClient, ConnectionCallback {

    @FXML private Tooltip countryTooltip;
    @FXML private Tooltip qthTooltip;
    @FXML private Tooltip nameTooltip;
    @FXML private BorderPane logBorderPane;
    @FXML private Hyperlink statusLink;
    @FXML private Button logButton;
    @FXML private TextField callsignField;
    @FXML private Tooltip callsignTooltip;
    @FXML private Tooltip logbookTooltip;
    @FXML private TextField sentField;
    @FXML private TextField receivedField;
    @FXML private TextField nameField;
    @FXML private TextField gridsquareField;
    @FXML private TextField qthField;
    @FXML private TextField countryField;
    @FXML private ImageView countryImage;
    @FXML private TextField freqField;
    @FXML private TextField bandField;
    @FXML private ComboBox<String> modeCombo;
    @FXML private TextField vfoField;
    @FXML private TextField txPowerField;
    @FXML private TextField commentField;
    @FXML private ImageView logImage;
    @FXML private ImageView logbookImage;
    @FXML private HBox xotaPanel;
    @FXML private TextField myXotaRefField;
    @FXML private TextField xotaRefField;
    @FXML private Label myXotaLabel;
    @FXML private Label xotaLabel;
    @FXML private VBox contestPanel;
    @FXML private HBox serialNumPanel;
    @FXML private HBox exchangePanel;
    @FXML private TextField etxField;
    @FXML private TextField erxField;
    @FXML private Spinner<Integer> stxSpinner;
    @FXML private Spinner<Integer> srxSpinner;
    @FXML private HBox intelliBox;
    @FXML private Separator upperSeparator;
    @FXML private Label intelliLabel;
    @FXML private ImageView intelliImage;
    @FXML private Label alertLabel;
    @FXML private ImageView alertImage;
    @FXML private Label logbookLabel;
    @FXML private Label statusLabel;
    @FXML private Label topStatusLabel;
    @FXML private ImageView topStatusImage;
    @FXML private ImageView digitalStatusImage;
    @FXML private ImageView rigConnectStatusImage;
    @FXML private ImageView dxcStatusImage;
    @FXML private Label digitalStatusLabel;
    @FXML private Label rigConnectStatusLabel;
    @FXML private Label dxcStatusLabel;
    @FXML private Label searchLabel;
    @FXML private ImageView statusImage;
    @FXML private ImageView searchImage;

    // general
    private CallsignData lastLogCallsignData;
    private CallsignData callsignData; 
    private LogData logData;
    private XotaValidator xotaValidator;
    private XotaValidator myXotaValidator;
    private String image;
    private TargetData targetData;
    private FXUtils.CallsignTextValidator callsignValidator;
    private MessageUtils intelliMessageUtils;
    private MessageUtils topStatusMessageUtils;
    private MessageUtils statusMessageUtils;
    private MessageUtils alertMessageUtils;
    private MessageUtils statusLinkMessageUtils;

    private ListController listController;
    private AppController appController;
    private OutdoorsController outdoorsController;

    /**
     * The modes a spot may send to the rig; this list is independent of the MODES preference that
     * fills the combo.
     */
    private final List<String> appSupportedModes = Arrays.asList("USB,LSB,FT8,FT4,CW,FM,AM".split(","));

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Created first, since nearly every setup step below writes to or binds it.
        logData = new LogData();

        setupSpinners();
        updateOpenLogbook();
        setupShortcuts();

        // add RST field formatter
        new RSTFieldUtils(sentField);
        new RSTFieldUtils(receivedField);

        // bindBidirectional gives each control the current LogData value at bind time, so the
        // profile and serial number set by updateOpenLogbook above reach the form here. From then
        // on every LogData setter also rewrites its control and fires that control's listeners.
        setupDataBinding();
        setupCallsignField();
        setupModeCombo();
        setupInForm();
        // Must run after setupInForm, because the Xota profile actions call setXota on the two
        // validators created there and would throw on null.
        setInitialProfileAction();

        // my keyboard handler
        setupKeyHandlers();

        dxcStatusLabel.setVisible(false);
        dxcStatusLabel.setManaged(false);

        digitalStatusLabel.setVisible(false);
        digitalStatusLabel.setManaged(false);

        // This clears frequency, VFO, band and power and makes them editable. It runs before
        // applyPreferences so the remembered power is not wiped straight afterwards.
        onRigConnection(false);

        applyPreferences();

        UpdateNoticeUtils.checkForUpdate();
    }

    public ListController getListController() {
        // Looked up from the registry on first use and cached, so initialize does not need the
        // other controllers.
        if (listController == null) {
            listController = ControllerRegistry.getInstance().getListController();
        }
        return listController;
    }

    public AppController getAppController() {
        if (appController == null) {
            appController = ControllerRegistry.getInstance().getAppController();
        }
        return appController;
    }

    public OutdoorsController getOutdoorsController() {
        if (outdoorsController == null) {
            outdoorsController = ControllerRegistry.getInstance().getOutdoorsController();
        }
        return outdoorsController;
    }

    // keyboard shortcuts
    public void setupShortcuts() {
        // At initialize the button has no scene yet, so the filter is attached once one is set,
        // and each new scene gets its own filter. A scene event filter sees key presses before the
        // focused control does, so these keys work from any field.
        logButton.sceneProperty().addListener((observable, oldScene, newScene) -> {
            if (newScene != null) {
                // listen for key combinations
                KeyCombination f5 = new KeyCodeCombination(KeyCode.F5);
                KeyCombination f12 = new KeyCodeCombination(KeyCode.F12);
                KeyCombination f8 = new KeyCodeCombination(KeyCode.F8);

                newScene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {

                    // F5 needs at least three non-blank characters and opens the QRZ page for the
                    // callsign in use, including who's next. F12 opens the issue dialog. F8 starts
                    // a digital QSO only in FT8 or FT4 with a valid callsign.
                    if (f5.match(event) && ValidUtils.getIfPresent(callsignField.getText()) != null &&
                        ValidUtils.getIfPresent(callsignField.getText()).length() >= 3) {
                        // available in all modes
                        FXUtils.goToBrowserLink(String.format("https://www.qrz.com/db/%s", ValidUtils.getIfPresent(getCallsignEvenWithWhoIsNext())));
                        event.consume();
                    } else if (f12.match(event)) {
                        // available in all modes
                        onIssueAction();
                    } else if (f8.match(event) && (logData.getMode().equals("FT8") || logData.getMode().equals("FT4")) &&
                        ValidFieldUtils.isValidCallsign(getCallsignEvenWithWhoIsNext())) {
                        onDigitalTraverseAction(getCallsignEvenWithWhoIsNext());
                    }
                });
            }
        });
    }

    /**
     * Call when we want to start a FT8 / FT4 QSO
     *
     * @param currentCallsign Current call sign
     */
    public void onDigitalTraverseAction(String currentCallsign) {
        ControllerRegistry.getInstance().getAppController().onDigitalTraverseAction(currentCallsign);
    }

    /**
     * Call when wanting a new issue.
     */
    public void onIssueAction() {
        // create issue dialog and show
        FXUtils.FXMLData fxmlData = FXUtils.loadFXML("issue");
        FXUtils.initialisePane(fxmlData.getPane());

        ControllerRegistry.getInstance().setIssueController((IssueController)fxmlData.getController());

        Stage stage = new Stage();
        stage.getIcons().addAll(App.ICONS);
        stage.setScene(new Scene(fxmlData.getPane()));
        ControllerRegistry.getInstance().getIssueController().setStage(stage);
        // showAndWait blocks this handler until the issue window closes.
        stage.showAndWait();
    }

    private void applyPreferences() {
        txPowerField.setText(PreferUtils.get("LAST_POWER"));
        String mode = PreferUtils.get("LAST_MODE");        
        // The remembered mode is selected only if the current MODES list still contains it.
        if (ValidUtils.getIfPresent(mode) != null && modeCombo.getItems().contains(mode)) {
            modeCombo.getSelectionModel().select(mode);
        }   
    }

    /**
     * Display a selected callsign from DXCluster/Digital mode list
     * @param callsign Callsign
     */
    public void displayCallsign(String callsign) {
        // if the same just return
        if (callsign != null && callsign.equals(FXUtils.getIfPresent(callsignField))) {
            // Re-selecting the callsign already shown keeps the form and skips the lookups.
            return;
        }

        callsignField.setText(callsign);
        callsignField.requestFocus();
        callsignField.positionCaret(callsignField.getText().length());
        performCallsignFollowUp();
    }

    /**
     * Display a spot from selected spot
     * @param spot DXSpotData instance
     */
    public void displaySpot(DXSpotData spot) {
        // if the same just return
        if (spot.getDxCallsign().equals(FXUtils.getIfPresent(callsignField))) {
            // A spot for the callsign already entered leaves the form, frequency and mode as they
            // are.
            return;
        }

        // Clear down
        clearForm();
        if (serialNumPanel.isVisible()) {
            // The contest received values are zeroed only when their panels show.
            logData.setSrx(0); 
        }
        if (exchangePanel.isVisible()) {
            logData.setSrxString(""); 
        }

        callsignField.setText(spot.getDxCallsign());
        String targetMode = ModeUtils.getTargetMode(spot.getBand(), spot.getMode());

        // An editable frequency field means no rig is connected (see onRigConnection), so the spot
        // fills the form directly. With a rig, this branch leaves the field alone and the form
        // changes only through the rig callbacks. Spot frequencies are divided by 1000 and
        // formatted with six decimals, e.g. 14074.0 becomes "14.074000"; 0.5 would give ".500000",
        // and separators follow the default locale.
        if (freqField.isEditable()) {             
            freqField.setText(formatFrequency(spot.getFrequency() / 1000.0));
            if (targetMode != null && modeCombo.getItems().contains(targetMode)) {
                modeCombo.getSelectionModel().select(targetMode);
            }
        } else if (targetMode != null && appSupportedModes.contains(targetMode)) {
            if (!targetMode.equals("FT8")) {
                getAppController().setRigFreqAndMode(formatFrequency(spot.getFrequency() / 1000.0), targetMode);
            } else {
                // FT8 is sent to the rig as USB
                getAppController().setRigFreqAndMode(formatFrequency(spot.getFrequency() / 1000.0), "USB");
            }
        } else {
            // Modes outside the fixed appSupportedModes list change only the rig frequency.
            getAppController().setRigFreq(formatFrequency(spot.getFrequency() / 1000.0));
        }

        callsignField.requestFocus();
        callsignField.positionCaret(callsignField.getText().length());

        performCallsignFollowUp();
    }

    /**
     * Update mode settings
     */
    public void updateModeSettings() {
        setupModeCombo();
    }

    private void setupModeCombo() {
        // save 'before values'
        int currentIndex = modeCombo.getSelectionModel().getSelectedIndex();
        String currentItem = modeCombo.getSelectionModel().getSelectedItem();
        String lastItem = PreferUtils.get("LAST_MODE");
        String currentList = PreferUtils.get("MODES", "USB,LSB,FT8,FT4,CW,FM,AM");

        // The selection is captured above because clear() drops it.
        modeCombo.getItems().clear();
        modeCombo.getItems().addAll(currentList.split(","));
        modeCombo.setEditable(false);

        // short spin to allow combo to finish updating...
        Platform.runLater(() -> {                            
            // Deferred so the new items are in place before selecting. The choice falls back from
            // the previous selection to LAST_MODE to the first item, and onModeAction then resets
            // the RST defaults for it.
            if (currentIndex > -1 && currentList.contains(currentItem)) {
                modeCombo.getSelectionModel().select(currentItem);
            } else if (lastItem != null && currentList.contains(lastItem)) {
                modeCombo.getSelectionModel().select(lastItem);
            } else {
                modeCombo.getSelectionModel().select(0);
            }
            onModeAction();
        });        
    }

    /**
     * Called when a rig connection error occurs
     * @param e Exception if error occurred
     */
    @Override
    public void onError(Throwable e) {
        // As with the other rig callbacks, the UI work is queued on the FX thread.
        Platform.runLater(() -> {
            // disconnect rig
            onRigConnection(false);
            updateErrorStatus(ValidUtils.truncatedStatusMessage(e.getMessage()));
            LOGGER.error(e.getMessage(), e);
        });
    }

    /**
     * Callback from qrzLookup called when result returned
     * @param callsignResult returned callsign instance
     * @param error error text if error occurred during lookup
     */
    @Override
    public void qrzLookupResult(Callsign callsignResult, String error) {
        // Acts only on a result without an error. An error without a result shows an alert, and
        // any other combination is ignored.
        if (callsignResult != null && error == null) {    
            nameField.setText(QRZUtils.getFullName(callsignResult));
            targetData.setName(QRZUtils.getFullName(callsignResult));
            // if callsign not abroad and returned grid is not null or empty replace local one
            if (!callsignData.isOperatingAbroad() && callsignResult.getGrid() != null && !callsignResult.getGrid().isEmpty()) {
                // The returned grid replaces the local one only if it extends it. A local "IO91"
                // with a returned "IO91WM" takes "IO91WM"; with a returned "JO01AB" the local
                // "IO91" is kept. A null or empty local grid accepts any returned grid.
                if (logData.getGridsquare() != null && !callsignResult.getGrid().startsWith(logData.getGridsquare())) {
                    // returned grid doesn't start with the local one so keep the local one
                    targetData.setGridsquare(logData.getGridsquare());                        
                } else {
                    gridsquareField.setText(callsignResult.getGrid());
                    targetData.setGridsquare(callsignResult.getGrid());
                }
            } 
            // if callsign not abroad and returned addr2 (city) is not null replace local one
            if (!callsignData.isOperatingAbroad() && callsignResult.getAddr2() != null) {
                // A non-null city replaces the QTH, even when the city is empty.
                qthField.setText(callsignResult.getAddr2());
            }
            // The image is kept for logQSO to attach to the next logged QSO.
            if (ValidUtils.getIfPresent(callsignResult.getImage()) != null) { 
                image = callsignResult.getImage();
                targetData.setImage(image);
            } else {
                image = null;
                targetData.setImage(null);
            }

            // if we have a grid square then plot
            if (!callsignData.isOperatingAbroad()) {
                // Home stations are plotted from targetData's grid. Abroad stations are plotted
                // only when the field holds a valid grid.
                getListController().drawTargetMarker(targetData.getCallsign(), targetData.getGridsquare(), targetData.getName(), targetData.getImage());
            } else if (FXUtils.getIfPresent(gridsquareField) != null && ValidUtils.isValidGridsquare(FXUtils.getIfPresent(gridsquareField))) {
                getListController().drawTargetMarker(targetData.getCallsign(), FXUtils.getIfPresent(gridsquareField), targetData.getName(), targetData.getImage());
            }
                        
        } else if (callsignResult == null && error != null){
            AlertUtils.showError(I18NUtils.get("log.qrz_lookup_error"), error);
        }
    }

    /**
     * Update status
     * @param status Status text
     */
    public void updateStatus(String status) {     
        updateStatus(status, "info");
    }

   /**
     * Update warn status 
     * @param status Status text
     */
    public void updateWarnStatus(String status) {     
        updateStatus(status, "triangle-alert");
   }

   /**
     * Update check status 
     * @param status Status text
     */
    public void updateCheckStatus(String status) {     
        updateStatus(status, "circle-check-big");
   }

   /**
     * Update error status 
     * @param status Status text
     */
    public void updateErrorStatus(String status) {     
        updateStatus(status, "ban");
   }

   /**
    * Update status message
    * @param status Status text
    * @param imageFile Name of image file
    */
   private void updateStatus(String status, String imageFile) {
        statusMessageUtils.showImmediate(status, imageFile);
    }

    /**
     * Update top status
     * @param status Status text
     * @param imageFile Name of image file
     */
    public void updateTopStatus(String status, String imageFile) {
        topStatusMessageUtils.showImmediate(status, imageFile);
    }

    /**
     * Update status link
     * @param status Status text
     * @param url URL of link
    */
    public void updateStatusLink(String status, String url) {
        statusLinkMessageUtils.showImmediateLink(status, url);
    }

    /**
     * Draw intelli message
     * @param message Message
     * @param imageFile Name of image file
     */
    public void updateIntelliMessage(String message, String imageFile) {
        intelliMessageUtils.showQueued(message, imageFile, false);
    } 

    /**
     * Draw intelli message
     * @param message Message
     * @param imageFile Name of image file
     * @param blink Blink flag
     */
    public void updateIntelliMessage(String message, String imageFile, boolean blink) {
        intelliMessageUtils.showQueued(message, imageFile, true);
    }

    /**
     * Update alert
     * @param alert Message
     */
    public void updateAlert(String alert) {
        alertMessageUtils.showQueued(alert, "triangle-alert", true);
    }

     /**
     * Update the open logbook links
     */
    public void updateOpenLogbook() {
        logbookLabel.setText(PreferUtils.get("CURRENT_LOGBOOK_NAME", "Default"));
        int profile = PreferUtils.getInt("CURRENT_LOGBOOK_PROFILE", Profile.GENERAL.ordinal());
        logData.setProfile(profile);        
        logbookImage.setImage(FXUtils.getProfileImage(profile));
        // The stored profile indexes Profile.values(), so it must be a valid ordinal.
        logbookTooltip.setText(String.format(I18NUtils.get("log.tip.logbook"), Profile.values()[profile].getText()));

        // if stx then set start to next 1 or next StX whichever is greater
        if (logData.getProfile() == 1) {            
            // Profile 1 is the value onContestProfileAction sets. Only then is stx primed, from
            // the stored QSOs or with 1.
            Integer nextCount = QSOAccessUtils.getNextStx();
            logData.setStx(nextCount != null ? nextCount : 1);
        }

        // force the border pane to recompute its layout
        logBorderPane.requestLayout();
        // The layout is recomputed and the pane's minimum and maximum heights are pinned to its
        // preferred height, so the pane follows its content.
        logBorderPane.setMinHeight(Region.USE_PREF_SIZE);
        logBorderPane.setMaxHeight(Region.USE_PREF_SIZE);

    }

    /**
     * Log action called when from log button or keyboard shortcut
     */
    public void onLogAction() {
        if (isValidLog()) {
            logQSO();
        } 
    }

    /**
     * Get last call sign data set
     * @return Return copy of last callsign data set. Null means none set.
     */
    public CallsignData getLastLogCallsignData() {        
        // Returns a copy, so callers cannot change the stored snapshot.
        return lastLogCallsignData != null ? CallsignData.from(lastLogCallsignData) : null;
    }

    /**
     * Get call sign even when who's next selected
     * @return Callsign entered or who's next
     */
    private String getCallsignEvenWithWhoIsNext() {        
        return LogQSOUtils.getCallsignEvenWithWhoIsNext(FXUtils.getIfPresent(callsignField));
    }

    /**
     * Are we valid to log
     * @return True is valid to log
     */
    public boolean isValidLog() {
        // Who's-next text resolves to the callsign being logged.
        String inputCall = getCallsignEvenWithWhoIsNext();

        String result = LogQSOUtils.isValidLog(inputCall, FXUtils.getIfPresent(sentField), FXUtils.getIfPresent(receivedField), 
                                                          FXUtils.getIfPresent(freqField), modeCombo.getValue(), 
                                                          FXUtils.getIfPresent(gridsquareField), logData.getProfile(), logData.getXotaId(), 
                                                          FXUtils.getIfPresent(xotaRefField), FXUtils.getIfPresent(myXotaRefField));

        // if false then show a message informing what is missing
        if (result != null) {
            AlertUtils.showError(I18NUtils.get("log.missing_qso_info"), result);
        }

        // A null result from LogQSOUtils means the QSO is valid.
        return result == null;
    }

    /**
     * Handle keystrokes for key presses that aren't covered in setupShortcuts
     * @param event KeyEvent instance
     */
    private void handleKeyPress(KeyEvent event) {
        Control source = (Control)event.getSource();

        // PLEASE NOTE: Shortcuts are already covered in setupShortcuts

        if (event.getCode() == KeyCode.ENTER) {

            // only log if the main (non-optional) fields on form are populated - saves partial entry of QSO.
            if (!callsignField.getText().trim().isEmpty() && 
                !sentField.getText().trim().isEmpty() && !receivedField.getText().trim().isEmpty()) {
                // check appropriately set and then log
                if (isValidLog()) {
                    logQSO();
                }

                // Enter is consumed once callsign, sent and received all have text, even if
                // validation then fails; otherwise the key passes on.
                event.consume();
            }

        } else if (event.getCode() == KeyCode.TAB) {
            // Shift+Tab is left to default traversal. Plain Tab follows moveFocusForward and is
            // consumed.
            if (!event.isShiftDown()) {
                moveFocusForward(source);
                event.consume();
            }
        } else if (event.getCode() == KeyCode.SPACE) {  

            // block space for fields that need to accept it
            if (source != commentField && source != nameField && source != qthField &&
                source != erxField && source != etxField) {

                // move to the correct origin field depending on type of log being used
                if (contestPanel.isVisible()) {
                    // contest mode - first non edit field
                    if (erxField.isVisible()) {
                        Platform.runLater(() -> erxField.requestFocus());
                    } else if (srxSpinner.isVisible()) {
                        Platform.runLater(() -> srxSpinner.requestFocus());
                    }
                } else if (xotaPanel.isVisible()) {
                    Platform.runLater(() -> xotaRefField.requestFocus());
                } else {
                    // default to comment as last field of optional group
                    Platform.runLater(() -> commentField.requestFocus());
                }

                // Space jumps to the first optional field of the active layout, except in fields
                // whose text may hold spaces. The focus requests are deferred until the key event
                // has been handled.
                event.consume();
            }

            // Removes any space that reached the callsign field.
            if (source == callsignField) {
                // Inhibit space in callsign
                Platform.runLater(() -> callsignField.setText(callsignField.getText().trim()));
            }

        } else if (event.getCode() == KeyCode.ESCAPE) {
            // clear the form and reset the callsign field tooltip
            clearForm();
            callsignField.setTooltip(null);
            callsignField.requestFocus();
        } 
    }

    /**
     * Move focus in correct sequence
     * @param currentField Current control with focus
     */
    private void moveFocusForward(Control currentField) {
        // Contest logs skip sent and received after the callsign, and the comment field wraps
        // round to the callsign. A control with no branch here keeps focus, since Tab is already
        // consumed.
        if (currentField == callsignField) {
            if (logData.getProfile() == Profile.CONTEST.ordinal()) {                
                if (srxSpinner.isVisible()) {
                    srxSpinner.requestFocus();
                } else if (erxField.isVisible()) {
                    erxField.requestFocus();
                }
            } else {
                sentField.requestFocus();
            }
        } else if (currentField == srxSpinner.getEditor()) {
            // The spinner's key handler sits on its editor, so the editor is the event source.
            if (erxField.isVisible()) {
                erxField.requestFocus();
            }
        } else if (currentField == sentField) {
            receivedField.requestFocus();
        } else if (currentField == receivedField) {
            nameField.requestFocus();
        } else if (currentField == nameField) {
            if (contestPanel.isVisible()) {
                if (srxSpinner.isVisible()) {
                    srxSpinner.requestFocus();
                } else if (erxField.isVisible()) {
                    erxField.requestFocus();
                }
            } else if (xotaPanel.isVisible()) {
                xotaRefField.requestFocus();
            } else {
                gridsquareField.requestFocus();
            }
        } else if (currentField == erxField) {
            if (serialNumPanel.isVisible()) {
                srxSpinner.requestFocus();
            } else {
                gridsquareField.requestFocus();
            }        
        } else if (currentField == gridsquareField) {
            qthField.requestFocus();
        } else if (currentField == qthField) {
            freqField.requestFocus();
        } else if (currentField == freqField) {
            modeCombo.requestFocus();
        } else if (currentField == modeCombo) {
            txPowerField.requestFocus();
        } else if (currentField == txPowerField) {
            commentField.requestFocus();
        } else if (currentField == commentField) {
            callsignField.requestFocus();
        }
    }

    /**
     * Clear digital mode RST fields only whenever a new contact is found
     * @param contact Contact call sign
     */
    public void clearDigitalModeRstFields(String contact) {
        // RST is cleared only when the digital contact changes, so reports already captured for
        // the same station stay.
        if (contact != null && !contact.equals(logData.getCallsign())) {
            logData.setReceived("");
            logData.setSent("");
        }
     }

    /**
     * Set received RST for current digital mode contact
     * @param contact Contact call sign
     * @param received RST received from digital mode
     */
    public void setDigitalModeReceived(String contact, String received) {
        // Received is stored only for the current callsign, and only when it is non-null and
        // different.
        if (contact != null && contact.equals(logData.getCallsign()) && (logData.getReceived() == null || !logData.getReceived().equals(received))
            && received != null) {
            logData.setReceived(received);
        }
    }

    /**
     * Set sent RST for current digital mode contact
     * @param contact Contact call sign
     * @param sent RST sent from digital mode
     */
    public void setDigitalModeSent(String contact, String sent) {
        if (contact != null && contact.equals(logData.getCallsign()) && !logData.getSent().equals(sent)) {
            logData.setSent(sent);
        }
    }

    /*
     * Set the data for digital traversal mode. Always wins
     * @param call     Call sign
     * @param gridsquare Gridsquare
     * @param freq      Frequency in Hz
     */
    public void setDigitalModeData(String call, String gridsquare, long freq) {
        // only update the contact when the call sign has changed
        if (!logData.getCallsign().equals(call)) {
            // Only a new callsign triggers the lookups; repeated updates for the same station
            // change just frequency and mode. The field is bound to LogData, so handleCallsign
            // reads the callsign just set.
            logData.setCallsign(call);
            if (gridsquare != null) {
                logData.setGridsquare(gridsquare);
            } else {
                // A missing grid clears any grid left over from the previous station.
                logData.setGridsquare("");
            }            
            handleCallsign();
            if (targetData == null || !targetData.getCallsign().equals(callsignData.getCallsign())) {
                handleCallsignEntry();
            }
        }

        // Hz becomes MHz with six decimals, e.g. 14074000 becomes "14.074000". Setting the
        // frequency runs the band and mode listener first, so an FT8 or FT4 mode set after it
        // takes precedence. Any other detected mode leaves the listener's choice.
        String txtFreq = String.format(Locale.ROOT, "%.6f", freq / 1000000.0);
        logData.setFrequency(txtFreq);
        // set FT8 / FT4 mode from the frequency
        ModeUtils.Mode mode = ModeUtils.detectMode(freq);
        if (mode == ModeUtils.Mode.FT8) {
            logData.setMode(ModeUtils.Mode.FT8.name());
        } else if (mode == ModeUtils.Mode.FT4) {
            logData.setMode(ModeUtils.Mode.FT4.name());
        }
    }

    /**
     * Set mode from a frequency
     * @param hzFreq    Frequency in hz
     * @param band      Band string e.g. 20, 30
     */
    private void setMode(long hzFreq, String band) {
            
         // work out mode from freq
         ModeUtils.Mode mode = ModeUtils.detectMode(hzFreq / 1000000.0);
         // Hz is passed as MHz here, e.g. 14074000 as 14.074. The resulting mode is kept only if
         // the MODES preference contains it.
         String modeName = ModeUtils.getTargetMode(band, mode.name());

        if (modeName != null && PreferUtils.get("MODES", "USB,LSB,FT8,FT4,CW,FM,AM").contains(modeName)) {
            logData.setMode(modeName);
        }
    }

    /**
     * Log the current QSO and reset the form ready for the next one
      */
    private void logQSO() {        
        QSOData qsoData = new QSOData((long)-1);
        // The QRZ image goes to this QSO only and is then dropped, so it cannot carry over to the
        // next contact.
        if (image != null) {
            qsoData.setImage(image);
            image = null;
        }
        try {
            LogQSOUtils.logQSO(logData, qsoData);
        } catch (AppException e) {
            // On a logging failure the method returns before clearing, so the form stays filled
            // for another try.
            updateErrorStatus(ValidUtils.truncatedStatusMessage(e.getMessage()));
            LOGGER.error(e.getMessage(), e);
            return;
        }        

        // The callsign field is re-parsed before the snapshot because clearForm below empties the
        // field. The snapshot then drives the abroad check and the who's-next refill.
        handleCallsign();
        lastLogCallsignData = CallsignData.from(callsignData);

        // When logQSO runs on the FX thread, as from the key and button handlers, these list, map,
        // logbook, status and Xota updates run only after this method has returned, i.e. after
        // clearForm and the serial number changes below.
        Platform.runLater(() -> {
            getListController().addQSO(qsoData);
            // don't draw last QSO if abroad unless we actually have a grid square
            if (!lastLogCallsignData.isOperatingAbroad() || qsoData.getGridsquare() != null) {
                getListController().drawLastQSO();
            }
            ControllerRegistry.getInstance().getLogbooksController().updateLogbooks();

            // draw status
            updateLogStatus(qsoData);                

            // Now we can TRAVERSE!
            if (ModeUtils.getModeType(qsoData.getMode()) == ModeUtils.ModeType.DG) {
                ControllerRegistry.getInstance().getAppController().digitalQSOLogged(qsoData.getCallsign());
            }

            // draw counterparts return paths if needed
            if (ValidUtils.getIfPresent(getMyXota()) != null || ValidUtils.getIfPresent(getXota()) != null) {
                int index = ValidUtils.getIfPresent(getMyXota()) != null ? 0 : 1;
                String ref = index == 0 ? getMyXota() : getXota(); 
                getOutdoorsController().xotaRefChanged(index == 0, Xota.getXota(logData.getXotaId()), ref);
            } 
        });

        if (logData.getProfile() == 1) {
            // advance stx when serial numbers are shown, rx is always returned to 0
            if (serialNumPanel.isVisible()) {                
                // Serial numbers advance by one per QSO, e.g. 42 becomes 43. Without the serial
                // panel stx returns to 0. srx and the received exchange always reset.
                logData.setStx(logData.getStx() + 1);
            } else {
                logData.setStx(0);
            }
            logData.setSrx(0);
            logData.setSrxString("");
        }
    
        clearForm();

        // retrigger callsign change on "?" for who's next processing.
        if (lastLogCallsignData.isWhoIsNextSituation()) {
            // In a who's-next situation the remaining callsigns go back into the field, which
            // fires the debounced text listener again for the next station.
            String remainingCallsigns = lastLogCallsignData.getWhoIsNext();
            callsignField.setText(remainingCallsigns);

            // position caret at the first callsign, before any ';' separator
            int separatorIndex = remainingCallsigns.indexOf(';');
            // The caret goes before the first ';', e.g. "ABC;DEF" puts it at 3; with no ';' it
            // goes to the end. It is deferred so it applies after the text change has been
            // handled.
            final int caretPosition = separatorIndex >= 0 ? separatorIndex : remainingCallsigns.length();

            Platform.runLater(() -> callsignField.positionCaret(caretPosition));
        }

        callsignField.requestFocus();
    }

    /**
     * Update log status
     * @param qsoData QSOData instance
     */
    private void updateLogStatus(QSOData qsoData) {
        // if my ref is blank then get calls
        if (ValidUtils.getIfPresent(qsoData.getMyRef()) == null) {
            Integer count = CallsignUtils.lookupContactCount(qsoData.getCallsign());
            if (count != null) {
                String qsosText = count > 1 ? "QSOs" : "QSO";
                updateStatus(String.format(I18NUtils.get("log.count_qso"), count, qsosText, qsoData.getCallsign()));
            }
        } else {
            // if on my ref then work out if we match activation count
            Integer count = null; 
            try {
                // POTA and SOTA count only the QSO's date, and WWFF counts across all days. QOTA
                // follows the QOTA_MULTI_DAYS preference. Any other Xota leaves count null, and
                // then no status is shown.
                if (qsoData.getXotaId() == Xota.POTA.getId() || qsoData.getXotaId() == Xota.SOTA.getId()) {
                    // one days count
                    count = Access.getQSOAccess().lookupXotaCount(qsoData.getMyRef(), qsoData.getDateTime().toLocalDate());
                } else if (qsoData.getXotaId() == Xota.WWFF.getId()) {
                    // multi day count
                    count = Access.getQSOAccess().lookupFreeXotaCount(qsoData.getMyRef());
                } else if (qsoData.getXotaId() == Xota.QOTA.getId()) {
                    if (PreferUtils.getBool("QOTA_MULTI_DAYS")) {      
                        // multi day count              
                        count = Access.getQSOAccess().lookupFreeXotaCount(qsoData.getMyRef());
                    } else {         
                        // one days count         
                        count = Access.getQSOAccess().lookupXotaCount(qsoData.getMyRef(), qsoData.getDateTime().toLocalDate());
                    }
                }
            } catch (SQLException e) {
                // AppException is thrown here without a throws clause, so it is unchecked and
                // propagates out of the queued task in logQSO.
                throw new AppException(e.getMessage(), e);
            }

            // now update status message
            if (count != null) {
                String qsosText = count > 1 ? "QSOs" : "QSO"; 
                // The remainder is activationCount minus count, e.g. 10 needed and 7 logged shows
                // 3 to go; at or above the threshold the check status is shown. An activation
                // count of 0 or less means there is no threshold, and only the count is shown.
                int activationCount = Xota.getActivationCount(qsoData.getXotaId());
                if (activationCount > 0) {
                    if (activationCount > count) {
                        updateStatus(String.format(I18NUtils.get("log.count_qso_xota"), count, qsosText, (activationCount - count)));
                    } else {
                        updateCheckStatus(String.format(I18NUtils.get("log.count_qso_xota_act"), count, qsosText));
                    }
                } else {
                    updateCheckStatus(String.format(I18NUtils.get("log.count_qso_xota_loc"), count, qsosText));
                }
            }
        }
    }

    /**
     * General profile action
     */
    public void onGeneralProfileAction() {
        // set log data profile
        logData.setProfile(0);

        // hide contest panel
        if (contestPanel.isVisible()) {
            contestPanel.setVisible(false);
            contestPanel.setManaged(false);
        }        
        // hide xota panel
        if (xotaPanel.isVisible()) {
            xotaPanel.setVisible(false);
            xotaPanel.setManaged(false);
        }
    }

    /**
     * Contest profile action
     */
    public void onContestProfileAction() {
        // set log data profile
        logData.setProfile(1);

        contestPanel.setVisible(true);
        contestPanel.setManaged(true);

        handleContestPanel();

        // hide xota panel
        if (xotaPanel.isVisible()) {
            xotaPanel.setVisible(false);
            xotaPanel.setManaged(false);
        }
    }

    /*
     * COMMON XOTA PROFILE ACTION
     */
    private void onXotaCommonProfileAction(int profile, Xota xota) {
        // set log data profile
        logData.setProfile(profile);
        logData.setXotaId(xota.getId());

        myXotaValidator.setXota(xota);
        xotaValidator.setXota(xota);

        // Refs from the previous profile are cleared on switching.
        myXotaRefField.setText("");
        xotaRefField.setText("");

        // Label keys come from the Xota name, e.g. POTA gives "log.my_pota_ref" and
        // "log.pota_ref".
        myXotaLabel.setText(I18NUtils.get("log.my_" + xota.name().toLowerCase() + "_ref"));
        xotaLabel.setText(I18NUtils.get("log." + xota.name().toLowerCase() + "_ref"));

        xotaPanel.setVisible(true);
        xotaPanel.setManaged(true);

        // hide contest panel
        if (contestPanel.isVisible()) {
            contestPanel.setVisible(false);
            contestPanel.setManaged(false);
        }        
    }

    /**
     * Use the initial set preference value to call profile action
     */
    public void setInitialProfileAction() {
        // The stored profile selects which panels show. An unmatched value changes nothing.
        if (logData.getProfile() == Profile.GENERAL.ordinal()) {
            onGeneralProfileAction();
        } else if (logData.getProfile() == Profile.CONTEST.ordinal()) {
            onContestProfileAction();
        } else if (logData.getProfile() == Profile.POTA.ordinal()) {
            onPotaProfileAction();
        } else if (logData.getProfile() == Profile.SOTA.ordinal()) {
            onSotaProfileAction();
        } else if (logData.getProfile() == Profile.WWFF.ordinal()) {
            onWwffProfileAction();
        } else if (logData.getProfile() == Profile.QOTA.ordinal()) {
            onQotaProfileAction();
        }
    }

    /**
     * POTA profile action
     */
    public void onPotaProfileAction() {
        // Profile numbers here and in the general and contest actions run from 0 to 5.
        // updateOpenLogbook and setInitialProfileAction compare them with Profile ordinals.
        onXotaCommonProfileAction(2, Xota.POTA);
    }

   /**
     * SOTA profile action
     */
    public void onSotaProfileAction() {
        onXotaCommonProfileAction(3, Xota.SOTA);
    }

    /**
     * WWFF profile action
     */
    public void onWwffProfileAction() {
        onXotaCommonProfileAction(4, Xota.WWFF);
    }

    /**
     * QOTA profile action
     */
    public void onQotaProfileAction() {
        onXotaCommonProfileAction(5, Xota.QOTA);
    }

    /**
     * Sets up key handlers on each input control.
     * (Shortcuts are attached to the scene in setupShortcuts)
     */
    private void setupKeyHandlers() {
        // F5 is consumed by the scene filter in setupShortcuts and never reaches these handlers.
        callsignField.setOnKeyPressed(event -> handleKeyPress(event));
        sentField.setOnKeyPressed(event -> handleKeyPress(event));
        receivedField.setOnKeyPressed(event -> handleKeyPress(event));
        srxSpinner.getEditor().setOnKeyPressed(event -> handleKeyPress(event));
        stxSpinner.getEditor().setOnKeyPressed(event -> handleKeyPress(event));
        erxField.setOnKeyPressed(event -> handleKeyPress(event));
        etxField.setOnKeyPressed(event -> handleKeyPress(event));
        nameField.setOnKeyPressed(event -> handleKeyPress(event));
        myXotaRefField.setOnKeyPressed(event -> handleKeyPress(event));
        xotaRefField.setOnKeyPressed(event -> handleKeyPress(event));
        gridsquareField.setOnKeyPressed(event -> handleKeyPress(event));
        qthField.setOnKeyPressed(event -> handleKeyPress(event));
        freqField.setOnKeyPressed(event -> handleKeyPress(event));
        modeCombo.setOnKeyPressed(event -> handleKeyPress(event));
        txPowerField.setOnKeyPressed(event -> handleKeyPress(event));
        commentField.setOnKeyPressed(event -> handleKeyPress(event));
    }

    /**
     * Setup callsign field focus and text change listeners
     */
    private void setupCallsignField() {
        FXUtils.setErrorStyle(callsignField);
        callsignField.focusedProperty().addListener((observable, wasFocused, isNowFocused) -> onCallsignFieldFocused(wasFocused, isNowFocused));

        // wait for user to stop typing...
        PauseTransition pause = new PauseTransition(Duration.millis(250));
        callsignField.textProperty().addListener((observable, oldValue, newValue) -> {
            // The finish handler is replaced and the pause restarted on every change, so only the
            // text present 250 ms after the last keystroke is processed. For example, typing "ABC"
            // quickly runs the action once, with "ABC".
            pause.setOnFinished(event -> callsignFieldTextChangedAction(newValue));
            pause.playFromStart();
        });
    }

    /**
     * Action to deal with the call sign field text changing
     * @param inputCallsign User input callsign
     */
    private void callsignFieldTextChangedAction(String inputCallsign) {
        getListController().clearTargetMarker();
        // Empty text clears the whole form. Under three characters only the looked-up fields are
        // cleared and the callsign is kept. From three characters up, the NATO tooltip and the
        // optional callsign lookup run.
        if (inputCallsign.isEmpty()) {
            clearForm();
            callsignField.setTooltip(null);
            if (PreferUtils.getBool("CALLSIGNS_ENABLED")) {
                ControllerRegistry.getInstance().getCallsignsController().clear();
            }
        } else if (inputCallsign.length() < 3) {
            logData.setName("");
            logData.setGridsquare("");
            logData.setQth("");
            logData.setCountry("");
            callsignField.setTooltip(null);
            if (PreferUtils.getBool("CALLSIGNS_ENABLED")) {
                ControllerRegistry.getInstance().getCallsignsController().clear();
            }
        } else {
            callsignField.setTooltip(callsignTooltip);
            callsignTooltip.setText(uk.co.ralsavik.picondo.model.util.CallsignUtils.callsignToNato(getCallsignEvenWithWhoIsNext()));
            if (PreferUtils.getBool("CALLSIGNS_ENABLED")) {
                ControllerRegistry.getInstance().getCallsignsController().lookup(callsignField.getText().trim());
            }
        }
    }

    /**
     * Parse the callsign field into the current callsign data
     */
    private void handleCallsign() {
        callsignData = LogQSOUtils.handleCallsign(FXUtils.getIfPresent(callsignField));
    }

    /**
     * Method called if callsign field loses input focus
     * @param wasFocused boolean was focused before change
     * @param isNowFocused boolean is focused after change
     */
    private void onCallsignFieldFocused(Boolean wasFocused, Boolean isNowFocused) {
        String callsignText = FXUtils.getIfPresent(callsignField);
        // A null from getIfPresent clears the form on any focus change, whether focus is gained or
        // lost.
        if (callsignText == null) {
            clearForm();
            return;
        }
        
        // The follow-up runs only for three or more characters.
        if (wasFocused && !isNowFocused && callsignText.length() >= 3) {
            // Deferred and re-checked because losing window focus also reports a focus change
            // while the scene's focus owner is still the callsign field. The follow-up runs only
            // when another node really took focus.
            Platform.runLater(() -> {
                // check focus hasn't actually gone but only the scene
                if (!callsignField.isFocused()) {
                    Node owner = callsignField.getScene().getFocusOwner();
                    boolean reallyLost = owner != callsignField;
                    
                    if (reallyLost) {
                        performCallsignFollowUp();
                    }
                }
            }); 
        }
    }

    /**
     * Performs the other logic required when we leave the callsign field to handle field look ups
     */
    private void performCallsignFollowUp() {
        handleCallsign();

        // An unchanged callsign keeps its TargetData, so leaving the field again does not repeat
        // the database, QRZ and history lookups. clearForm nulls targetData to force them next
        // time.
        if (targetData == null || !targetData.getCallsign().equals(callsignData.getCallsign())) {
            handleCallsignEntry();
        }
    }

    /**
     * Handles entry of the callsign on form in various contexts
     */
    private void handleCallsignEntry() {       
        // Nothing is looked up or replaced until the callsign passes its validator.
        if (!callsignValidator.getCurrentValid()) {
            return;
        }

        targetData = new TargetData(callsignData.getCallsign());

        // Name and QTH from the previous target are cleared before the new lookups fill them.
        qthField.setText("");
        nameField.setText("");

        // not abroad and no gridsquare attempt to lookup in local database
        if (!callsignData.isOperatingAbroad() && FXUtils.getIfPresent(gridsquareField) == null) {
            // The local locator store is consulted only for a home callsign with no grid typed.
            Locator locator = null;
            try {
                locator = Access.getLocatorAccess().getLocatorByCallsign(callsignData.getCallsign());
            } catch (Exception e) {
                throw new AppException(e.getMessage(), e);
            }
            // The same prefix rule as for QRZ results applies: a stored "IO91WM" is used when the
            // field is empty or holds "IO91", while a stored grid that does not start with the
            // current one leaves the current one in place.
            if (locator != null) {
                // if the stored gridsquare doesn't start with the current one keep the current one
                if (logData.getGridsquare() != null && !locator.getGridsquare().startsWith(logData.getGridsquare())) {
                    targetData.setGridsquare(logData.getGridsquare());                        
                } else {
                    gridsquareField.setText(locator.getGridsquare());
                    targetData.setGridsquare(locator.getGridsquare());
                }
            }
        }

        // look up the callsign in QRZ using local data as a fallback
        CallsignUtils.lookupInQRZ(this, callsignData.getCallsign(), FXUtils.getIfPresent(gridsquareField), FXUtils.getIfPresent(nameField));

        // lookup callsign in the contact history
        String history = CallsignUtils.lookupContactHistory(callsignData.getCallsign());
        if (history != null) {
           updateTopStatus(history, "info");    
        }

        // draw the correct flag at the top
        boolean abroad = callsignData.isOperatingAbroad();
        countryField.setText((abroad ? callsignData.getAbroadCountry() : callsignData.getCallCountry()));
        String countryCode = abroad ? callsignData.getAbroadCode() : callsignData.getCallCode();
        // A flag needs a country code. Abroad stations use the abroad prefix, others the full
        // callsign.
        String flag = ValidUtils.getIfPresent(countryCode) == null ? null : 
                      CallsignUtils.lookupCountryFlag(countryCode, abroad ? callsignData.getAbroadPrefix() : callsignData.getCallsign());
        countryImage.setImage(flag == null ? null : new Image(flag));
    }

    /**
     * Setup the serial number spinners
     */
    private void setupSpinners() {
        // set factory for Stx spinner
        stxSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 1000000, 1));
        // Both spinners range from 0 to 1,000,000 and accept typed values. stx starts at 1 and srx
        // at 0.
        stxSpinner.setEditable(true);
        // set factory for Srx spinner
        srxSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 1000000, 0));
        srxSpinner.setEditable(true);
        // setup value selection on the Srx spinner
        FXUtils.setupSelectSpinnerValue(srxSpinner);
    }

    /**
     * Setup components on the log in panel
     */
    private void setupInForm() {
        logImage.setImage(FXUtils.getMediumImage("check"));

        // make input fields uppercase
        FXUtils.setupUppercaseField(callsignField);
        FXUtils.setupUppercaseField(gridsquareField);
        FXUtils.setupUppercaseField(xotaRefField);
        FXUtils.setupUppercaseField(myXotaRefField);
        FXUtils.setupUppercaseField(etxField);
        FXUtils.setupUppercaseField(erxField);

        // max lengths on some fields
        FXUtils.setupMaxLengthField(gridsquareField, 6);

        // grid square and frequency validation
        FXUtils.setupValidation(gridsquareField, new FXUtils.GridsquareTextValidator(gridsquareField, false));
        FXUtils.setupValidation(freqField, new FreqValidator());

        myXotaValidator = new XotaValidator(myXotaRefField);
        xotaValidator = new XotaValidator(xotaRefField);

        FXUtils.setupValidation(xotaRefField, xotaValidator);
        FXUtils.setupValidation(myXotaRefField, myXotaValidator);

        // Capture focus lost from my xota ref
        myXotaRefField.focusedProperty().addListener((observable, wasFocused, isNowFocused) -> {
            // Leaving a ref field shows the outdoors tab. Index 0 is my ref and 1 is the other
            // station's.
            if (wasFocused && !isNowFocused) {
                ControllerRegistry.getInstance().getToolController().showOutdoorsTab();
                xotaRefChanged(0, FXUtils.getIfPresent(myXotaRefField));
            }
        });
        // Capture focus lost from xota ref
       xotaRefField.focusedProperty().addListener((observable, wasFocused, isNowFocused) -> {
            if (wasFocused && !isNowFocused) {
                ControllerRegistry.getInstance().getToolController().showOutdoorsTab();
                xotaRefChanged(1, FXUtils.getIfPresent(xotaRefField));
            }
        });
        // if my ref is blank or invalid then reset
       myXotaRefField.textProperty().addListener((observable, oldValue, newValue) -> {
            // Checked only while the field has focus, so values written through the binding, such
            // as clearing on a profile change, leave the outdoors state alone. Refs of five
            // characters or fewer are not judged yet; blank text, or longer text that is invalid,
            // clears the last Xota.
            if (myXotaRefField.isFocused()) {
                if (newValue == null || newValue.isBlank() || (newValue.trim().length() > 5 && !ValidUtils.isValidXota(Xota.getXota(logData.getXotaId()), newValue.trim().toUpperCase()))) {
                    getOutdoorsController().clearLastXota();
                }
            }
        });
        // if ref is blank or invalid then reset
       xotaRefField.textProperty().addListener((observable, oldValue, newValue) -> {
            // Same rule as for my ref, applied to the other station's ref.
            if (xotaRefField.isFocused()) {
                if (newValue == null || newValue.isBlank() || (newValue.trim().length() > 5 && !ValidUtils.isValidXota(Xota.getXota(logData.getXotaId()), newValue.trim().toUpperCase()))) {
                    getOutdoorsController().clearLastXota();
                }
            }
        });

        // callsign and rst report validation
        callsignValidator = new FXUtils.CallsignTextValidator(callsignField);
        FXUtils.setupValidation(callsignField, callsignValidator);
        FXUtils.setupValidation(sentField, new FXUtils.RSTTextValidator(sentField));
        FXUtils.setupValidation(receivedField, new FXUtils.RSTTextValidator(receivedField));

        // setup the focused input fields to makes these easier to see
        callsignField.getStyleClass().add("mono-bold-large");
        sentField.getStyleClass().add("mono-bold-large");
        receivedField.getStyleClass().add("mono-bold-large");
        nameField.getStyleClass().add("regular-bold-large");
        myXotaRefField.getStyleClass().add("regular-bold-large");
        xotaRefField.getStyleClass().add("regular-bold-large");
        gridsquareField.getStyleClass().add("mono-bold-large");
        qthField.getStyleClass().add("regular-bold-large");
        countryField.getStyleClass().add("regular-bold-large");
        etxField.getStyleClass().add("regular-bold-large");
        erxField.getStyleClass().add("regular-bold-large");
        stxSpinner.getEditor().getStyleClass().add("mono-bold-large");
        srxSpinner.getEditor().getStyleClass().add("mono-bold-large");
        freqField.getStyleClass().add("mono-bold-large");
        bandField.getStyleClass().add("mono-bold-large");
        vfoField.getStyleClass().add("mono-bold-large");
        txPowerField.getStyleClass().add("mono-bold-large");
        commentField.getStyleClass().add("regular-bold-large");

        logButton.getStyleClass().add("image-only");

        digitalStatusImage.setImage(FXUtils.getSmallImage("zap"));
        rigConnectStatusImage.setImage(FXUtils.getSmallImage("cable"));
        dxcStatusImage.setImage(FXUtils.getSmallImage("file-stack"));

        searchImage.setImage(FXUtils.getSmallImage("search"));
        updateSearchStatus(null);

        // Frequency input check, reverts values outside 1 to 1000
         freqField.textProperty().addListener((observable, oldValue, newValue) -> {
            if (freqField.isEditable() && !newValue.isEmpty()) {
                double freq = 0;

                boolean error = false;
                try {
                    freq = Double.parseDouble(newValue);
                } catch (NumberFormatException e) {
                    error = true;
                } finally {
                    // While typing, only 1 <= freq < 1000 MHz is accepted: "14.074" stays, while
                    // "0.5", "1000" or "abc" revert to the previous text. Rig updates skip this
                    // check because the field is then read-only.
                    if (error || freq < 1 || freq >= 1000) {
                        freqField.setText(oldValue);
                    }
                }
            } 
        });

           // TX power field
           txPowerField.textProperty().addListener((observable, oldValue, newValue) -> {
            if (txPowerField.isEditable() && newValue!= null && !newValue.isEmpty()) {
                // Only positive integers are kept while the field is editable. A value written
                // while a rig is connected, such as 0 from onPowerChanged, is not checked.
                if (!ValidUtils.isPositiveInteger(newValue)) {
                    txPowerField.setText(oldValue);
                }
            } 
        });

        // The status helpers are created here, so no status or message method may run before
        // setupInForm in initialize.
        intelliMessageUtils = new MessageUtils(intelliLabel, intelliImage);
        topStatusMessageUtils = new MessageUtils(topStatusLabel, topStatusImage);
        statusMessageUtils = new MessageUtils(statusLabel, statusImage);
        alertMessageUtils = new MessageUtils(alertLabel, alertImage);
        statusLinkMessageUtils = new MessageUtils(statusLink);

        // show intelli box based on user preference
        boolean useIntelli = PreferUtils.getBool("INTELLI_MESSAGE", true);
        intelliBox.setVisible(useIntelli);
        intelliBox.setManaged(useIntelli);

        // check for valid streak
        if (useIntelli) {
            FeedbackUtils.checkStreak();
        }
    }

    /**
     * Get current Xota reference
     * @return Xota ref
     */
    public String getXota() {
        return FXUtils.getIfPresent(xotaRefField);
    }

   /**
     * Get current my Xota reference
     * @return Xota ref
     */
    public String getMyXota() {
        return FXUtils.getIfPresent(myXotaRefField);
    }

    /**
     * Get current Xota type
     * @return Xota or null if none set
     */
    public Xota getXotaId() {
        // An id below 0 means no Xota is set.
        return logData.getXotaId() > -1 ? Xota.getXota(logData.getXotaId()) : null;     
    }

    /**
     * Call back after xota reference has changed
     * @param index Can be either 0 for my ref or 1 for remote ref
     * @param xotaRef XOTA reference
     */
    private void xotaRefChanged(int index, String xotaRef) {
        Xota xota = Xota.getXota(logData.getXotaId());
        // Only a ref that ValidUtils accepts for the current Xota updates the outdoors view and
        // the map.
        if (xota != null && ValidUtils.isValidXota(xota, xotaRef, true)) {
            getOutdoorsController().xotaRefChanged(index == 0, xota, xotaRef);
            getListController().drawXotaMarker();
        }
    }

    /**
     * Setup data binding connecting necessary fields to LogData instance
     */
    private void setupDataBinding() {
        callsignField.textProperty().bindBidirectional(logData.callsignProperty());
        sentField.textProperty().bindBidirectional(logData.sentProperty());
        receivedField.textProperty().bindBidirectional(logData.receivedProperty());
        nameField.textProperty().bindBidirectional(logData.nameProperty());
        // The name, QTH and country tooltips share the LogData properties, so they always show the
        // field text.
        nameTooltip.textProperty().bindBidirectional(logData.nameProperty());
        stxSpinner.getValueFactory().valueProperty().bindBidirectional(logData.stxObjectProperty());
        srxSpinner.getValueFactory().valueProperty().bindBidirectional(logData.srxObjectProperty());
        etxField.textProperty().bindBidirectional(logData.stxStringProperty());
        erxField.textProperty().bindBidirectional(logData.srxStringProperty());
        myXotaRefField.textProperty().bindBidirectional(logData.myXotaRefProperty());
        xotaRefField.textProperty().bindBidirectional(logData.xotaRefProperty());
        gridsquareField.textProperty().bindBidirectional(logData.gridsquareProperty());
        qthField.textProperty().bindBidirectional(logData.qthProperty());
        qthTooltip.textProperty().bindBidirectional(logData.qthProperty());
        countryField.textProperty().bindBidirectional(logData.countryProperty());
        countryTooltip.textProperty().bindBidirectional(logData.countryProperty());
        freqField.textProperty().bindBidirectional(logData.frequencyProperty());
        bandField.textProperty().bindBidirectional(logData.bandProperty());
        vfoField.textProperty().bindBidirectional(logData.vfoProperty());
        modeCombo.valueProperty().bindBidirectional(logData.modeProperty());
        txPowerField.textProperty().bindBidirectional(logData.txPowerProperty());
        commentField.textProperty().bindBidirectional(logData.commentProperty());  

        // setup bindings for automatic actions
        setupAutomaticActions();
    }

    /**
     * Handle change to digital mode operation
     * @param connected True if connected to digital mode, otherwise false
     */
    public void onDigitalModes(boolean connected) {
        digitalStatusLabel.setVisible(connected);
        digitalStatusLabel.setManaged(connected);
        // draw message top right
        if (connected) {
            // On connect the mode becomes FT8. On disconnect it reverts to the band's mode when
            // one is known.
            modeCombo.getSelectionModel().select("FT8");
            updateStatus(I18NUtils.get("log.digital_start"));
            MessageUtils.blinkNode(digitalStatusLabel, 1);
        } else {
            String mode = Band.getMode(bandField.getText());
            if (ValidUtils.getIfPresent(mode) != null) {
                modeCombo.getSelectionModel().select(mode);
            }
            updateStatus(I18NUtils.get("log.digital_stop"));
        }
    }

     /**
     * Handle change to DX Cluster operation
     * @param connected True if connected to DX Cluster, otherwise false
     */
    public void onDxcCluster(boolean connected) {
        dxcStatusLabel.setVisible(connected);
        dxcStatusLabel.setManaged(connected);
        // draw message top right
        if (connected) {
            updateStatus(I18NUtils.get("log.dx_start"));
            MessageUtils.blinkNode(dxcStatusLabel, 1);
        } else {
            updateStatus(I18NUtils.get("log.dx_stop"));
        }
    }

    /**
     * Handle change to rig connection
     * @param connected True if connected to rig, otherwise false
     */
    public void onRigConnection(boolean connected) {
        // reset fields
        freqField.setText("");
        vfoField.setText("");
        bandField.setText("");
        txPowerField.setText("");

        // A read-only frequency field is the connected state that displaySpot and the frequency
        // listener test.
        freqField.setEditable(!connected);
        modeCombo.setDisable(connected);
        txPowerField.setEditable(!connected);

        rigConnectStatusLabel.setVisible(connected);
        rigConnectStatusLabel.setManaged(connected);

        // draw message top right
        if (connected) {
            MessageUtils.blinkNode(rigConnectStatusLabel, 1);
        }
    }

    /**
     * Setup action when frequency is updated
     */
    private void setupAutomaticActions() {
        // Add a listener to the frequencyProperty
        logData.frequencyProperty().addListener((observable, oldValue, newValue) -> {
            // Only numeric text sets a band; a frequency with no band or a lookup error clears it.
            // Null or empty text clears it too, while text of only spaces leaves the band
            // unchanged.
            if (newValue != null && !newValue.trim().isEmpty() && ValidUtils.isDouble(newValue)) {
                String band = null;
                try {
                    band = ValidUtils.getBandFromFrequency(newValue);
                } catch (AppException e) {
                    LOGGER.error(e.getMessage(), e);
                }
                if (band != null) {
                    logData.setBand(band);

                    // set mode from the frequency
                    if (ValidUtils.isDouble(logData.getFrequency())) {
                        // The MHz text is converted back to Hz for setMode, e.g. "14.074000" gives
                        // about 14074000.
                        setMode((long)(Double.valueOf(logData.getFrequency()) * 1000000.0), band);
                    }
                } else {
                    logData.setBand("");
                }
            } else if (newValue == null || newValue.isEmpty()) {
                // Clear the band if the frequency is empty
                logData.setBand("");
            }
        });
    }

    /**
     * Clear the log in form
     */
    public void clearForm() {
        logData.clear();
        // Dropping targetData makes the next callsign entry run its lookups again.
        targetData = null;
        countryImage.setImage(null);
    }

    /**
     * Format the frequency to export in correct format for application
     * @param freq to convert
     * @return String formatted frequency
     */
    private String formatFrequency(double freq) {
        // Create a DecimalFormat object with the desired pattern
        DecimalFormat format = new DecimalFormat("###.000000", DecimalFormatSymbols.getInstance(Locale.ROOT));
        // Format the freq using the format pattern and return
        return format.format(freq);
    }

    /**
     * Load an existing contact into form ready to modify
     * @param contact Contact to load in.
     */
    public void loadContact(LogData contact) {
        // Copying into the bound LogData refills every bound field.
        logData.copyFrom(contact);
    }

    public LogData getCurrentLogData() {
        // Returns the live instance bound to the form, unlike the copy from
        // getLastLogCallsignData; changes show in the fields at once.
        return logData;
    }
    /**
     * Set the callsign of current log in form
     * @param callsign Callsign to set
     */
    public void setCallsign(String callsign) {
        logData.setCallsign(callsign);
    }

    /**
     * Set the frequency of current log in form
     * @param frequency Frequency to set
     */
    public void setFrequency(String frequency) {
        logData.setFrequency(frequency);
    }

    /**
     * Set the mode of current log in form
     * @param mode Mode to set
     */
    public void setMode(String mode) {
        logData.setMode(mode);
    }


    /**
     * Show use contest panel
     * @param contest True to show otherwise false.
     */
    public void setContestProfile(boolean contest) {
        // stx is set to 1 and srx to 0 first. handleContestPanel may then replace stx with the
        // next stored serial, and leaving contest mode zeros both.
        contestPanel.setVisible(contest);
        contestPanel.setManaged(contest);
        logData.setStx(1);
        logData.setSrx(0);

        if (contest) {
            handleContestPanel();
        } else {
            logData.setSrx(0);
            logData.setStx(0);
        }
    }

    /**
     * Handle contest panel display action
     */
    private void handleContestPanel() {
        ContestOptions contestOptions = ContestUtils.getCurrentContestOptions();
        // Without current contest options the contest panel stays as it is and its sub-panels are
        // untouched.
        if (contestOptions == null) {
            return;
        }

        // The contest options hold enum constant names; valueOf throws on an unknown name.
        int oneOption = ContestUtils.OneOption.valueOf(contestOptions.getOne()).ordinal();

        // The serial panel shows when option one or option two is SERIAL.
        serialNumPanel.setVisible(oneOption == ContestUtils.OneOption.SERIAL.ordinal());
        serialNumPanel.setManaged(oneOption == ContestUtils.OneOption.SERIAL.ordinal());

        // The exchange panel shows when any option carries free text: option one other than BLANK,
        // RST or SERIAL, option two other than BLANK or SERIAL, or option three other than BLANK.
        boolean exchangeOn = oneOption != ContestUtils.OneOption.BLANK.ordinal() && oneOption != ContestUtils.OneOption.RST.ordinal() && oneOption != ContestUtils.OneOption.SERIAL.ordinal();
        exchangePanel.setVisible(exchangeOn);
        exchangePanel.setManaged(exchangeOn);

        String oneValue = "";
        if (oneOption == ContestUtils.OneOption.SERIAL.ordinal()) {
            updateSerialNumbers();
        } else if (oneOption != ContestUtils.OneOption.BLANK.ordinal() && oneOption != ContestUtils.OneOption.RST.ordinal()) {
            oneValue = contestOptions.getOneDefault() != null ? contestOptions.getOneDefault() : "";
        } else {
            logData.setSrx(0);
            logData.setStx(0);
        }

        int twoOption = ContestUtils.TwoOption.valueOf(contestOptions.getTwo()).ordinal();
        if (twoOption == ContestUtils.OneOption.SERIAL.ordinal()) {
            updateSerialNumbers();
        }

        if (!serialNumPanel.isVisible()) {
            serialNumPanel.setVisible(twoOption == ContestUtils.TwoOption.SERIAL.ordinal());
            serialNumPanel.setManaged(twoOption == ContestUtils.TwoOption.SERIAL.ordinal());
        }

        if (!exchangeOn) {
            exchangeOn = twoOption != ContestUtils.TwoOption.BLANK.ordinal() && twoOption != ContestUtils.TwoOption.SERIAL.ordinal();
            exchangePanel.setVisible(exchangeOn);
            exchangePanel.setManaged(exchangeOn);
        }

        int threeOption = ContestUtils.ThreeOption.valueOf(contestOptions.getThree()).ordinal();
        if (!exchangeOn) {
            exchangeOn = threeOption != ContestUtils.ThreeOption.BLANK.ordinal();
            exchangePanel.setVisible(exchangeOn);
            exchangePanel.setManaged(exchangeOn);
        }

        // etx joins the defaults with single spaces, e.g. one "M", two "14" and three "A" give "M
        // 14 A". It stays empty when option two is BLANK. Option one's default is used only when
        // option one takes free text.
        String twoValue = "";
        String myValue = "";
        if (twoOption != ContestUtils.TwoOption.BLANK.ordinal()) {
            if (twoOption != ContestUtils.TwoOption.SERIAL.ordinal()) {
                String oneSeparator = !oneValue.isBlank() && contestOptions.getTwoDefault() != null ? " " : "";
                twoValue = oneValue + oneSeparator + (contestOptions.getTwoDefault() != null ? contestOptions.getTwoDefault() : "");
            }
            String threeValue = contestOptions.getThreeDefault() != null ? contestOptions.getThreeDefault() : "";   
            String twoSeparator = !twoValue.isBlank() && contestOptions.getThreeDefault() != null ? " " : "";
            myValue = !threeValue.isBlank() ? twoValue + twoSeparator + threeValue : twoValue;
        } 
                    
        etxField.setText(myValue);
        erxField.setText("");
    }

    /**
     * Update serial number for contest
     */
    private void updateSerialNumbers() {
        // if stx then set start to next 1 or next StX whichever is greater
        Integer nextCount = QSOAccessUtils.getNextStx();
        // Uses the next serial from the stored QSOs, or 1 when there is none.
        logData.setStx(nextCount != null ? nextCount : 1);
        logData.setSrx(0);
    }

    /**
     * Show SOTA specific input for QSO
     * @param sota True for Sota, otherwise false
     */
    public void setSotaProfile(boolean sota) {
        setXotaProfile(sota);
    }
    /**
     * Show POTA specific input for QSO
     * @param pota True for Pota, otherwise false
     */
    public void setPotaProfile(boolean pota) {
        setXotaProfile(pota);
    }

    /**
     * Show xota specific input for QSO
     * @param pota True to show, otherwise false
     */
    private void setXotaProfile(boolean pota) {
        // Only visibility changes; the profile in LogData is untouched.
        xotaPanel.setVisible(pota);
        xotaPanel.setManaged(pota);
    }

    /**
     * Receive frequency updates from rig
     * @param freq Frequency from rig in Hz
     */
    @Override
    public void onFreqChanged(double freq) {
        // The try covers scheduling only; an exception inside the queued task is not caught here.
        try {
            // must use app thread or will lock
            Platform.runLater(() -> {
                // Rig frequency is in Hz and the field is in MHz, e.g. 7074000 becomes "7.074000".
                // The field is set first so the frequency listener has already updated the band
                // that setMode reads.
                freqField.setText(formatFrequency(freq / 1000000.0));
                setMode((long)freq, logData.getBand());
            });            
        } catch (Exception e) {
            LOGGER.error("Error updating frequency from rig", e);
        }
    }

    /**
     * Receive VFO updates from rig
     * @param vfo Current VFO
     */
    @Override
    public void onVFOChanged(String vfo) {
        try {
            // must use app thread or will lock
            Platform.runLater(() -> vfoField.setText(vfo));            
        } catch (Exception e) {
            LOGGER.error("Error updating power from rig", e);
        }
    }

   /**
     * Receive power updates from rig
     * @param power Power from rig (0->1 float)
     */
    @Override
    public void onPowerChanged(double power) {
        try {
            // must use app thread or will lock
            Platform.runLater(() -> {
                // we get 0 -> 1 must convert
                int i = (int) Math.ceil(power * 100);
                // Rig power arrives as a fraction of 1 and is shown as a percentage rounded up,
                // e.g. 0.253 becomes 26 and 1.0 becomes 100.
                txPowerField.setText(String.valueOf(i));
            });           
        } catch (Exception e) {
            LOGGER.error("Error updating power from rig", e);
        }
    }

     /**
     * Receive mode updates from rig
     * @param mode Mode of operation
     */
    @Override
    public void onModeChanged(String mode) {
        try {
            // must use app thread or will lock
            Platform.runLater(() -> {
                if (modeCombo.getItems().contains(mode)) {
                    modeCombo.getSelectionModel().select(mode);
                    // Resets the RST defaults for the new mode.
                    onModeAction();
                } else {   
                    // A rig mode missing from the combo is not selected, and the current mode
                    // stays.
                    updateWarnStatus(String.format("Rig mode %s is not configured, please select a valid mode", mode));
                }  
            });
        } catch (Exception e) {
            LOGGER.error("Error updating mode from rig", e);
        }
     }

     /**
     * Update LAST_MODE and LAST_POWER to preferences
     */
     public void persistPreferences() {
        // Stores the selected mode and the power text for applyPreferences to read back.
        PreferUtils.put("LAST_MODE", modeCombo.getSelectionModel().getSelectedItem());
        PreferUtils.put("LAST_POWER", txPowerField.getText());
    }

      /**
      * Method called when disconnected from rig
      */
    @Override
    public void onDisconnected() {
        // AppController is told first, then the fields are reset and become editable.
        getAppController().rigDisconnected();
        onRigConnection(false);
    }

    /**
     * Method called when mode action occurs
     */
    public void onModeAction() {
        // A null selection, as right after the combo is cleared, does nothing. CW and CWR use
        // Morse reports, modes of type DG use digital ones, and all others the general form.
        if (modeCombo.getSelectionModel().getSelectedItem() == null) {
            return;
        }
        if (modeCombo.getSelectionModel().getSelectedItem().equals("CW") ||
            modeCombo.getSelectionModel().getSelectedItem().equals("CWR")) {                                                                                       
            logData.setMorseRSTReport();
        } else if (ModeUtils.getModeType(modeCombo.getSelectionModel().getSelectedItem()) == ModeUtils.ModeType.DG) {
            logData.setDigitalRSTReport();                           
        } else {
            logData.setGeneralRSTReport();
        }
    }

    /**
     * Update the search status indicator
     * @param status Status message or null
     */
    public void updateSearchStatus(String status) {
          // show or hide depending on if on or off
        searchLabel.setVisible(status != null);
        // Null hides the label and icon and removes them from the layout.
        searchImage.setVisible(status != null);
        searchLabel.setManaged(status != null);
        searchImage.setManaged(status != null);
        if (status != null) {
            searchLabel.setText(status);
            MessageUtils.blinkNode(searchImage, 1);
        } else {
            searchLabel.setText("");
        }
    }

    /**
     * Validator to validate and show error message for xota reference
     */
    static class XotaValidator extends FXUtils.TextValidator {

        private Xota xota;
        
        XotaValidator(TextField field) {
            super(field, false);
        }

        public void setXota(Xota xota) {
            this.xota = xota;
        }

        public Xota getXota() {
            return xota;
        }

        @Override
        public boolean isValid() {
            // xota stays null until a Xota profile action sets it.
            return ValidUtils.isValidXota(xota, field.getText().trim());
        }
    }

    /**
     * Inner class to validate we have a frequency set for our rig.
     */
    class FreqValidator extends FXUtils.TextValidator {

        FreqValidator() {
            super(freqField, true);
        }

        @Override
        public boolean isValid() {
            try {
                // Valid only when the text parses as a number and maps to a band.
                return ValidUtils.isDouble(freqField.getText()) ? ValidUtils.getBandFromFrequency(freqField.getText()) != null : false;
            } catch (AppException e) {
                throw new AppException(e.getMessage(), e);
            }
        }
    }
}
