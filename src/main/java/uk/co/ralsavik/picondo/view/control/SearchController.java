/*
 * Runs QSO searches from a panel where the user picks one field in the choice combo, fills in the
 * input control it reveals, and can also limit the search to a start and end date. The fields map,
 * keyed by localized label, links each choice to its control, and buildSearchCriteriaFromUI
 * matches the same labels to fill a SearchCriteria. initialize must run first because it fetches
 * the repository, wires listeners and loads the band, country and mode combos from distinct
 * database values. Results go to the list controller, and the result count goes to the log
 * controller as status, which also decides whether the clear button is enabled.
 */
package uk.co.ralsavik.picondo.view.control;

import java.net.URL;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.dao.QSOSearchRepository;
import uk.co.ralsavik.picondo.model.dao.SearchCriteria;
import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.util.TimeUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;
import uk.co.ralsavik.picondo.view.util.FXUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;

public class SearchController implements Initializable {

    /**
     * Number of days before today that a newly enabled start date defaults to; for example, on day
     * 10 of a month it becomes day 3.
     */
    private static final int START_BACK_DAYS = 7;

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Keys are the same localized strings added to choiceCombo, so the selected item text can be
     * used directly to find the control to show.
     */
    private final Map<String, Control> fields = new HashMap<>();

    private QSOSearchRepository searchRepository;
    /**
     * Formatted count from the last search, or null when no search result is showing;
     * updateActionStates enables the clear button only while it is non-null.
     */
    private String status;

    @FXML private TextField callsignField;
    @FXML private TextField commentField;
    @FXML private TextField nameField;
    @FXML private TextField xotaField;
    @FXML private TextField myXotaField;
    @FXML private TextField contestField;
    @FXML private DatePicker startPicker;
    @FXML private DatePicker endPicker;
    @FXML private ComboBox<String> choiceCombo;
    @FXML private ComboBox<String> countryCombo;
    @FXML private ComboBox<String> bandCombo;
    @FXML private ComboBox<String> modeCombo;
    @FXML private CheckBox  startCheck;
    @FXML private CheckBox  endCheck;
    @FXML private Button searchButton;
    @FXML private Button clearButton;
    @FXML private ImageView searchImage;
    @FXML private ImageView clearImage;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

        try {
            // This must come before populateComboBoxes, which queries the repository; any failure
            // is rethrown as AppException and stops initialization.
            searchRepository = Access.getQSOSearchRepository();
        } catch (Exception e) {
            throw new AppException("Failed to initialize search repository", e);
        }

        // setupFields must run before hideAllFields, which walks the map it fills.
        setupFields();
        setupUI();
        setupFieldBehaviors();
        setupDateHandling();

        populateComboBoxes();

        startCheck.setSelected(false);
        // The selectedProperty listener only fires when the value changes, so if the box was
        // already unselected the picker is disabled explicitly here.
        startPicker.setDisable(!startCheck.isSelected());

        hideAllFields();
        updateActionStates();

