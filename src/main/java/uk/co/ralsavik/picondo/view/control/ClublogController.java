/*
 * Edits the Club Log username, password and upload switch, stored in preferences. initialize
 * applies licence rules first, so free users get upload unchecked and disabled, then loads the
 * username and flags it if blank. onOKAction rejects upload without both a username and a
 * password. Otherwise it saves the switch and the username and encrypts a newly typed password,
 * using the stored app hash code as the key. It then records in CLUBLOG_VALID_INPUT whether a
 * username was given.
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

public class ClublogController implements Initializable, SettingsStore {
	
	private static final Logger LOGGER = LogManager.getLogger();

	@FXML
    private TextField clublogUsernameField;
	@FXML
    private PasswordField clublogPasswordField;
	@FXML
    private CheckBox uploadCheck;

	@Override
	public void initialize(URL url, ResourceBundle arg1) {
		
		applyLicenseFeatures();
		
		clublogUsernameField.setText(PreferUtils.get("CLUBLOG_USERNAME", ""));
		FXUtils.setPasswordFieldStyle(clublogPasswordField, "CLUBLOG_PASSWORD");
		
		if (FXUtils.getIfPresent(clublogUsernameField) == null) {
			FXUtils.setErrorStyle(clublogUsernameField);
		}
		
		FXUtils.setupValidation(clublogUsernameField, new FXUtils.MandatoryTextValidator(clublogUsernameField));
	}
	
	public void applyLicenseFeatures() {
		
		/* If it's a free user disable all the "pro" features */
		if (LicenseUtils.isFreeUser()) {
			uploadCheck.setSelected(false);
			uploadCheck.setDisable(true);
		} else {
			uploadCheck.setDisable(false);
			uploadCheck.setSelected(PreferUtils.getBool("UPLOAD_TO_CLUBLOG"));
		}
		
	}

	@Override
	public String onOKAction() {
		
		final String existingPassword = PreferUtils.get("CLUBLOG_PASSWORD");
		boolean allValidInput = true;
		
		// Either a typed password or one already stored satisfies this check; returning here saves
		// nothing.
		if (uploadCheck.isSelected() && (FXUtils.getIfPresent(clublogUsernameField) == null || (existingPassword == null && FXUtils.getIfPresent(clublogPasswordField) == null))) {
			return I18NUtils.get("clublog.missing_info");
		}
		
		PreferUtils.put("UPLOAD_TO_CLUBLOG", uploadCheck.isSelected());
		
		PreferUtils.put("CLUBLOG_USERNAME", FXUtils.getIfPresent(clublogUsernameField));
		
		if (FXUtils.getIfPresent(clublogUsernameField) == null) {
			allValidInput = false;
		}
		
		// Leaving the field blank keeps the previously stored encrypted password.
		if (FXUtils.getIfPresent(clublogPasswordField) != null) {
			final CryptoUtils cryptoUtils = new CryptoUtils();
			try {
				final String encryptedPassword = cryptoUtils.encrypt(FXUtils.getIfPresent(clublogPasswordField), PreferUtils.get("APP_HASHCODE"));
				PreferUtils.put("CLUBLOG_PASSWORD", encryptedPassword);
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
				PreferUtils.put("CLUBLOG_VALID_INPUT", false);
				return e.getMessage();
			}
		}
		
		PreferUtils.put("CLUBLOG_VALID_INPUT", allValidInput);
		
		return null;
	}
	
}
