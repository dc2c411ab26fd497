/*
 * Runs a modal JavaFX dialog that edits one stored contest: it picks an existing contest type or
 * names a new one, sets three exchange options with default values, and edits header fields in an
 * editable two-column table. initialize builds the widgets, setStage configures the window, and
 * setContestId loads the record and fills the table and option combos. setStage must run before
 * setContestId, because initialiseFields reads the stage when the contest has no type yet. On OK,
 * onOkAction validates every input and builds the options, then onOkCabrilloAction copies the
 * table rows into the contest and saves it. The row order built by initialiseFields decides which
 * rows get a combo-box editor.
 */
package uk.co.ralsavik.picondo.view.control;

import java.net.URL;
import java.sql.SQLException;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.App;
import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.entity.Contest;
import uk.co.ralsavik.picondo.model.entity.ContestType;
import uk.co.ralsavik.picondo.model.entity.Country;
import uk.co.ralsavik.picondo.model.entity.Profile;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.pojo.ContestOptions;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.model.util.ValidFieldUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;
import uk.co.ralsavik.picondo.view.util.AlertUtils;
import uk.co.ralsavik.picondo.view.util.ContestListUtils;
import uk.co.ralsavik.picondo.view.util.ContestUtils;
import uk.co.ralsavik.picondo.view.util.FXUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;

public class ContestController implements Initializable {
    /**
     * Backing list of the header table; initialiseFields rebuilds it, the cell editors index it by
     * row, and onOkCabrilloAction reads it back by row name.
     */
    private final ObservableList<ContestView> cabriList = FXCollections.observableArrayList();
    /**
     * Holds a blank Contest until setContestId replaces it with the stored record; it is written
     * back only on a successful OK.
     */
    private Contest contest = new Contest();
    /**
     * Set by setStage and used to veto close requests, to hide the dialog on OK and to close it.
     */
    private Stage stage;
    /**
     * May be null, so the CQ and ITU zone prefills in onTwoAction and onThreeAction check it
     * first.
     */
    private Country myCountry;
    private int idIndex;

    private static final Logger LOGGER = LogManager.getLogger();

    @FXML
    private ImageView okImage;
    @FXML
    private ImageView cancelImage;

    @FXML
    private VBox inputContestPanel;
    
    @FXML
    private Label selectionLabel;

    @FXML
    private ToggleGroup contestGroup;

    @FXML
    private TableColumn<ContestView, String> valueColumn;

    @FXML
    private TableColumn<ContestView, String> fieldColumn;

    @FXML
    private TableView<ContestView> cabriTable;

    @FXML
    private RadioButton selectRadio;

    @FXML
    private RadioButton newRadio;

    @FXML
    private ComboBox<String> letterCombo;

    @FXML
    private ComboBox<ContestType> nameCombo;

    @FXML
    private TextField selectionField;

    @FXML
    private TextField idField;

    @FXML
    private TextField newIdField;

    @FXML
    private Button okButton;

    @FXML
    private Button closeButton;

    @FXML
    private ComboBox<String> oneCombo;

    @FXML
    private TextField oneField;

    @FXML
    private ComboBox<String> twoCombo;

    @FXML
    private TextField twoField;

    @FXML
    private ComboBox<String> threeCombo;

    @FXML
    private TextField threeField;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        myCountry = ContestUtils.getMyCountry();
        
        // New contest ids are typed here and are checked in onOkAction for spaces.
        FXUtils.setupUppercaseField(newIdField);

        // onLetterAction below clears this full list and replaces it with the types for the
        // selected letter.
        nameCombo.getItems().addAll(ContestUtils.getContestTypes());

