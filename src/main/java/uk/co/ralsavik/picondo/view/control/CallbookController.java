/*
 * Edits the QRZ callbook credentials and the upload switch, backed by preferences. initialize
 * applies licence rules before loading values, so free users see upload unchecked and disabled.
 * onOKAction refuses to save when upload is on without both a username and a password. Otherwise
 * it stores the username and encrypts any newly typed password or API key, using the stored app
 * hash code as the key. It then records in QRZ_VALID_INPUT whether a username was given.
 */
package uk.co.ralsavik.picondo.view.control;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.util.CryptoUtils;
import uk.co.ralsavik.picondo.model.util.LicenseUtils;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.view.util.FXUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;

public class CallbookController implements Initializable, SettingsStore {
	
	private static final Logger LOGGER = LogManager.getLogger();

	@FXML
    private TextField qrzUsernameField;
	@FXML
    private PasswordField qrzPasswordField;
	@FXML
    private PasswordField qrzApiKeyField;
	@FXML
    private CheckBox uploadCheck;

	@Override
	public void initialize(URL url, ResourceBundle arg1) {
		
		applyLicenseFeatures();
		
		qrzUsernameField.setText(PreferUtils.get("QRZ_USER", ""));
		FXUtils.setPasswordFieldStyle(qrzPasswordField, "QRZ_PASSWORD");
		FXUtils.setPasswordFieldStyle(qrzApiKeyField, "QRZ_API_KEY");
		
		// A blank stored username is flagged at once, before the validator starts tracking edits.
		if (FXUtils.getIfPresent(qrzUsernameField) == null) {
			FXUtils.setErrorStyle(qrzUsernameField);
		}
		
		FXUtils.setupValidation(qrzUsernameField, new FXUtils.MandatoryTextValidator(qrzUsernameField));
	}
	
	/**
	 * Overwrites the checkbox from the licence state and preferences, so calling it again discards
	 * an unsaved tick.
	 */
	public void applyLicenseFeatures() {
		
		/* If it's a free user disable all the "pro" features */
		if (LicenseUtils.isFreeUser()) {
			uploadCheck.setSelected(false);
			uploadCheck.setDisable(true);
		} else {
			uploadCheck.setDisable(false);
			uploadCheck.setSelected(PreferUtils.getBool("UPLOAD_TO_QRZ"));
		}
		
	}

	@Override
	public String onOKAction() {
		
		final String existingPassword = PreferUtils.get("QRZ_PASSWORD");
		boolean allValidInput = true;
		
		// A stored password satisfies this check, so the password field may stay blank when one
		// was saved before; returning here writes nothing.
		if (uploadCheck.isSelected() && (FXUtils.getIfPresent(qrzUsernameField) == null || (existingPassword == null && FXUtils.getIfPresent(qrzPasswordField) == null))) {
			return I18NUtils.get("callbook.missing_info");
		}
		
		PreferUtils.put("UPLOAD_TO_QRZ", uploadCheck.isSelected());
		
		PreferUtils.put("QRZ_USER", FXUtils.getIfPresent(qrzUsernameField));
		
		if (FXUtils.getIfPresent(qrzUsernameField) == null) {
			allValidInput = false;
		}
		
		// A blank password field leaves the stored encrypted password untouched.
		if (FXUtils.getIfPresent(qrzPasswordField) != null) {
			final CryptoUtils cryptoUtils = new CryptoUtils();
			try {
				final String encryptedPassword = cryptoUtils.encrypt(FXUtils.getIfPresent(qrzPasswordField), PreferUtils.get("APP_HASHCODE"));
				PreferUtils.put("QRZ_PASSWORD", encryptedPassword);
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
				PreferUtils.put("QRZ_VALID_INPUT", false);
				return e.getMessage();
			}
		}
		
		if (FXUtils.getIfPresent(qrzApiKeyField) != null) {
			final CryptoUtils cryptoUtils = new CryptoUtils();
			try {
				final String encryptedApiKey = cryptoUtils.encrypt(FXUtils.getIfPresent(qrzApiKeyField), PreferUtils.get("APP_HASHCODE"));
				PreferUtils.put("QRZ_API_KEY", encryptedApiKey);
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
				PreferUtils.put("QRZ_VALID_INPUT", false);
				return e.getMessage();
			}
		}
		
		PreferUtils.put("QRZ_VALID_INPUT", allValidInput);
		
		return null;
	}
	
}
