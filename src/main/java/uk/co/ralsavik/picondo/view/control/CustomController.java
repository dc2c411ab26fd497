/*
 * Loads stored preferences into the settings controls when initialised and writes them back when
 * onOKAction runs. The message checkbox is stored inverted, and the language is saved both as its
 * display name and as a matching tag. The callsign option is compared with its loaded value, so
 * the tool controller's callsign tab is updated only when that option changed.
 */
package uk.co.ralsavik.picondo.view.control;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;

import uk.co.ralsavik.picondo.model.util.PreferUtils;

public class CustomController implements Initializable, SettingsStore {
	
	/**
	 * Kept in the same order as the names added to langCombo, so combo index i maps to langTag[i].
	 * For example, Italiano at index 2 gives it-IT.
	 */
	public static final String[] langTag = new String[]{"en-GB", "el-GR", "it-IT", "de-DE", "es-ES", "fr-FR"};
	
	/**
	 * The callsign setting as loaded, compared in onOKAction to detect a change.
	 */
	private boolean initialCallsignsEnabled;
	
	@FXML
	private Spinner<Integer> qsoMapSpinner;
	@FXML
	private Spinner<Integer> limitSpinner;
	@FXML
	private CheckBox limitCheck;
	@FXML
	private ComboBox<String> langCombo;
	@FXML
	private CheckBox debugCheck;
	@FXML
	private CheckBox darkCheck;
	@FXML
	private CheckBox issueCheck;
	@FXML
	private CheckBox messageCheck;
	@FXML
	private CheckBox callsignCheck;

	public void initialize(URL url, ResourceBundle resourceBundle) {
		
		qsoMapSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 31, PreferUtils.getInt("QSOS_ON_MAP", 3)));
		qsoMapSpinner.setEditable(true);				


		// Inverted: a ticked box is stored as INTELLI_MESSAGE false, matching the write in
		// onOKAction.
		messageCheck.setSelected(!PreferUtils.getBool("INTELLI_MESSAGE", true));
		callsignCheck.setSelected(PreferUtils.getBool("CALLSIGNS_ENABLED"));
		
		initialCallsignsEnabled = callsignCheck.isSelected();
		
		limitCheck.setSelected(PreferUtils.getBool("QSO_LIMIT_ON", true));
	
		limitSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 10000, PreferUtils.getInt("QSO_LIMIT_MAX", 300)));
		limitSpinner.setEditable(true);
		limitSpinner.setDisable(!limitCheck.isSelected());
		limitCheck.selectedProperty().addListener((obs, wasSelected, isSelected) -> limitSpinner.setDisable(!isSelected));
		
		langCombo.getItems().addAll(new String[]{"English", "Ελληνικά", "Italiano", "Deutsch", "Español", "Français"});
		langCombo.getSelectionModel().select(PreferUtils.get("LANGUAGE", "English"));
		
		darkCheck.setSelected(PreferUtils.getBool("DARK_THEME"));
		
		issueCheck.setSelected(PreferUtils.getBool("REPORT_ISSUES", true));
		
		// Reflects the current logger level. onOKAction only raises the level to DEBUG when the
		// box is ticked and never lowers it when the box is cleared.
		if (LogManager.getLogger().isDebugEnabled()) {
			debugCheck.setSelected(true);
		}
	}

	@Override
	public String onOKAction() {

		PreferUtils.put("QSOS_ON_MAP", qsoMapSpinner.getValue());
		
		PreferUtils.put("QSO_LIMIT_ON", limitCheck.isSelected());
		PreferUtils.put("QSO_LIMIT_MAX", limitSpinner.getValue());
		
		PreferUtils.put("INTELLI_MESSAGE", !messageCheck.isSelected());
		PreferUtils.put("CALLSIGNS_ENABLED", callsignCheck.isSelected());

		PreferUtils.put("LANGUAGE", langCombo.getValue());
		PreferUtils.put("LANG_TAG", langTag[langCombo.getSelectionModel().getSelectedIndex()]);
		
		PreferUtils.put("DARK_THEME", darkCheck.isSelected());
		
		PreferUtils.put("REPORT_ISSUES", issueCheck.isSelected());
		
		if (debugCheck.isSelected()) {
			Configurator.setLevel("uk.co.ralsavik.picondo", Level.DEBUG);
		}
		
		// Reads back the value just stored, so this runs only when the box differs from its loaded
		// state. The tab is rebuilt either way but is shown only when the option was newly
		// enabled.
		if (initialCallsignsEnabled != PreferUtils.getBool("CALLSIGNS_ENABLED")) {
			ControllerRegistry.getInstance().getToolController().setupCallsignTab();
			
			if (PreferUtils.getBool("CALLSIGNS_ENABLED")) {
				ControllerRegistry.getInstance().getToolController().showCallsignTab();
			}
		}
		
		return null;
	}

}
