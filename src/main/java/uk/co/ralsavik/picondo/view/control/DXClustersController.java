/*
 * Edits the DX cluster settings: the server host and port, the bands and modes whose spots are
 * wanted, the band shown on the bandmap, and a list of countries to alert on, all kept through
 * PreferUtils. initialize fills the controls from the stored values and records the bands and
 * modes in the init fields. onOKAction writes every control back and checks that at least one mode
 * and one band are chosen; only then does it compare against the recorded values and push changes
 * through ControllerRegistry to the bandmap and cluster controllers. onBandAction keeps the band
 * checkboxes and the bandmap combo in step, and the starts and country combos feed the alert list.
 */
package uk.co.ralsavik.picondo.view.control;

import java.net.URL;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;

import uk.co.ralsavik.picondo.model.country.CountryLookup;
import uk.co.ralsavik.picondo.model.country.CountryLookupService;
import uk.co.ralsavik.picondo.model.dxcluster.Band;
import uk.co.ralsavik.picondo.model.dxcluster.FrequencyRangeFilter;
import uk.co.ralsavik.picondo.model.entity.Country;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;
import uk.co.ralsavik.picondo.view.util.DXClusterUtils;
import uk.co.ralsavik.picondo.view.util.FXUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;

public class DXClustersController implements Initializable, SettingsStore {

	/**
	 * Values read at load time; onOKAction compares the new choices against them to decide whether
	 * the cluster targets must be refreshed.
	 */
	private String initBands;
	private boolean initCW;
	private boolean initDigital;
	private boolean initFT8;
	private boolean initPhone;

