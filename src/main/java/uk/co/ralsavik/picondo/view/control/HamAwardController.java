/*
 * Edits and saves the settings for a multicast HamAward server: an enable switch, a server address
 * checked by an inline validator, and a port. The validator's required flag follows the checkbox,
 * so an empty address is flagged only while the feature is enabled, and onOKAction applies the
 * same rule before writing all three preferences.
 */
package uk.co.ralsavik.picondo.view.control;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;

import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;
import uk.co.ralsavik.picondo.view.util.FXUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;

public class HamAwardController implements Initializable, SettingsStore {

	private MulticastValidator multicastValidator;
	@FXML
	private TextField serverField;
	@FXML
	private Spinner<Integer> portSpinner;
	@FXML
	private CheckBox enableCheck;

	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {
		enableCheck.setSelected(PreferUtils.getBool("HAMAWARD_ENABLED"));
		// Keeps the validator's required flag in step with the checkbox; its first value comes
		// from the constructor.
		enableCheck.selectedProperty().addListener((observable, wasSelected, isNowSelected) -> {
			multicastValidator.setRequired(enableCheck.isSelected());
		});

		multicastValidator = new MulticastValidator();
		FXUtils.setupValidation(serverField, multicastValidator);
		String host = PreferUtils.get("HAMAWARD_SERVER");
		if (host != null && !host.isBlank()) {
			serverField.setText(host);
		}

		// Port is limited to 1..99999 and falls back to 12060 when no preference is stored.
		portSpinner.setValueFactory(
				new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 99999, PreferUtils.getInt("HAMAWARD_PORT", 12060)));
		int port = PreferUtils.getInt("HAMAWARD_PORT", 12060);
		// noinspection ConstantConditions
		portSpinner.getValueFactory().setValue(port);
	}

	@Override
	public String onOKAction() {
		boolean enabled = enableCheck.isSelected();
		String server = FXUtils.getIfPresent(serverField);
		int port = portSpinner.getValue();
		// The address is checked only when enabled; otherwise the field value, even null, is saved
		// unchecked.
		if (enabled) {
			if (server == null || !ValidUtils.isValidMulticastIp(server)) {
				return I18NUtils.get("hamaward.no_server");
			}
		}
		PreferUtils.put("HAMAWARD_ENABLED", enabled);
		PreferUtils.put("HAMAWARD_SERVER", server);
		PreferUtils.put("HAMAWARD_PORT", port);

		return null;
	}

	class MulticastValidator extends FXUtils.TextValidator {

		public MulticastValidator() {
			// Reads the checkbox here, so it must be built after the FXML fields are injected.
			super(serverField, enableCheck.isSelected());
		}

		@Override
		// If text present then check for valid multicast IP address
		// (e.g. 239.10.10.1). If null then valid is the opposite of
		// required. I.e. If not required then null is valid and if
		// required null is invalid.
		public boolean isValid() {
			return FXUtils.getIfPresent(serverField) != null
					? ValidUtils.isValidMulticastIp(FXUtils.getIfPresent(serverField))
					: !isRequired();
		}
	}

}