        LOGGER.debug("SearchController initialized");
    }

    private void setupFields() {

        fields.put(I18NUtils.get("search.band"), bandCombo);
        fields.put(I18NUtils.get("search.callsign"), callsignField);
        fields.put(I18NUtils.get("search.comment"), commentField);
        fields.put(I18NUtils.get("search.contest"), contestField);
        fields.put(I18NUtils.get("search.country"), countryCombo);
        fields.put(I18NUtils.get("search.mode"), modeCombo);
        fields.put(I18NUtils.get("search.my_outdoors"), myXotaField);
        fields.put(I18NUtils.get("search.outdoors"), xotaField);
        fields.put(I18NUtils.get("search.name"), nameField);

        List<String> choices = new ArrayList<>();

        // The blank entry sorts ahead of labels that begin with any printable character above a
        // space, so index 0 means "no field"; onChoiceAction, valueExists, updateActionStates and
        // onSearchAction all rely on this.
        choices.add(" ");
        choices.add(I18NUtils.get("search.band"));
        choices.add(I18NUtils.get("search.callsign"));
        choices.add(I18NUtils.get("search.comment"));
        choices.add(I18NUtils.get("search.contest"));
        choices.add(I18NUtils.get("search.country"));
        choices.add(I18NUtils.get("search.mode"));
        choices.add(I18NUtils.get("search.my_outdoors"));
        choices.add(I18NUtils.get("search.outdoors"));
        choices.add(I18NUtils.get("search.name"));

        Collections.sort(choices);
        choiceCombo.getItems().addAll(choices);

        // The end date stays unusable until the start date is enabled; the start check handlers
        // enable it again.
        endCheck.setDisable(true);
        endPicker.setDisable(true);
    }

    private void setupUI() {

        searchImage.setImage(FXUtils.getMediumImage("search"));
        clearImage.setImage(FXUtils.getMediumImage("search-x"));

        FXUtils.setupUppercaseField(callsignField);
        FXUtils.setupUppercaseField(nameField);
        FXUtils.setupUppercaseField(commentField);
        FXUtils.setupUppercaseField(xotaField);
        FXUtils.setupUppercaseField(myXotaField);
        FXUtils.setupUppercaseField(contestField);
    }

    private void setupFieldBehaviors() {

        // Pressing Enter in a text field searches when it has content and clears the current
        // search when it is blank.
        callsignField.setOnAction(e -> triggerSearchIfHasValue(callsignField));
        commentField.setOnAction(e -> triggerSearchIfHasValue(commentField));
        nameField.setOnAction(e -> triggerSearchIfHasValue(nameField));
        xotaField.setOnAction(e -> triggerSearchIfHasValue(xotaField));
        myXotaField.setOnAction(e -> triggerSearchIfHasValue(myXotaField));
        contestField.setOnAction(e -> triggerSearchIfHasValue(contestField));

        // The start date is clamped before searching: if it is after an active end date it becomes
        // the end date (start day 12, end day 10 gives day 10), otherwise a future date becomes
        // today in UTC.
        startPicker.setOnAction(e -> {
            if (startPicker.getValue() != null && endCheck.isSelected() && endPicker.getValue() != null
                    && startPicker.getValue().isAfter(endPicker.getValue())) {
                startPicker.setValue(endPicker.getValue());
            } else if (startPicker.getValue() != null && startPicker.getValue().isAfter(LocalDate.now(ZoneOffset.UTC))) {
                startPicker.setValue(LocalDate.now(ZoneOffset.UTC));
            }
            onSearchAction();
        });

        endPicker.setOnAction(e -> {
            // This mirrors the start picker: an end date before the start date is raised to the
            // start date, and a future end date becomes today in UTC.
            if (endPicker.getValue() != null && startCheck.isSelected() && startPicker.getValue() != null
                    && endPicker.getValue().isBefore(startPicker.getValue())) {
                endPicker.setValue(startPicker.getValue());
            } else if (endPicker.getValue() != null && endPicker.getValue().isAfter(LocalDate.now(ZoneOffset.UTC))) {
                endPicker.setValue(LocalDate.now(ZoneOffset.UTC));
            }
            onSearchAction();
        });

        // These listeners enable the search button as soon as the watched field has content,
        // without the date check that updateActionStates applies.
        callsignField.textProperty().addListener((obs, oldVal, newVal) -> searchButton.setDisable(FXUtils.getIfPresent(callsignField) == null));
        commentField.textProperty().addListener((obs, oldVal, newVal) -> searchButton.setDisable(FXUtils.getIfPresent(commentField) == null));
        nameField.textProperty().addListener((obs, oldVal, newVal) -> searchButton.setDisable(FXUtils.getIfPresent(nameField) == null));
        xotaField.textProperty().addListener((obs, oldVal, newVal) -> searchButton.setDisable(FXUtils.getIfPresent(xotaField) == null));
        myXotaField.textProperty().addListener((obs, oldVal, newVal) -> searchButton.setDisable(FXUtils.getIfPresent(myXotaField) == null));
        contestField.textProperty().addListener((obs, oldVal, newVal) -> searchButton.setDisable(FXUtils.getIfPresent(contestField) == null));

        // Index 0 is the blank entry added by the populate methods, so choosing it clears the
        // search instead of searching.
        countryCombo.setOnAction(e -> triggerSearchIfSelected(countryCombo));
        bandCombo.setOnAction(e -> triggerSearchIfSelected(bandCombo));
        modeCombo.setOnAction(e -> triggerSearchIfSelected(modeCombo));

        startPicker.setConverter(new TimeUtils.IsoDateConverter());
        endPicker.setConverter(new TimeUtils.IsoDateConverter());
    }

    private void setupDateHandling() {

        // This listener fires on every change to the checkbox, including programmatic ones,
        // whereas the onAction handler below runs only on user clicks; on a click both run and
        // both set the default start date.
        startCheck.selectedProperty().addListener((obs, wasSelected, isNowSelected) -> {
            startPicker.setDisable(!startCheck.isSelected());
            endCheck.setDisable(!startCheck.isSelected());

            if (!startCheck.isSelected()) {
                startPicker.setValue(null);
                endPicker.setValue(null);
                endCheck.setSelected(false);
                updateActionStates();
            } else {
                // The default uses the local date, while the picker handlers clamp against the UTC
                // date.
                startPicker.setValue(LocalDate.now().minusDays(START_BACK_DAYS));
            }
        });

        startCheck.setOnAction(e -> {
            endCheck.setDisable(!startCheck.isSelected());
            // The end picker follows the end checkbox, so it stays disabled until the end date is
            // ticked as well.
            endPicker.setDisable(!endCheck.isSelected());

            if (!startCheck.isSelected()) {
                endCheck.setSelected(false);
                startPicker.setValue(null);
                endPicker.setValue(null);
            } else {
                startPicker.setValue(LocalDate.now().minusDays(START_BACK_DAYS));
            }
        });

        endCheck.setOnAction(e -> {
            endPicker.setDisable(!endCheck.isSelected());

            if (!endCheck.isSelected()) {
                endPicker.setValue(null);
            } else {
                // A newly enabled end date defaults to today's local date.
                endPicker.setValue(LocalDate.now());
            }
        });
    }

    public void populateComboBoxes() {
        // Load the combo options from the database
        populateBandComboBox();
        // Each loader catches its own failure, so one failed query leaves only that combo empty
        // and the others still load.
        populateCountryComboBox();
        populateModeComboBox();
    }

    private void populateModeComboBox() {

        // Clearing first lets this run again without duplicating entries.
        modeCombo.getItems().clear();

        try {
            List<String> modes = searchRepository.findDistinctModes();

            // The blank first item is the "no selection" entry at index 0; getComboValue turns it
            // into null.
            modeCombo.getItems().add("");
            modeCombo.getItems().addAll(modes);

            // offer USB and LSB alongside SSB
            if (modeCombo.getItems().contains("SSB")) {
                // The extra entries are added only when SSB is already present, and only in that
                // case is the list sorted again; the blank entry stays first because it sorts
                // before every other string.
                modeCombo.getItems().add("USB");
                modeCombo.getItems().add("LSB");
                Collections.sort(modeCombo.getItems());
            }

        } catch (Exception e) {
            LOGGER.error("Failed to load modes", e);
        }
    }

    private void populateCountryComboBox() {

        countryCombo.getItems().clear();

        try {
            List<String> countries = searchRepository.findDistinctCountries();

            // The blank entry is added only after the query succeeds, so a failure leaves the
            // combo empty.
            countryCombo.getItems().add("");

            countryCombo.getItems().addAll(countries);

        } catch (Exception e) {
            LOGGER.error("Failed to load countries", e);
        }
    }

    private void populateBandComboBox() {

        bandCombo.getItems().clear();

        try {
            List<String> bands = searchRepository.findDistinctBands();

            // The blank entry at index 0 is what triggerSearchIfSelected and valueExists treat as
            // nothing chosen.
            bandCombo.getItems().add("");
            bandCombo.getItems().addAll(bands);

        } catch (Exception e) {
            LOGGER.error("Failed to load bands", e);
        }
    }

    public void onChoiceAction() {

        // Unmanaged, hidden controls take no layout space, so only the chosen control is visible.
        hideAllFields();

        // Index 0 is the blank choice, so choosing it leaves every input hidden.
        if (choiceCombo.getSelectionModel().getSelectedIndex() > 0) {

            // Every non-blank choice was put into fields under the same text, so this lookup finds
            // a control.
            Control choiceControl = fields.get(choiceCombo.getSelectionModel().getSelectedItem());

            choiceControl.setManaged(true);
            choiceControl.setVisible(true);
            choiceControl.requestFocus();
        }

        updateActionStates();
    }

    @FXML
    public void onSearchAction() {

        try {
            String selectedField = choiceCombo.getSelectionModel().getSelectedItem();

            // Without a chosen field or an enabled start date there is nothing to filter on, so no
            // query runs.
            if (!startCheck.isSelected() && (selectedField == null || selectedField.isBlank())) {
                LOGGER.debug("No search field selected");
                return;
            }

            SearchCriteria criteria = buildSearchCriteriaFromUI(selectedField);

            if (!criteria.isValid()) {
                LOGGER.debug("Invalid search criteria");
                return;
            }

            LOGGER.debug("Executing search: {}", criteria);

            List<QSO> results = searchRepository.search(criteria);

            // The list controller replaces its shown rows with the results.
            ControllerRegistry.getInstance().getListController().refreshQSODataWithSearch(results);

            // The count uses the default locale's grouping, for example 12345 becomes "12,345" in
            // English.
            updateStatus(String.format("%,d", results.size()));

            LOGGER.debug("Search completed: {} results", results.size());

        } catch (Exception e) {
            // A failure is only logged; the previous results and status stay as they were.
            LOGGER.error("Search failed", e);
        }
    }

    /**
     * Only the value of the currently chosen field is copied into the criteria, so text left in
     * hidden controls is ignored; blank values add no filter.
     */
    private SearchCriteria buildSearchCriteriaFromUI(String selectedField) {

        SearchCriteria criteria = new SearchCriteria();

        if (ValidUtils.getIfPresent(selectedField) != null) {

            if (selectedField.equals(I18NUtils.get("search.callsign"))) {

                String value = getTextFieldValue(callsignField);
                if (ValidUtils.getIfPresent(value) != null) {
                    criteria.setCallsign(value);
                }
            } else if (selectedField.equals(I18NUtils.get("search.comment"))) {
                String value = getTextFieldValue(commentField);
                if (ValidUtils.getIfPresent(value) != null) {
                    criteria.setComment(value);
                }

            } else if (selectedField.equals(I18NUtils.get("search.name"))) {
                String value = getTextFieldValue(nameField);
                if (ValidUtils.getIfPresent(value) != null) {
                    criteria.setName(value);
                }

            } else if (selectedField.equals(I18NUtils.get("search.my_outdoors"))) {
                String value = getTextFieldValue(myXotaField);
                if (ValidUtils.getIfPresent(value) != null) {
                    criteria.setMyXotaRef(value);
                }

            } else if (selectedField.equals(I18NUtils.get("search.outdoors"))) {
                String value = getTextFieldValue(xotaField);
                if (ValidUtils.getIfPresent(value) != null) {
                    criteria.setXotaRef(value);
                }

            } else if (selectedField.equals(I18NUtils.get("search.contest"))) {
                String value = getTextFieldValue(contestField);
                if (ValidUtils.getIfPresent(value) != null) {
                    criteria.setContest(value);
                }

            } else if (selectedField.equals(I18NUtils.get("search.country"))) {
                String value = getComboValue(countryCombo);
                if (ValidUtils.getIfPresent(value) != null) {
                    criteria.setCountry(value);
                }

            } else if (selectedField.equals(I18NUtils.get("search.band"))) {
                String value = getComboValue(bandCombo);
                if (ValidUtils.getIfPresent(value) != null) {
                    criteria.setBand(value);
                }

            } else if (selectedField.equals(I18NUtils.get("search.mode"))) {
                String value = getComboValue(modeCombo);
                if (ValidUtils.getIfPresent(value) != null) {
                    criteria.setMode(value);
                }
            }
        }

        // An end date is only used when a start date is also set, so a range is either open-ended
        // from the start or bounded on both sides.
        if (startCheck.isSelected() && startPicker.getValue() != null) {

            criteria.setStartDate(startPicker.getValue());

            if (endCheck.isSelected() && endPicker.getValue() != null) {
                criteria.setEndDate(endPicker.getValue());
            }
        }
        return criteria;
    }

    @FXML
    public void onClearAction() {

        // This clears the search results and status only; the chosen field, its input and the
        // dates keep their values.
        ControllerRegistry.getInstance().getListController().clearSearch();
        ControllerRegistry.getInstance().getLogController().updateSearchStatus(null);

        status = null;
        updateActionStates();
        LOGGER.debug("Search cleared");
    }

    private void triggerSearchIfHasValue(TextField field) {
        if (FXUtils.getIfPresent(field) != null) {
            onSearchAction();
        } else {
            onClearAction();
        }
    }

    /**
     * Index 0 is the blank entry, so choosing it clears the search instead of searching.
     */
    private void triggerSearchIfSelected(ComboBox<String> combo) {
        if (combo.getSelectionModel().getSelectedIndex() > 0) {
            onSearchAction();
        } else {
            onClearAction();
        }
    }

    private void hideAllFields() {
        for (String key : fields.keySet()) {
            // Calling setManaged(false) as well as setVisible(false) removes the control from
            // layout, so the hidden inputs leave no gaps.
            fields.get(key).setManaged(false);
            fields.get(key).setVisible(false);
        }
    }

    private void updateActionStates() {

        // Clear is enabled only while a search status is shown.
        clearButton.setDisable(status == null);

        // Search is disabled when neither a field nor a start date is chosen, or when a field is
        // chosen but empty and no start date is set; once the start date is enabled, it is always
        // enabled.
        searchButton.setDisable((choiceCombo.getSelectionModel().getSelectedIndex() <= 0 && !startCheck.isSelected())
                ||
                (choiceCombo.getSelectionModel().getSelectedIndex() > 0 && !startCheck.isSelected() && !valueExists()));
    }

    private boolean valueExists() {

        if (choiceCombo.getSelectionModel().getSelectedIndex() < 1) {
            return false;
        }

        // The localized label is mapped to a SearchType; if the text matches no type, this returns
        // false.
        SearchCriteria.SearchType type = SearchCriteria.SearchType.getFromText(choiceCombo.getValue());

        if (type == null) {
            return false;
        }

        switch (type) {

            case CONTEST -> {
                return FXUtils.getIfPresent(contestField) != null;
            }

            case BAND -> {
                // For combos a value exists only when something other than the blank first entry
                // is selected.
                return bandCombo.getSelectionModel().getSelectedIndex() > 0;
            }

            case MODE -> {
                return modeCombo.getSelectionModel().getSelectedIndex() > 0;
            }

            case NAME -> {
                return FXUtils.getIfPresent(nameField) != null;
            }

            case CALLSIGN -> {
                return FXUtils.getIfPresent(callsignField) != null;
            }

            case COUNTRY -> {
                return countryCombo.getSelectionModel().getSelectedIndex() > 0;
            }

            case COMMENT -> {
                return FXUtils.getIfPresent(commentField) != null;
            }

            case MY_XOTA_REF -> {
                return FXUtils.getIfPresent(myXotaField) != null;
            }

            case XOTA_REF -> {
                return FXUtils.getIfPresent(xotaField) != null;
            }
        }

        return false;
    }

    private void updateStatus(String status) {
        this.status = status;

        // The log controller shows the same text, and updateActionStates then enables clear.
        ControllerRegistry.getInstance().getLogController().updateSearchStatus(status);

        updateActionStates();
    }

    private String getTextFieldValue(TextField field) {
        String text = field.getText();
        // Blank or null text becomes null and other text is trimmed, so "  ABC " gives "ABC".
        return text != null && !text.trim().isEmpty() ? text.trim() : null;
    }

    private String getComboValue(ComboBox<String> combo) {
        String value = combo.getSelectionModel().getSelectedItem();
        // Unlike the text field helper, a non-blank combo value is returned untrimmed.
        return value != null && !value.trim().isEmpty() ? value : null;
    }
}
