/*
 * Runs the license dialog: it loads the stored callsign, key and expiry date into the fields and
 * checks the key locally on a background thread. When the licensing server is reachable, it also
 * asks the server, whose answer arrives through setServerLicenseInfo. The result is written to
 * preferences, the status fields and key style are updated, and the main window is asked to
 * reapply license features. The close button's disabled state is shared with the close-request
 * handler, so the window stays open while a started check is running.
 */
package uk.co.ralsavik.picondo.view.control;

import java.net.URL;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.App;
import uk.co.ralsavik.picondo.model.util.LicenseKeyUtils;
import uk.co.ralsavik.picondo.model.util.LicenseUtils;
import uk.co.ralsavik.picondo.model.util.NetworkUtils;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;
import uk.co.ralsavik.picondo.view.util.AlertUtils;
import uk.co.ralsavik.picondo.view.util.FXUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;

/**
 * Implements the license-check callback so that the server's verdict is delivered to this dialog's
 * fields and preferences.
 */
public class LicenseController implements Initializable, LicenseUtils.LicenseCheckCallback {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Set by setStage; it is hidden by onCloseAction and when a check fails.
     */
    private Stage stage;

    @FXML
    private TextField statusField;

    @FXML
    private TextField expiryField;

    @FXML
    private TextField keyField;

    @FXML
    private TextField callsignField;

    @FXML
    private Button okButton;

    @FXML
    private Button closeButton;

    @FXML
    private ProgressBar progressBar;
    
    @FXML
    private Label statusLabel;

    @FXML
    private ImageView statusImage;

    @FXML
    private ImageView okImage;

    @FXML
    private ImageView closeImage;

    @FXML
    private HBox progressBox;

    @Override
    public void initialize(URL url, ResourceBundle resources) {
        okImage.setImage(FXUtils.getSmallImage("check"));
        closeImage.setImage(FXUtils.getSmallImage("circle-x"));

        FXUtils.setErrorStyle(keyField);
        FXUtils.setupValidation(keyField, new FXUtils.MandatoryTextValidator(keyField));
        okButton.setDisable(true);
        progressBox.setVisible(false); 
        // Runs on every edit, including the setText calls below. For example, a 64-character key
        // with a trailing space trims to 64 and enables OK, while a 63-character key keeps OK
        // disabled and the field in error style.
        keyField.textProperty().addListener((obs, oldV, newV) -> {
            // a license key is exactly 64 characters long
            okButton.setDisable(FXUtils.getIfPresent(keyField) == null || keyField.getText().trim().length() != 64);
            if (okButton.isDisable()) {
                FXUtils.setErrorStyle(keyField);
            } else {
                FXUtils.setNormalStyle(keyField);
            }
        });

        String callsign = PreferUtils.get("LICENSE_CALLSIGN");
        String key = PreferUtils.get("LICENSE_KEY");
        String expiry = PreferUtils.get("LICENSE_EXPIRY_DATE");
        // A stored license callsign takes priority; otherwise the station callsign is offered as
        // the default.
        if (ValidUtils.getIfPresent(callsign) != null) {
            callsignField.setText(callsign);
        } else {
            callsignField.setText(PreferUtils.get("STATION_CALLSIGN"));
        }
        if (ValidUtils.getIfPresent(key) != null) {
            keyField.setText(key);
        }
        if (ValidUtils.getIfPresent(expiry) != null) {
            expiryField.setText(expiry);
        }

        // A check starts automatically only when both a callsign and an expiry date were stored,
        // meaning an earlier check reached an expiry date. It uses whatever the fields now hold,
        // so the key is empty if none was stored.
        if (ValidUtils.getIfPresent(callsign) != null && ValidUtils.getIfPresent(expiry) != null) {
            checkLicense(callsignField.getText(), keyField.getText().trim());
        }
        
        // Deferred so that focus is requested after the dialog's scene is showing.
        Platform.runLater(() -> { 
            keyField.requestFocus(); 
            keyField.positionCaret(0);
        });
    }

    /**
     * Disables both buttons for the duration of the check, which also blocks window close, until
     * the success or failure handler re-enables them.
     */
    public void onOkAction() {
        statusLabel.setText(I18NUtils.get("window.in_progress"));
        progressBox.setVisible(true);
        progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
        okButton.setDisable(true);
        closeButton.setDisable(true);
        statusImage.setImage(null);
        checkLicense(callsignField.getText(), keyField.getText().trim());
    }

