package uk.co.ralsavik.picondo.view.control;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.util.CryptoUtils;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;
import uk.co.ralsavik.picondo.view.util.FXUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;

public class EmailsController implements Initializable, SettingsStore {

    /** possible SMTP security types */
    String[] smtpSecurityValues = {"NONE", "SSL_TLS", "STARTTLS"};
    /** possible SMTP security types (displayable) */
    String[] smtpSecurityDisplayValues = {"None", "SSL/TLS", "STARTTLS"};
    /** the logger at your service! */
    private static final Logger LOGGER = LogManager.getLogger();

    @FXML
    private TextField smtpHostField;
    @FXML
    private TextField smtpUsernameField;
    @FXML
    private PasswordField smtpPasswordField;
    @FXML
    private ComboBox<String> smtpSecurityTypeBox;
    @FXML
    private TextField fromEmailField;

    /** the ever popular initialize() method! */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

        smtpSecurityTypeBox.getItems().addAll(smtpSecurityDisplayValues);

        // choose the security setting for this connection from the preferences
        String smtpSecurity = PreferUtils.get("EMAIL_SECURITY");
        if (smtpSecurity != null) {
            // select the list item
            for (int i = 0; i < smtpSecurityValues.length; i++) {
                if (smtpSecurityValues[i].equals(smtpSecurity)) {
                    smtpSecurityTypeBox.getSelectionModel().select(smtpSecurityDisplayValues[i]);
                    break;
                }
            }
        } else {
            // default to something...
            smtpSecurityTypeBox.getSelectionModel().select(1);
        }

        // set up the SMTP password's style
        FXUtils.setPasswordFieldStyle(smtpPasswordField, "EMAIL_SMTP_PASSWORD");

        // initialise the remaining fields from proferences
        fromEmailField.setText(PreferUtils.get("EMAIL_FROM", ""));
        smtpUsernameField.setText(PreferUtils.get("EMAIL_SMTP_USER", ""));
        smtpHostField.setText(PreferUtils.get("EMAIL_SMTP_HOST", ""));

        // set all fields to invalid/error state to kick OK button
        if (FXUtils.getIfValidEmail(fromEmailField) == null) {
            FXUtils.setErrorStyle(fromEmailField);
        }

        if (FXUtils.getIfPresent(smtpHostField) == null) {
            FXUtils.setErrorStyle(smtpHostField);
        }

        if (FXUtils.getIfPresent(smtpUsernameField) == null) {
            FXUtils.setErrorStyle(smtpUsernameField);
        }

        // set up changed observers...
        FXUtils.setupValidation(fromEmailField, new FXUtils.EmailValidator(fromEmailField));
        FXUtils.setupValidation(smtpHostField, new FXUtils.MandatoryTextValidator(smtpHostField));
        FXUtils.setupValidation(smtpUsernameField, new FXUtils.MandatoryTextValidator(smtpUsernameField));
    }

    @Override
    public String onOKAction() {

        // save from email address
        PreferUtils.put("EMAIL_FROM", FXUtils.getIfPresent(fromEmailField));
        // save security type
        PreferUtils.put("EMAIL_SECURITY", smtpSecurityValues[smtpSecurityTypeBox.getSelectionModel().getSelectedIndex()]);
        // save host
        PreferUtils.put("EMAIL_SMTP_HOST", FXUtils.getIfPresent(smtpHostField));
        // save user name
        PreferUtils.put("EMAIL_SMTP_USER", FXUtils.getIfPresent(smtpUsernameField));
        // save password if it is present
        if (FXUtils.getIfPresent(smtpPasswordField) != null) {
            // An empty password field keeps the previously stored password. The new one is
            // encrypted with the APP_HASHCODE preference as key. If encryption fails, the message
            // is returned, but the fields saved above stay saved.
            CryptoUtils cryptoUtils = new CryptoUtils();
            try {
                String encryptedPassword = cryptoUtils.encrypt(smtpPasswordField.getText(), PreferUtils.get("APP_HASHCODE"));
                PreferUtils.put("EMAIL_SMTP_PASSWORD", encryptedPassword);
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                return e.getMessage();
            }
        }

        // if there is an SMTP host, then we need fail off missing SMTP modules
        String smtpHost = FXUtils.getIfPresent(smtpHostField);
        String smtpUser = FXUtils.getIfPresent(smtpUsernameField);
        // The stored value is used only to check that some password exists.
        String smtpPass = FXUtils.getIfPresent(smtpPasswordField) != null ? smtpPasswordField.getText().trim() : ValidUtils.getIfPresent(PreferUtils.get("EMAIL_SMTP_PASSWORD"));
        String fromEmail = FXUtils.getIfValidEmail(fromEmailField);

        // SMTP settings are all-or-nothing: with a host, the user, a password and a valid
        // from-address are required. A null return means no error.
        if (smtpHost != null && (smtpUser == null || smtpPass == null || fromEmail == null)) {
            return I18NUtils.get("emails.missing_smtp");
        }

        // report no error...
        return null;
    }
}
