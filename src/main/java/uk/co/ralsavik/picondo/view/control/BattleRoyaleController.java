/*
 * Loads and saves preferences for enabling the feature, the upload-only switch, and the server
 * address and port. initialize fills the controls from stored values. onOKAction writes every
 * value back before it checks the server, then returns an error text for an invalid address and an
 * empty string otherwise.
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

public class BattleRoyaleController implements Initializable, SettingsStore {
	
	@FXML
    private CheckBox enableCheck;
	@FXML
    private CheckBox uploadOnlyCheck;
	@FXML
    private TextField serverField;
	@FXML
    private Spinner<Integer> portSpinner;

	@Override
	public void initialize(URL url, ResourceBundle arg1) {
		enableCheck.setSelected(PreferUtils.getBool("BATTLE_ROYALE_ENABLED"));
		uploadOnlyCheck.setSelected(PreferUtils.getBool("BATTLE_ROYALE_DO_NOT_UPLOAD"));
		final String server = PreferUtils.get("BATTLE_ROYALE_SERVER", "203.0.113.10");
		// A stored blank server leaves the field empty instead of showing the whitespace.
		if (server != null && !server.isBlank()) {
			serverField.setText(server);
		}
		FXUtils.setupValidation(serverField, new FXUtils.ServerNameOrIpAddressTextValidator(serverField, true));
		portSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 99999, PreferUtils.getInt("BATTLE_ROYALE_PORT", 12060)));
		final int port = PreferUtils.getInt("BATTLE_ROYALE_PORT", 2237);
		portSpinner.getValueFactory().setValue(port);
	}
	
	@Override
	public String onOKAction() {
		// Every value is stored before the server check, so an invalid address is still saved and
		// the returned message only reports it.
		PreferUtils.put("BATTLE_ROYALE_ENABLED", enableCheck.isSelected());
		PreferUtils.put("BATTLE_ROYALE_DO_NOT_UPLOAD", uploadOnlyCheck.isSelected());
		PreferUtils.put("BATTLE_ROYALE_SERVER", FXUtils.getIfPresent(serverField));
		PreferUtils.put("BATTLE_ROYALE_PORT", portSpinner.getValue());
		final String server = FXUtils.getIfPresent(serverField);
		// An empty server field passes; only a present but invalid address yields the error text.
		if (ValidUtils.getIfPresent(server) != null && !ValidUtils.isValidServerAddress(server)) {
			return I18NUtils.get("battle_royale.invalid_server");
		}
		return "";
	}

}