    /**
     * The task returns null when local validation rejects the key, or the key's expiry date
     * otherwise. Each check starts its own thread.
     */
    private void checkLicense(String callsign, final String key) {
        Task<LocalDate> task = new Task<LocalDate>(){

            @Override
            protected LocalDate call() throws Exception {
                LicenseKeyUtils.LicenseInfo licenseInfo = LicenseKeyUtils.validateLicenseKey(key, callsign);

                if (licenseInfo == null) {
                    return null;
                }

                // Without the server, only the local result decides. When the server is reached,
                // its callback may update LICENSE_REVOKED and LICENSE_EXPIRED before the success
                // handler reads them.
                if (NetworkUtils.isReachable(NetworkUtils.Remote.RALSAVIK)) {
                    LicenseUtils.checkLicense(LicenseController.this);
                }
                return licenseInfo.getExpiryDate();
            }
        };
        task.setOnSucceeded(e -> {
            Platform.runLater(() -> {
                progressBar.setProgress(0.0);
                okButton.setDisable(false);
                closeButton.setDisable(false);
                statusLabel.setText(I18NUtils.get("window.success"));
                statusImage.setImage(FXUtils.getSmallImage("check"));
                // Read here rather than passed in, so a revocation recorded by
                // setServerLicenseInfo during the task is taken into account.
                boolean revoked = PreferUtils.getBool("LICENSE_REVOKED");
                final LocalDate expiryDate = task.getValue();
                // The callsign and key are saved for every completed check, even a rejected one,
                // so the dialog reopens with them.
                PreferUtils.put("LICENSE_CALLSIGN", callsign);
                PreferUtils.put("LICENSE_KEY", key);
                // Expiry is tested before revocation, so an expired and revoked key shows as
                // expired.
                if (expiryDate != null) {
                    // isAfter is strict: a key whose expiry date is today is still active, while
                    // one that expired yesterday is shown as expired.
                    if (LocalDate.now().isAfter(expiryDate)) {
                        LOGGER.info("License has expired");
                        expiryField.setText("");
                        statusField.setText(I18NUtils.get("license.status_expired"));
                        FXUtils.setErrorStyle(keyField);
                        PreferUtils.put("LICENSE_EXPIRY_DATE", expiryDate.toString());
                        PreferUtils.put("LICENSE_EXPIRED", true);
                    } else if (revoked) {
                        FXUtils.setErrorStyle(keyField);
                        statusField.setText(I18NUtils.get("license.status_revoked"));
                    } else {
                        expiryField.setText(expiryDate.toString());
                        statusField.setText(I18NUtils.get("license.status_active"));
                        FXUtils.setValidStyle(keyField);
                        PreferUtils.put("LICENSE_CALLSIGN", callsign);
                        PreferUtils.put("LICENSE_KEY", key);
                        PreferUtils.put("LICENSE_KEY_INVALID", false);
                        PreferUtils.put("LICENSE_EXPIRY_DATE", expiryDate.toString());
                        PreferUtils.put("LICENSE_EXPIRED", false);
                    }
                } else {
                    // A null value means local validation rejected the key for this callsign.
                    PreferUtils.put("LICENSE_KEY_INVALID", true);
                    expiryField.setText("");
                    statusField.setText(I18NUtils.get("license.status_none"));
                    FXUtils.setErrorStyle(keyField);
                }
                // Lets the main window enable or disable features according to the stored outcome.
                applyLicenseFeatures();
                keyField.requestFocus(); 
                keyField.positionCaret(0);
            });
        });
        // Both buttons are re-enabled before the window is hidden. The error alert is queued as a
        // separate runnable, so it appears after the hide.
        task.setOnFailed(e -> {
            LOGGER.error(task.getException());
            Platform.runLater(() -> {
                okButton.setDisable(false);
                closeButton.setDisable(false);
                progressBar.setProgress(0.0);
                statusLabel.setText(I18NUtils.get("window.failed"));
                statusImage.setImage(FXUtils.getSmallImage("ban"));
                stage.hide();
            });
            Platform.runLater(
                    () -> {
                        AlertUtils.showError(I18NUtils.get("window.failed"), e.getSource().getException().getMessage());
                    });
        });
        Thread t = new Thread(task, "Picondo License Thread");
        t.start();
    }

    /**
     * Static because it only reaches the main controller through the registry. The call is queued
     * on the FX thread.
     */
    private static void applyLicenseFeatures() {
        Platform.runLater(() -> {
            ControllerRegistry.getInstance().getAppController().applyLicenseFeatures();
        });
    }

    /**
     * JavaFX requires modality and owner to be set before the stage is first shown, so this must
     * run before the dialog opens. The window is modal to the main application stage and sized 560
     * by 320.
     */
    public void setStage(Stage stage) {
        this.stage = stage;
        this.stage.initModality(Modality.WINDOW_MODAL );
        this.stage.initOwner(App.getStage());
        // keep the window open while a check is running
        stage.setOnCloseRequest(e -> {
            // The close button's disabled state serves as the "check running" flag.
            if (closeButton.isDisable()) {
                e.consume();
            }
        });
        FXUtils.setStageSize(this.stage, 560, 320);
    }

    public void onCloseAction() {
        stage.hide();
    }

    /**
     * The first matching flag wins. If the server reports none of expired, revoked or valid,
     * nothing changes. Only the valid branch clears both preference flags; the expired branch
     * leaves LICENSE_REVOKED as it was.
     */
    @Override
    public void setServerLicenseInfo(LicenseUtils.ServerLicenseInfo serverInfo) {

        if (serverInfo.isExpired()) {
            statusField.setText(I18NUtils.get("license.status_expired"));
            FXUtils.setErrorStyle(keyField);
            PreferUtils.put("LICENSE_EXPIRED", true);
        } else if (serverInfo.isRevoked()) {
            statusField.setText(I18NUtils.get("license.status_revoked"));
            FXUtils.setErrorStyle(keyField);
            PreferUtils.put("LICENSE_REVOKED", true);
        } else if (serverInfo.isValid()) {
            statusField.setText(I18NUtils.get("license.status_active"));
            FXUtils.setValidStyle(keyField);
            PreferUtils.put("LICENSE_EXPIRED", false);
            PreferUtils.put("LICENSE_REVOKED", false);
        }
    }

}