	@FXML
	private TextField hostField;
	@FXML
	private Spinner<Integer> portSpinner;
	@FXML
	private ComboBox<String> startsCombo;
	@FXML
	private ComboBox<Country> countryCombo;
	@FXML
	private ComboBox<String> bandmapCombo;
	@FXML
	private CheckBox tenBox;
	@FXML
	private CheckBox twelveBox;
	@FXML
	private CheckBox fifteenBox;
	@FXML
	private CheckBox seventeenBox;
	@FXML
	private CheckBox twentyBox;
	@FXML
	private CheckBox thirtyBox;
	@FXML
	private CheckBox fourtyBox;
	@FXML
	private CheckBox sixtyBox;
	@FXML
	private CheckBox eightyBox;
	@FXML
	private CheckBox aHundredSixtyBox;
	@FXML
	private CheckBox ft8Box;
	@FXML
	private CheckBox cwBox;
	@FXML
	private CheckBox phoneBox;
	@FXML
	private CheckBox digitalBox;
	@FXML
	private ImageView addImage;
	@FXML
	private ImageView removeImage;
	@FXML
	private Button addButton;
	@FXML
	private Button removeButton;
	@FXML
	private ListView<Country> alertList;

	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {
		addImage.setImage(FXUtils.getSmallImage("plus"));
		removeImage.setImage(FXUtils.getSmallImage("minus"));
		// Both buttons start disabled; listeners set up below enable them only once a country is
		// chosen or a list entry is selected.
		addButton.setDisable(true);
		removeButton.setDisable(true);

		String host = PreferUtils.get("DX_CLUSTER_HOST", "dxspots.com");
		hostField.setText(host);
		FXUtils.setupValidation(hostField, new FXUtils.MandatoryTextValidator(hostField));
		portSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 99999,
				PreferUtils.getInt("DX_CLUSTER_PORT", 25)));
		// The stored port, or 7300 when none is stored, replaces the spinner's starting value.
		int port = PreferUtils.getInt("DX_CLUSTER_PORT", 7300);
		portSpinner.getValueFactory().setValue(port);
		String bandsText = PreferUtils.get("DX_CLUSTER_BANDS", Band.TWENTY.meters());
		this.initBands = bandsText;
		// The stored band list is comma separated, in the form written by getSelectedBands; each
		// entry ticks the matching box, and an entry that matches no band is ignored.
		String[] bands = bandsText.split(",");
		for (String band : bands) {
			if (band.equals(Band.TEN.meters())) {
				tenBox.setSelected(true);
			}
			if (band.equals(Band.TWELVE.meters())) {
				twelveBox.setSelected(true);
			}
			if (band.equals(Band.FIFTEEN.meters())) {
				fifteenBox.setSelected(true);
			}
			if (band.equals(Band.SEVENTEEN.meters())) {
				seventeenBox.setSelected(true);
			}
			if (band.equals(Band.TWENTY.meters())) {
				twentyBox.setSelected(true);
			}
			if (band.equals(Band.THIRTY.meters())) {
				thirtyBox.setSelected(true);
			}
			if (band.equals(Band.FORTY.meters())) {
				fourtyBox.setSelected(true);
			}
			if (band.equals(Band.SIXTY.meters())) {
				sixtyBox.setSelected(true);
			}
			if (band.equals(Band.EIGHTY.meters())) {
				eightyBox.setSelected(true);
			}
			if (band.equals(Band.A_HUNDRED_SIXTY.meters())) {
				aHundredSixtyBox.setSelected(true);
			}
		}
		cwBox.setSelected(PreferUtils.getBool("DX_CLUSTER_CW_MODE"));
		this.initCW = cwBox.isSelected();
		digitalBox.setSelected(PreferUtils.getBool("DX_CLUSTER_DIGI_MODE"));
		this.initDigital = digitalBox.isSelected();
		ft8Box.setSelected(PreferUtils.getBool("DX_CLUSTER_FT8_MODE"));
		this.initFT8 = ft8Box.isSelected();
		phoneBox.setSelected(PreferUtils.getBool("DX_CLUSTER_PHONE_MODE"));
		this.initPhone = phoneBox.isSelected();
		// With no mode stored, phone is ticked so the form never opens with no mode chosen, and
		// the recorded initPhone takes it as the starting state.
		if (!initCW && !initDigital && !initFT8 && !initPhone) {
			phoneBox.setSelected(true);
			this.initPhone = phoneBox.isSelected();
		}
		alertList.getSelectionModel().selectedItemProperty()
				.addListener((observable, oldValue, newValue) -> removeButton.setDisable(newValue == null));
		this.loadAlerts();
		this.setupStartsCombo();
		this.setupCountryCombo();
		// Fills the bandmap combo from the ticked bands before the stored bandmap choice is
		// selected over its default first entry.
		this.onBandAction();
		String currentBandmap = PreferUtils.get("DX_CLUSTER_BANDMAP");
		if (currentBandmap != null) {
			bandmapCombo.getSelectionModel().select(currentBandmap);
		}
	}

	/**
	 * Rebuilds the alert list from a comma separated list of DXCC numbers, as written by
	 * onOKAction, resolving each through CountryLookup. When getIfPresent yields null for the
	 * stored value, nothing is added. Entries keep their stored order, and a non-numeric entry
	 * makes parseInt throw.
	 */
	public void loadAlerts() {
		CountryLookupService countryLookup = new CountryLookup();
		String alertPrefer = PreferUtils.get("DX_CLUSTER_ALERTS");
		if (ValidUtils.getIfPresent(alertPrefer) == null) {
			return;
		}
		String[] alertCountries = alertPrefer.split(",");
		for (String c : alertCountries) {
			Country country = countryLookup.lookupCountryByDxcc(Integer.parseInt(c));
			alertList.getItems().add(country);
		}
	}

	/**
	 * Adds the chosen country once, keeps the list sorted by display text, selects the new entry
	 * and disables Add because the country is now listed. Add is enabled only for a non-null,
	 * unlisted choice, so c is not null here.
	 */
	public void onAddAction() {
		Country c = countryCombo.getSelectionModel().getSelectedItem();
		if (!alertList.getItems().contains(c)) {
			alertList.getItems().add(c);
			FXCollections.sort(alertList.getItems(), Comparator.comparing(Country::toString));
			alertList.getSelectionModel().select(c);
			addButton.setDisable(true);
		}
	}

	/**
	 * Add is enabled again when the removed country is still the one chosen in the country combo,
	 * since it can now be added back.
	 */
	public void onRemoveAction() {
		Country country = alertList.getSelectionModel().getSelectedItem();
		alertList.getItems().remove(country);
		if (country.equals(countryCombo.getSelectionModel().getSelectedItem())) {
			addButton.setDisable(false);
		}
	}

	private void setupCountryCombo() {
		// Add is enabled only when a country is chosen that is not already in the alert list.
		countryCombo.valueProperty()
				.addListener((observable, oldValue, newValue) -> addButton.setDisable(newValue == null
						|| alertList.getItems().contains(newValue)));
	}

	/**
	 * Offers the letters A to Z; picking one reloads the country combo with the countries
	 * getCountryByStarts returns for that letter. The listener is attached before select(0), so
	 * selecting A at the end fires it and the country combo starts filled.
	 */
	private void setupStartsCombo() {
		String[] alphabet = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
				"S", "T", "U", "V", "W", "X", "Y", "Z" };
		startsCombo.getItems().addAll(alphabet);
		startsCombo.valueProperty()
				.addListener((observable, oldValue, newValue) -> {
					CountryLookupService countryLookup = new CountryLookup();
					List<Country> countries = countryLookup
							.getCountryByStarts(startsCombo.getSelectionModel().getSelectedItem());
					countryCombo.getItems().clear();
					countryCombo.getItems().addAll(countries);
				});
		startsCombo.getSelectionModel().select(0);
	}

	/**
	 * Saves every control to the preferences first, then validates. It returns null when all is
	 * well, otherwise the messages joined by newlines. The bandmap and target updates run only
	 * when a mode and a band are chosen, while the connection is updated whenever the host or port
	 * differ from the stored ones, even with invalid input.
	 */
	@Override
	public String onOKAction() {
		StringBuilder result = new StringBuilder();
		String currentHost = PreferUtils.get("DX_CLUSTER_HOST", "dxspots.com");
		Integer currentPort = PreferUtils.getInt("DX_CLUSTER_PORT", 7300);
		if (FXUtils.getIfPresent(hostField) != null) {
			PreferUtils.put("DX_CLUSTER_HOST", hostField.getText().trim());
		} else {
			result.append(I18NUtils.get("dxcluster.no_server"));
		}
		PreferUtils.put("DX_CLUSTER_PORT", portSpinner.getValue());
		StringBuilder bandBuilder = getSelectedBands();
		PreferUtils.put("DX_CLUSTER_BANDS", bandBuilder.toString());
		String okBands = bandBuilder.toString();
		PreferUtils.put("DX_CLUSTER_CW_MODE", Boolean.valueOf(cwBox.isSelected()));
		boolean okCW = cwBox.isSelected();
		PreferUtils.put("DX_CLUSTER_DIGI_MODE", Boolean.valueOf(digitalBox.isSelected()));
		boolean okDigital = digitalBox.isSelected();
		PreferUtils.put("DX_CLUSTER_FT8_MODE", Boolean.valueOf(ft8Box.isSelected()));
		boolean okFT8 = ft8Box.isSelected();
		PreferUtils.put("DX_CLUSTER_PHONE_MODE", Boolean.valueOf(phoneBox.isSelected()));
		boolean okPhone = phoneBox.isSelected();

		// Joins the DXCC numbers with commas and none after the last; for three countries count
		// reaches 1, 2 and 3, and the comma is skipped at 3, giving "a,b,c".
		StringBuilder alertsBuilder = new StringBuilder();
		int size = alertList.getItems().size();
		int count = 0;
		for (Country country : alertList.getItems()) {
			count++;
			alertsBuilder.append(country.getDxcc());
			if (count < size) {
				alertsBuilder.append(",");
			}
		}
		PreferUtils.put("DX_CLUSTER_ALERTS", alertsBuilder.toString());

		boolean invalidInput = false;
		if (!okCW
				&& !okDigital
				&& !okFT8
				&& !okPhone) {
			if (!result.isEmpty()) {
				result.append("\n");
			}
			result.append(I18NUtils.get("dxcluster.no_mode"));
			invalidInput = true;
		}
		// bandBuilder is empty only when no band box is ticked.
		if (bandBuilder.toString().isEmpty()) {
			if (!result.isEmpty()) {
				result.append("\n");
			}
			result.append(I18NUtils.get("dxcluster.no_band"));
			invalidInput = true;
		}
		// only save bandmap and refresh if good
		if (!invalidInput) {
			String currentBandmap = PreferUtils.get("DX_CLUSTER_BANDMAP", "");
			// The bandmap range is reset only when the chosen band differs from the stored one,
			// using the frequency range DXClusterUtils gives for that band.
			if (!currentBandmap.equals(bandmapCombo.getValue())) {
				PreferUtils.put("DX_CLUSTER_BANDMAP", bandmapCombo.getValue());
				FrequencyRangeFilter filter = DXClusterUtils.getFrequencyRangeForBand(bandmapCombo.getValue());
				ControllerRegistry.getInstance().getBandmapController().getBandmap()
						.setFrequencyRange(filter.getMinFreq(), filter.getMaxFreq());
			}
			// The comparison works on strings built in the fixed box order, so the same ticked
			// bands give the same text as a list saved by an earlier OK.
			if (!okBands.equals(this.initBands)
					|| okCW != this.initCW
					|| this.initDigital != okDigital
					|| this.initFT8 != okFT8
					|| this.initPhone != okPhone) {
				ControllerRegistry.getInstance().getDxClusterController().updateDXClusterTargets();
			}
		}
		// currentHost and currentPort were read before the new values were stored, so they still
		// hold the previous connection settings here.
		if ((currentHost != null && !currentHost.equals(hostField.getText().trim()) ||
				!currentPort.equals(portSpinner.getValue()))) {
			ControllerRegistry.getInstance().getDxClusterController().updateConnection();
		}
		return !result.isEmpty() ? result.toString() : null;
	}

	/**
	 * Appends each ticked band in a fixed order from ten to a hundred and sixty metres, each
	 * followed by a comma, then drops the final comma. With ten and twenty ticked, the result is
	 * TEN.meters(), a comma and TWENTY.meters(). The result is empty when no box is ticked.
	 */
	private StringBuilder getSelectedBands() {
		StringBuilder bandBuilder = new StringBuilder();
		if (tenBox.isSelected()) {
			bandBuilder.append(Band.TEN.meters());
			bandBuilder.append(",");
		}
		if (twelveBox.isSelected()) {
			bandBuilder.append(Band.TWELVE.meters());
			bandBuilder.append(",");
		}
		if (fifteenBox.isSelected()) {
			bandBuilder.append(Band.FIFTEEN.meters());
			bandBuilder.append(",");
		}
		if (seventeenBox.isSelected()) {
			bandBuilder.append(Band.SEVENTEEN.meters());
			bandBuilder.append(",");
		}
		if (twentyBox.isSelected()) {
			bandBuilder.append(Band.TWENTY.meters());
			bandBuilder.append(",");
		}
		if (thirtyBox.isSelected()) {
			bandBuilder.append(Band.THIRTY.meters());
			bandBuilder.append(",");
		}
		if (fourtyBox.isSelected()) {
			bandBuilder.append(Band.FORTY.meters());
			bandBuilder.append(",");
		}
		if (sixtyBox.isSelected()) {
			bandBuilder.append(Band.SIXTY.meters());
			bandBuilder.append(",");
		}
		if (eightyBox.isSelected()) {
			bandBuilder.append(Band.EIGHTY.meters());
			bandBuilder.append(",");
		}
		if (aHundredSixtyBox.isSelected()) {
			bandBuilder.append(Band.A_HUNDRED_SIXTY.meters());
			bandBuilder.append(",");
		}
		if (!bandBuilder.isEmpty()) {
			bandBuilder.deleteCharAt(bandBuilder.length() - 1);
		}
		return bandBuilder;
	}

	/**
	 * Rebuilds the bandmap choices from the ticked bands, keeping the previous choice when it is
	 * still offered and otherwise picking the first. With no band ticked, splitting the empty
	 * string gives one empty entry, which becomes the selection.
	 */
	public void onBandAction() {
		StringBuilder bandBuilder = getSelectedBands();
		String currentSelection = bandmapCombo.getSelectionModel().getSelectedItem();
		String[] bandSelection = bandBuilder.toString().split(",");
		bandmapCombo.getItems().clear();
		bandmapCombo.getItems().addAll(bandSelection);
		if (bandmapCombo.getItems().contains(currentSelection)) {
			bandmapCombo.getSelectionModel().select(currentSelection);
		} else if (bandSelection.length > 0) {
			bandmapCombo.getSelectionModel().select(0);
		}
	}
}
