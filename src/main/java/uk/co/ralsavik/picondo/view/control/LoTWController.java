/*
 * Backs the settings page for uploading to LoTW. It loads the stored username and program path,
 * marks empty mandatory fields, and gates the upload checkbox by license tier. A file chooser
 * fills in the program path. On OK it saves the settings, stores the typed password encrypted, and
 * returns null on success or a message to show otherwise.
 */
package uk.co.ralsavik.picondo.view.control;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.pojo.OS;
import uk.co.ralsavik.picondo.model.util.CryptoUtils;
import uk.co.ralsavik.picondo.model.util.LicenseUtils;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.view.util.AlertUtils;
import uk.co.ralsavik.picondo.view.util.FXUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;

public class LoTWController implements Initializable, SettingsStore {

    private static final Logger LOGGER = LogManager.getLogger();
    @FXML
    private HBox getHBox;

    @FXML
    private CheckBox uploadCheck;

    @FXML
    private TextField lotwUsernameField;

    @FXML
    private PasswordField lotwPasswordField;

    @FXML
    private TextField lotwPathField;


    @Override
    public void initialize(URL url, ResourceBundle resources) {
        // Run first so the checkbox reflects the current license before any other field is set up.
        applyLicenseFeatures();
        lotwUsernameField.setText(PreferUtils.get("LOTW_USERNAME", ""));
        lotwPathField.setText(PreferUtils.get("TQSL_PATH", ""));
        // The box offering the download link is hidden once a path has been stored.
        if (PreferUtils.get("TQSL_PATH", null) != null) {
            getHBox.setVisible(false);
        }
        FXUtils.setPasswordFieldStyle(lotwPasswordField, "LOTW_PASSWORD");
        // Error style is applied up front because the validator is only attached afterwards.
        if (FXUtils.getIfPresent(lotwUsernameField) == null) {
            FXUtils.setErrorStyle(lotwUsernameField);
        }
        FXUtils.setupValidation(lotwUsernameField, new FXUtils.MandatoryTextValidator(lotwUsernameField));
        if (FXUtils.getIfPresent(lotwPathField) == null) {
            FXUtils.setErrorStyle(lotwPathField);
        }
        FXUtils.setupValidation(lotwPathField, new FXUtils.MandatoryTextValidator(lotwPathField));
    }

    /**
     * Free users always get the checkbox cleared and disabled. Other users get the stored
     * UPLOAD_TO_LOTW choice restored.
     */
    public void applyLicenseFeatures() {
        if (LicenseUtils.isFreeUser()) {
            uploadCheck.setSelected(false);
            uploadCheck.setDisable(true);
        } else {
            uploadCheck.setDisable(false);
            uploadCheck.setSelected(PreferUtils.getBool("UPLOAD_TO_LOTW"));
        }
    }

    /**
     * The check is a plain suffix test per platform, and other platforms accept any file. For
     * example, on Linux a path ending in "/bin/tqsl" is accepted, while one ending in "tqsl.sh" is
     * rejected with an error.
     */
    public void onSelectAction() {
        FileChooser fileChooser = new FileChooser();
        File selectedFile = fileChooser.showOpenDialog(AppController.getSettingsStage());
        if (selectedFile == null) {
            return;
        }
        boolean valid = true;
        OS os = OS.getOS();
        if (os == OS.WINDOWS && !selectedFile.getAbsolutePath().endsWith("tqsl.exe")) {
            valid = false;
            AlertUtils.showError(I18NUtils.get("lotw.wrong_file"), I18NUtils.get("lotw.expected_file") + " tqsl.exe");
        }else if (os == OS.LINUX && !selectedFile.getAbsolutePath().endsWith("tqsl")) {
            valid = false;
            AlertUtils.showError(I18NUtils.get("lotw.wrong_file"), I18NUtils.get("lotw.expected_file") + " tqsl");
        }
        if (valid) {
            lotwPathField.setText(selectedFile.getAbsolutePath());
            getHBox.setVisible(false);
        }
    }

    public void onGetAction() {
        FXUtils.goToBrowserLink("https://www.arrl.org/tqsl-download");
    }

    @Override
    public String onOKAction() {
        // A previously stored password ciphertext means the password field may be left empty.
        String lotwPW = PreferUtils.get("LOTW_PASSWORD");

        boolean validInput = true;
        // Missing information blocks saving only when upload is selected. The password is demanded
        // only if none is stored and none was typed.
        if (uploadCheck.isSelected() && (FXUtils.getIfPresent(lotwUsernameField) == null || FXUtils.getIfPresent(lotwPathField) == null || 
                ((lotwPW == null) && FXUtils.getIfPresent(lotwPasswordField) == null))) {
            return I18NUtils.get("lotw.missing_info");
        }

        PreferUtils.put("UPLOAD_TO_LOTW", uploadCheck.isSelected());
        PreferUtils.put("TQSL_PATH", FXUtils.getIfPresent(lotwPathField));
        PreferUtils.put("LOTW_USERNAME", FXUtils.getIfPresent(lotwUsernameField));

        // LOTW_VALID_INPUT records whether both path and username are present, whether or not
        // upload is enabled.
        if (FXUtils.getIfPresent(lotwPathField) == null) {
            validInput = false;
        }
        if (FXUtils.getIfPresent(lotwUsernameField) == null) {
            validInput = false;
        }

        // An empty password field leaves any stored ciphertext untouched. A typed password is
        // encrypted with the APP_HASHCODE preference as key.
        if (FXUtils.getIfPresent(lotwPasswordField) != null) {
            CryptoUtils crypto = new CryptoUtils();
            String cipher;
            try {
                cipher = crypto.encrypt(FXUtils.getIfPresent(lotwPasswordField), PreferUtils.get("APP_HASHCODE"));
                PreferUtils.put("LOTW_PASSWORD", cipher);
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                // If encryption fails, the input is marked invalid and the exception message is
                // returned as the error. The path, username and upload choice saved above are
                // kept.
                PreferUtils.put("LOTW_VALID_INPUT", false);
                return e.getMessage();
            }
        }
        PreferUtils.put("LOTW_VALID_INPUT", validInput);
        return null;
    }

}