        // The 26 letters plus "1" and "2" are the keys passed to
        // ContestUtils.getContestTypesForLetter.
        String[] alphabet = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "1", "2"};
        letterCombo.getItems().addAll(alphabet);
        letterCombo.getSelectionModel().select(0);
        // Called directly so the name list matches the preselected "A" before the user touches the
        // letter combo.
        onLetterAction();

        // Applies the enabled state for the radio selected at load time, before the listener below
        // exists.
        updateContestActionState();

        oneCombo.getItems().addAll(ContestUtils.getOptionOne());
        twoCombo.getItems().addAll(ContestUtils.getOptionTwo());
        threeCombo.getItems().addAll(ContestUtils.getOptionThree());

        // Every change of the selected radio reapplies the enabled and cleared state of the
        // contest pickers.
        contestGroup
            .selectedToggleProperty()
            .addListener((obs, oldT, newT) -> updateContestActionState());

        cabriTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        cabriTable.setItems(cabriList);
        cabriTable.setEditable(true);
        cabriTable.setFixedCellSize(35.0);

        // PropertyValueFactory finds fieldProperty() and valueProperty() on ContestView, so
        // setValue changes show in the table without a refresh.
        fieldColumn.setCellValueFactory(
            new PropertyValueFactory<>("field"));

        valueColumn.setCellValueFactory(
                new PropertyValueFactory<>("value"));
        valueColumn.setEditable(true);
    
        // Each cell edits in place: rows below index 10 use a combo box of allowed values, and the
        // others use a free text field.
        valueColumn.setCellFactory(column -> {
            return new TableCell<>() {
                // Built on this cell's first text edit and reused for later rows the cell shows.
                private TextField textField;
                private ComboBox<String> comboBox;
    
                @Override
                public void startEdit() {
                    // Empty cells have no row in cabriList, so getIndex() could not be looked up
                    // there.
                    if (!isEmpty()) {
                        super.startEdit();
                        if (this.isComboBoxCell()) {
                            // The combo box is built on the first edit of this cell and rebuilt
                            // when the cell shows another row. Its items are picked by the row's
                            // name, and a name not listed here leaves the combo box empty.
                            ContestView cv = cabriList.get(getIndex());
                            // The row object is stored as user data and compared by identity, so a
                            // recycled cell rebuilds its items for the new row.
                            if (this.comboBox == null || this.comboBox.getUserData() != cv) {
                                this.comboBox = new ComboBox<>();
                                this.comboBox.setUserData(cv);

                                switch (cv.getName()) {
                                    case "operator":
                                        this.comboBox.getItems().addAll(ContestListUtils.getOperator());
                                        break;
                                    case "power":
                                        this.comboBox.getItems().addAll(ContestListUtils.getPower());
                                        break;
                                    case "assisted":
                                        this.comboBox.getItems().addAll(ContestListUtils.getAssisted());
                                        break;
                                    case "mode":
                                        this.comboBox.getItems().addAll(ContestListUtils.getMode());
                                        break;
                                    case "station":
                                        this.comboBox.getItems().addAll(ContestListUtils.getStation());
                                        break;
                                    case "band":
                                        this.comboBox.getItems().addAll(ContestListUtils.getBand());
                                        break;
                                    case "time":
                                        this.comboBox.getItems().addAll(ContestListUtils.getTime());
                                        break;
                                    case "transmitter":
                                        this.comboBox.getItems().addAll(ContestListUtils.getTransmitter());
                                        break;
                                    case "overlay":
                                        this.comboBox.getItems().addAll(ContestListUtils.getOverlay());
                                        break;
                                    case "certificate":
                                        this.comboBox.getItems().addAll(ContestListUtils.getCertificate());
                                        break;
                                }
                                // Choosing a value commits it at once, and that runs the column's
                                // edit-commit handler.
                                this.comboBox.setOnAction(e -> commitEdit(this.comboBox.getValue()));
                            }
                            // A stored value outside the allowed list is not forced into the combo
                            // box, which then opens with no selection.
                            if (this.comboBox.getItems().contains(getItem())) {
                                this.comboBox.setValue(getItem());
                            }
                            setText(null);
                            setGraphic(this.comboBox);

                        } else {
                            if (this.textField == null) {
                                this.textField = new TextField(getItem());
                                // Both Enter and loss of focus commit the typed text, so clicking
                                // elsewhere keeps the edit.
                                this.textField.setOnAction(e -> commitEdit(this.textField.getText()));
                                this.textField.focusedProperty().addListener((obs, wasFocused, isNowFocused) -> {
                                    if (!isNowFocused) {
                                        commitEdit(this.textField.getText());
                                    }
                                });
                            }
                            this.textField.setText(getItem());
                            setText(null);
                            setGraphic(this.textField);
                        }
                    }
                }

                @Override
                public void cancelEdit() {
                    super.cancelEdit();
                    // Restores the plain text of the item, which drops any uncommitted editor
                    // content.
                    setText(getItem());
                    setGraphic(null);
                }

                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
    
                    if (empty) {
                        setText(null);
                        setGraphic(null);
                    } else {
                        // While editing, a new item is pushed into the live editor; for combo rows
                        // startEdit has already created comboBox.
                        if (isEditing()) {
                            if (isComboBoxCell()) {
                                this.comboBox.setValue(item);
                                setText(null);
                                setGraphic(this.comboBox);
                            } else {
                                this.textField.setText(item);
                                setText(null);
                                setGraphic(this.textField);
                            }
                        } else {
                            // Outside editing, the value is shown as plain text with no editor
                            // graphic.
                            setText(item);
                            setGraphic(null);
                        }
                    }
                }
    
                // The first ten rows (operator .. certificate) are edited with a combo box
                private boolean isComboBoxCell() {
                    return getIndex() < 10;
                }
            };
        });

        // Every row takes its new value as typed, except claimed_score, which keeps its old value
        // when the entry is not an integer, e.g. "12a" reverts while "1200" is kept.
        valueColumn.setOnEditCommit(event -> {
            ContestView row = event.getRowValue();
            if (row.getName().equals("claimed_score") && !ValidUtils.isInteger(event.getNewValue())) {
                row.setValue(event.getOldValue());
            } else {
                row.setValue(event.getNewValue());
            }
        });

        okImage.setImage(FXUtils.getSmallImage("check"));
        cancelImage.setImage(FXUtils.getSmallImage("circle-x"));
    }

    /**
     * In new mode the letter and name pickers are locked and reset (letter back to "A", no name,
     * empty id) and focus moves to the new id field. In select mode the new id is cleared instead.
     */
    private void updateContestActionState() {
        letterCombo.setDisable(newRadio.isSelected());
        nameCombo.setDisable(newRadio.isSelected());
        newIdField.setDisable(!newRadio.isSelected());

        if (newRadio.isSelected()) {
            letterCombo.getSelectionModel().select(0);
            nameCombo.getSelectionModel().select(-1);
            idField.setText("");
            newIdField.requestFocus();
        } else {
            newIdField.setText("");
            letterCombo.requestFocus();
        }
    }

    /**
     * Optional.orElseThrow throws NoSuchElementException when no contest has this id; an
     * SQLException is rethrown as AppException.
     */
    public void setContestId(long contestId) {
        try {
            contest = Access.getContestAccess().read(contestId).orElseThrow();
            initialiseFields();
        } catch (SQLException e) {
            throw new AppException(e);
        }
    }

    private void initialiseFields() {
        // Clears the list so a second call does not duplicate the rows.
        cabriList.clear();

        // Ten combo-edited rows come first (operator through certificate), then claimed_score and
        // the free-text rows; reordering them changes which rows isComboBoxCell treats as combos.
        cabriList.add(new ContestView("operator", I18NUtils.get("contest.operator"), contest.getOperator()));
        cabriList.add(new ContestView("band", I18NUtils.get("contest.band"), contest.getBand()));
        cabriList.add(new ContestView("mode", I18NUtils.get("contest.mode"), contest.getMode()));
        cabriList.add(new ContestView("power", I18NUtils.get("contest.power"), contest.getPower()));
        cabriList.add(new ContestView("overlay", I18NUtils.get("contest.overlay"), contest.getOverlay()));
        cabriList.add(new ContestView("station", I18NUtils.get("contest.station"), contest.getStation()));
        cabriList.add(new ContestView("assisted", I18NUtils.get("contest.assisted"), contest.getAssisted()));
        cabriList.add(new ContestView("time", I18NUtils.get("contest.time"), contest.getTimeCategory()));
        cabriList.add(new ContestView("transmitter", I18NUtils.get("contest.transmitter"), contest.getTransmitter()));
        cabriList.add(new ContestView("certificate", I18NUtils.get("contest.certificate"), contest.getCertificateText()));
        cabriList.add(new ContestView("claimed_score", I18NUtils.get("contest.claimed_score"), contest.getClaimedScoreText()));
        cabriList.add(new ContestView("club", I18NUtils.get("contest.club"), contest.getClub()));
        cabriList.add(new ContestView("location", I18NUtils.get("contest.location"), contest.getLocation()));
        cabriList.add(new ContestView("address", I18NUtils.get("contest.address"), contest.getAddress()));
        cabriList.add(new ContestView("operators", I18NUtils.get("contest.operators"), contest.getOperators()));
        cabriList.add(new ContestView("soapbox", I18NUtils.get("contest.soapbox"), contest.getSoapbox()));

        if (contest.getContestOptions() != null) {
            // The stored option names are enum constant names: valueOf maps each to its constant
            // and getText to the label shown. An unknown name makes valueOf throw
            // IllegalArgumentException.
            oneCombo.getSelectionModel().select((ContestUtils.OneOption.valueOf(contest.getContestOptions().getOne()).getText()));
            twoCombo.getSelectionModel().select((ContestUtils.TwoOption.valueOf(contest.getContestOptions().getTwo()).getText()));
            threeCombo.getSelectionModel().select((ContestUtils.ThreeOption.valueOf(contest.getContestOptions().getThree()).getText()));
            // Each action handler clears or prefills its field from preferences, so the stored
            // default is written afterwards to win. All three combos are selected first so the
            // cross-checks between them see the saved choices.
            onOneAction();
            oneField.setText(contest.getContestOptions().getOneDefault());
            onTwoAction();
            twoField.setText(contest.getContestOptions().getTwoDefault());
            onThreeAction();
            threeField.setText(contest.getContestOptions().getThreeDefault());
        }

        // The stored type id is passed as both arguments; a null result means the contest has no
        // usable type yet.
        ContestType contestType = ContestUtils.contestTypeInDb(contest.getContestTypeId(), contest.getContestTypeId());
        selectionField.setVisible(contestType != null);

        // With a known type the choice is locked: the pickers and radios are disabled, the type is
        // shown read-only and the input panel is removed from layout.
        if (contestType != null) {
            selectionField.setText(contestType.toString());
            // The first character of the type's text picks the letter, e.g. a type whose text
            // begins with "C" selects "C".
            letterCombo.getSelectionModel().select(contestType.toString().substring(0,1));
            nameCombo.getSelectionModel().select(contestType);
            // Here the id field shows the type's description, while onNameAction puts the id in
            // it.
            idField.setText(contestType.getDescription());
            letterCombo.setDisable(true);
            nameCombo.setDisable(true);
            idField.setDisable(true);
            selectRadio.setDisable(true);
            newRadio.setDisable(true);
            selectionLabel.setText(I18NUtils.get("contest.contest"));
            inputContestPanel.setVisible(false);
            inputContestPanel.setManaged(false);
        } else {
            // Without a type the user must choose one: the close button is removed and every
            // window close request is consumed, so only a successful OK hides the dialog.
            selectionLabel.setText(I18NUtils.get("contest.select"));
            closeButton.setVisible(false);
            closeButton.setManaged(false);
            stage.setOnCloseRequest(event -> {
                event.consume();
            });
        }
    }

    /**
     * SERIAL, BLANK and RST leave the first field locked. GRID and CALL prefill it from the
     * MY_GRIDSQUARE and STATION_CALLSIGN preferences, and any other choice leaves it empty.
     */
    public void onOneAction() {
        int selected = oneCombo.getSelectionModel().getSelectedIndex();

        oneField.setDisable(false);

        if (selected == ContestUtils.OneOption.SERIAL.ordinal() ||
            selected == ContestUtils.OneOption.BLANK.ordinal() || 
            selected == ContestUtils.OneOption.RST.ordinal()) {
            oneField.setDisable(true);
        }

        // Only one slot may send the serial number: when slot two already has SERIAL, slot one is
        // switched to BLANK.
        if (selected == ContestUtils.OneOption.SERIAL.ordinal() && twoCombo.getSelectionModel().getSelectedIndex() == ContestUtils.TwoOption.SERIAL.ordinal()) {
            oneCombo.getSelectionModel().select(ContestUtils.OneOption.BLANK.ordinal());
            oneField.setDisable(true);
        }

        // `selected` still holds the original index here, so a SERIAL choice bumped to BLANK
        // matches neither prefill below and stays empty.
        oneField.setText("");

        if (selected == ContestUtils.OneOption.GRID.ordinal()) {
            oneField.setText(PreferUtils.get("MY_GRIDSQUARE"));
        } else if (selected == ContestUtils.OneOption.CALL.ordinal()) {
            oneField.setText(PreferUtils.get("STATION_CALLSIGN"));
        }
    }

    /**
     * SERIAL and BLANK lock the second field. Clashes with slot one's serial or with slot three's
     * option reset slot two to BLANK, and the remaining choices prefill the field.
     */
    public void onTwoAction() {
        int selected = twoCombo.getSelectionModel().getSelectedIndex();

        twoField.setDisable(false);

        if (selected == ContestUtils.TwoOption.SERIAL.ordinal() || selected == ContestUtils.TwoOption.BLANK.ordinal()) {
            twoField.setDisable(true);
        }
        // Mirrors the check in onOneAction from the other side; the field is already locked
        // because SERIAL disabled it above.
        if (selected == ContestUtils.TwoOption.SERIAL.ordinal() && oneCombo.getSelectionModel().getSelectedIndex() == ContestUtils.OneOption.SERIAL.ordinal()) {
            twoCombo.getSelectionModel().select(ContestUtils.TwoOption.BLANK.ordinal());
        }

        int threeSelected = threeCombo.getSelectionModel().getSelectedIndex();

        // Options from different enums clash when their constant names match, e.g. CQZ in slot two
        // and CQZ in slot three; slot two then drops to BLANK, empty and locked.
        if (threeSelected > -1 && ContestUtils.TwoOption.values()[selected].name().equals(ContestUtils.ThreeOption.values()[threeSelected].name())) {
            twoCombo.getSelectionModel().select(ContestUtils.TwoOption.BLANK.ordinal());
            twoField.setText("");
            twoField.setDisable(true);
            return;
        }
        twoField.setText("");

        // Zone prefills come from the station's own country and are skipped when that is unknown,
        // leaving the field empty.
        if (selected == ContestUtils.TwoOption.CQZ.ordinal() && myCountry != null) {
            twoField.setText(String.valueOf(myCountry.getCqZone()));
        } else if (selected == ContestUtils.TwoOption.ITUZ.ordinal() && myCountry != null) {
            twoField.setText(String.valueOf(myCountry.getItuZone()));
        } else if (selected == ContestUtils.TwoOption.NAME.ordinal()) {
            twoField.setText(PreferUtils.get("OPERATOR_NAME"));
        } else if (selected == ContestUtils.TwoOption.GRID.ordinal()) {
            // A grid already sent in slot one makes slot two drop to BLANK instead of repeating
            // the grid.
            if (oneCombo.getSelectionModel().getSelectedIndex() == ContestUtils.OneOption.GRID.ordinal()) {
                twoCombo.getSelectionModel().select(ContestUtils.TwoOption.BLANK.ordinal());
            } else {
                twoField.setText(PreferUtils.get("MY_GRIDSQUARE"));
            }
        }
    }

    /**
     * BLANK locks the third field. A choice whose name matches slot two's option resets slot three
     * to BLANK, and the rest prefill the field.
     */
    public void onThreeAction() {
        int selected = threeCombo.getSelectionModel().getSelectedIndex();
        threeField.setDisable(false);

        if (selected == ContestUtils.ThreeOption.BLANK.ordinal()) {
            threeField.setDisable(true);
        }
        
        int twoSelected = twoCombo.getSelectionModel().getSelectedIndex();

        if (twoSelected > -1 && ContestUtils.TwoOption.values()[twoSelected].name().equals(ContestUtils.ThreeOption.values()[selected].name())) {
            threeCombo.getSelectionModel().select(ContestUtils.ThreeOption.BLANK.ordinal());
            threeField.setText("");
            threeField.setDisable(true);
            return;
        }

        if (selected == ContestUtils.ThreeOption.CQZ.ordinal() && myCountry != null) {
            threeField.setText(String.valueOf(myCountry.getCqZone()));
        } else if (selected == ContestUtils.ThreeOption.ITUZ.ordinal() && myCountry != null) {
            threeField.setText(String.valueOf(myCountry.getItuZone()));
        } else if (selected == ContestUtils.ThreeOption.NAME.ordinal()) {
            threeField.setText(PreferUtils.get("OPERATOR_NAME"));
        } else {
            // Every other choice, including CQZ or ITUZ with no known country, leaves a single
            // space in the field.
            threeField.setText(" ");
        }
    }

    /**
     * JavaFX allows initModality and initOwner only before the stage is first shown, so this must
     * run before the dialog opens.
     */
    public void setStage(Stage stage) {
        this.stage = stage;

        this.stage.setTitle(I18NUtils.get("app.menu.contest"));
        // Window-modal to the main application stage, so that window takes no input while the
        // dialog is open.
        this.stage.initModality(Modality.WINDOW_MODAL);
        this.stage.initOwner(App.getStage());

        FXUtils.setStageSize(this.stage, 620, 540);
    }

    /**
     * Clearing the items also clears the name selection, so onNameAction will find nothing
     * selected.
     */
    public void onLetterAction() {
        List<ContestType> cts = ContestUtils.getContestTypesForLetter(letterCombo.getSelectionModel().getSelectedItem());
        nameCombo.getItems().clear();
        nameCombo.getItems().addAll(cts);
    }

    /**
     * Copies the chosen type's id into the id field, or empties the field when nothing is chosen.
     */
    public void onNameAction() {
        if (nameCombo.getSelectionModel().getSelectedItem() != null) {
            idField.setText(nameCombo.getSelectionModel().getSelectedItem().getId());
        } else {
            idField.setText("");
        }
    }

    /**
     * Gathers every problem into one message and shows it in a single alert. Only when there are
     * none does it build the options and save.
     */
    public void onOkAction() {
        StringBuilder errors = new StringBuilder();

        // A type is required: in select mode a name must be chosen, and in new mode a new id must
        // be entered; getIfPresent returning null counts as empty.
        if (
            (
                !selectionField.isVisible() &&
                selectRadio.isSelected() &&
                nameCombo.getSelectionModel().getSelectedIndex() == -1
            ) ||
            (
                newRadio.isSelected() &&
                FXUtils.getIfPresent(newIdField) == null
            )
        ) {
            errors.append(I18NUtils.get("contest.contest_required"));
            errors.append("\n");
        } else if (!selectionField.isVisible() && 
                   newRadio.isSelected() &&
                   FXUtils.getIfPresent(newIdField) != null &&
                   FXUtils.getIfPresent(newIdField).contains(" ")) {
            // A new id containing a space is rejected, e.g. "MY TEST", while "MYTEST" passes.
            errors.append(I18NUtils.get("contest.contest_id_invalid"));
            errors.append("\n");
        }

        ContestOptions contestOptions = new ContestOptions();

        int oneIndex = oneCombo.getSelectionModel().getSelectedIndex();
        int twoIndex = twoCombo.getSelectionModel().getSelectedIndex();
        int threeIndex = threeCombo.getSelectionModel().getSelectedIndex();

        // A combo with no selection (index -1) is reported as an invalid exchange.
        String oneName = oneIndex < 0 ? null : ContestUtils.OneOption.values()[oneIndex].name();
        String twoName = twoIndex < 0 ? null : ContestUtils.TwoOption.values()[twoIndex].name();
        String threeName = threeIndex < 0 ? null : ContestUtils.ThreeOption.values()[threeIndex].name();

        // Each exchange value is checked against the rules for its option's constant name; an
        // empty field reaches the check as whatever getIfPresent returns.
        if (oneIndex < 0 || !ValidFieldUtils.isValidByName(oneName, FXUtils.getIfPresent(oneField))) {
            errors.append(String.format(I18NUtils.get("contest.exchange_invalid"), 1));
            errors.append("\n");
        }
        if (twoIndex < 0 || !ValidFieldUtils.isValidByName(twoName, FXUtils.getIfPresent(twoField))) {
            errors.append(String.format(I18NUtils.get("contest.exchange_invalid"), 2));
            errors.append("\n");
        }
        if (threeIndex < 0 || !ValidFieldUtils.isValidByName(threeName, FXUtils.getIfPresent(threeField))) {
            errors.append(String.format(I18NUtils.get("contest.exchange_invalid"), 3));
            errors.append("\n");
        }

        // StringBuilder.isEmpty needs Java 15 or later.
        if (!errors.isEmpty()) {
            AlertUtils.showError(I18NUtils.get("alert.error"), errors.toString());
            return;
        }

        // The indices are non-negative here, because any negative index added an error and the
        // method returned above.
        contestOptions.setOne(ContestUtils.OneOption.values()[oneIndex].name());
        contestOptions.setTwo(ContestUtils.TwoOption.values()[twoIndex].name());
        contestOptions.setThree(ContestUtils.ThreeOption.values()[threeIndex].name());
        contestOptions.setOneDefault(FXUtils.getIfPresent(oneField));
        contestOptions.setTwoDefault(FXUtils.getIfPresent(twoField));
        contestOptions.setThreeDefault(FXUtils.getIfPresent(threeField));

        // The log controller is told to refresh its contest profile even when nothing was saved;
        // the dialog hides only when the save went ahead.
        boolean proceed = onOkCabrilloAction(contestOptions);
        ControllerRegistry.getInstance().getLogController().onContestProfileAction();
        if (proceed) {
            stage.hide();
        }
    }

    /**
     * Returns false without saving when no id can be found. Otherwise it resolves the type, copies
     * every table row into the contest, stores it and returns true.
     */
    public boolean onOkCabrilloAction(ContestOptions contestOptions) {
        String id = null;
        String name = null;

        // With a locked type the stored id is reused and the name stays null. In select mode the
        // id and name come from the pickers, and in new mode the new id serves as both.
        if (!selectionField.isVisible()) {
            if (!newRadio.isSelected()) {
                id = FXUtils.getIfPresent(idField);
                // Reached from onOkAction only after its check that a name is selected in select
                // mode.
                name = nameCombo.getSelectionModel().getSelectedItem().toString();
            } else {
                id = FXUtils.getIfPresent(newIdField);
                name = id;
            }
        } else {
            id = contest.getContestTypeId();
        }
        if (id == null) {
            return false;
        }

        // The type's id returned here, not the id that was typed, is what the contest stores.
        ContestType contestType = ContestUtils.contestTypeInDb(id, name);
        contest.setContestTypeId(contestType.getId());
        contest.setContestOptions(contestOptions);

        // Rows are matched by their internal name, so renaming a row in initialiseFields must be
        // matched here; unknown names are ignored.
        for (ContestView v : cabriList) {
            switch (v.getName()) {
                case "operator":
                    contest.setOperator(v.getValue());
                    break;
                case "band":
                    contest.setBand(v.getValue());
                    break;
                case "mode":
                    contest.setMode(v.getValue());
                    break;
                case "power":
                    contest.setPower(v.getValue());
                    break;
                case "overlay":
                    contest.setOverlay(v.getValue());
                    break;
                case "station":
                    contest.setStation(v.getValue());
                    break;
                case "assisted":
                    contest.setAssisted(v.getValue());
                    break;
                case "time":
                    contest.setTimeCategory(v.getValue());
                    break;
                case "transmitter":
                    contest.setTransmitter(v.getValue());
                    break;
                case "operators":
                    contest.setOperators(v.getValue());
                    break;
                case "soapbox":
                    contest.setSoapbox(v.getValue());
                    break;
                case "certificate":
                    contest.setCertificateText(v.getValue());
                    break;
                case "claimed_score":
                    // A non-integer score is saved as null rather than rejected.
                    contest.setClaimedScore(getClaimedScore(v.getValue()));
                    break;
                case "club":
                    contest.setClub(v.getValue());
                    break;
                case "location":
                    contest.setLocation(v.getValue());
                    break;
                case "address":
                    contest.setAddress(v.getValue());
                    break;
            }
        }

        try {
            // The contest is updated first, then the QSO profile activity is set to the contest
            // profile for this contest's id.
            Access.getContestAccess().update(contest);
            Access.getQSOAccess().updateQSOProfileActivity(Profile.CONTEST.ordinal(), contest.getId());
        } catch (Exception e) {
            // Any failure in either step is rethrown as AppException with the original message and
            // cause.
            throw new AppException(e.getMessage(), e);
        }

        return true;
    }

    /**
     * Parses only text that ValidUtils.isInteger accepts, e.g. "250" gives 250, while "" or "abc"
     * gives null.
     */
    private Integer getClaimedScore(String v) {
        return ValidUtils.isInteger(v) ? Integer.parseInt(v) : null;
    }

    /**
     * Hides the dialog without saving; table edits live only in cabriList, so the stored contest
     * keeps its old values.
     */
    public void onCloseAction() {
        stage.hide();
    }

    /**
     * One table row: the internal name is the key used by the cell editors and the save loop,
     * field is the localised label shown, and value is the editable text.
     */
    public static class ContestView {
        private String name;
        /**
         * Exposed through fieldProperty() so PropertyValueFactory binds the label column to it.
         */
        private final StringProperty field;
        /**
         * Bound to the value column; setValue updates the displayed cell as well.
         */
        private final StringProperty value;

        public ContestView(String name, String field, String value) {
            this.name = name;
            this.field = new SimpleStringProperty(field);
            this.value = new SimpleStringProperty(value);
        }

        public StringProperty fieldProperty() {
            return field;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public StringProperty valueProperty() {
            return value;
        }
        
        public String getField() {
            return field.get();
        }
        
        public String getValue() {
            return value.get();
        }
        
        public void setValue(String value) {
            this.value.set(value);
        }
    }
}
