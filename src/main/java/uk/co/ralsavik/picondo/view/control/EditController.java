/*
 * Backs a modal window for editing one QSO record as a two-column table of label and value rows.
 * Each row is identified by an internal name, and the editor in each value cell is chosen by the
 * row's position. Edits are checked when committed and put back to the old value if they fail.
 * Saving copies every row into the QSO entity, writes it through the QSO data access, and then, on
 * the FX thread, redraws the map if needed and refreshes the activity, search and list
 * controllers. Previous and Next save the current record first, then load the neighbouring row of
 * the log list into the same window.
 */
package uk.co.ralsavik.picondo.view.control;

import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.App;
import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.entity.Profile;
import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.pojo.ModeSubmode;
import uk.co.ralsavik.picondo.model.util.MapViewUtils;
import uk.co.ralsavik.picondo.model.util.ModeUtils;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.model.util.TimeUtils;
import uk.co.ralsavik.picondo.model.util.ValidFieldUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;
import uk.co.ralsavik.picondo.view.util.FXUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;

/**
 * Controller for the edit window; setStage must run before setQsoId, because loading a record sets
 * the stage title.
 */
public class EditController implements Initializable {

    private Stage stage;

    private QSO qso;

    /**
     * Values captured when a record is loaded: processQSO compares them to decide whether the map
     * needs redrawing, and uses the old call and date/time to find and remove the existing map
     * line and marker.
     */
    private String initialGrid;
    private LocalDateTime initialDateTime;
    private String initialCall;
    private String initialReceived;

    /**
     * Position of the edited QSO in the log list table; -1 means it has not yet been read from the
     * list controller, which setQsoId does only on the first load.
     */
    private int selectedIndex = -1;
    /**
     * Index of the last row in the log list, used to disable the Next button at the end of the
     * list.
     */
    private int lastIndex;

    /**
     * One row per editable field, rebuilt on every load; the order rows are added in
     * initialiseFields fixes which row gets a combo box or date picker.
     */
    private final ObservableList<QSOView> qsoEdits = FXCollections.observableArrayList();

    private static final Logger LOGGER = LogManager.getLogger();

    @FXML
    private Button previousButton;

    @FXML
    private Button nextButton;

    @FXML
    private ImageView previousImage;

    @FXML
    private ImageView nextImage;

    @FXML
    private ImageView okImage;

    @FXML
    private ImageView cancelImage;

    @FXML
    private TableView<QSOView> qsoTable;

    @FXML
    private TableColumn<QSOView, String> fieldColumn;

    @FXML
    private TableColumn<QSOView, String> valueColumn;

    @FXML
    private Button okButton;

    @FXML
    private Button cancelButton;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        okImage.setImage(FXUtils.getSmallImage("check"));
        cancelImage.setImage(FXUtils.getSmallImage("circle-x"));
        previousImage.setImage(FXUtils.getSmallImage("arrow-left"));
        nextImage.setImage(FXUtils.getSmallImage("arrow-right"));

        qsoTable.setItems(qsoEdits);
        qsoTable.setEditable(true);
        qsoTable.setFixedCellSize(35);
        qsoTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        fieldColumn.setEditable(false);
        // The label column reads QSOView.fieldProperty and is read-only; only the value column can
        // be edited.
        fieldColumn.setCellValueFactory(new PropertyValueFactory<>("field"));

        valueColumn.setCellValueFactory(new PropertyValueFactory<>("value"));
        valueColumn.setEditable(true);
        // Each cell creates its editor lazily on first edit and reuses it afterwards; which editor
        // it shows depends only on the row index, not on the row's name.
        valueColumn.setCellFactory(column -> {
            return new TableCell<>() {

                private TextField textField;
                private ComboBox<String> comboBox;
                private DatePicker datePicker;

                @Override
                public void startEdit() {
                    if (!isEmpty()) {
                        super.startEdit();
                        if (isComboBoxCell()) {
                            if (comboBox == null) {
                                comboBox = new ComboBox<>();
                                // The mode list comes from the MODES preference as comma-separated
                                // text, falling back to the built-in default list; it is read once
                                // per cell, when the combo box is first created.
                                String[] modes = PreferUtils.get("MODES", "USB,LSB,FT8,FT4,CW,FM,AM").split(",");
                                comboBox.getItems().addAll(modes);
                                comboBox.setOnAction(event -> commitEdit(comboBox.getValue()));
                            }
                            // If the current value is not one of the listed modes, the combo box
                            // keeps whatever it last showed rather than being cleared.
                            if (comboBox.getItems().contains(getItem())) {
                                comboBox.setValue(getItem());
                            }
                            setText(null);
                            setGraphic(comboBox);
                        } else if (isDatePickerCell()) {
                            if (datePicker == null) {
                                datePicker = new DatePicker();
                                datePicker.setConverter(new TimeUtils.IsoDateConverter());
                                // LocalDate.toString gives ISO form, e.g. 2-digit month and day,
                                // which is the form LocalDate.parse reads back in startEdit,
                                // updateItem and processQSO.
                                datePicker.setOnAction(event -> commitEdit(datePicker.getValue().toString()));
                            }
                            datePicker.setValue(LocalDate.parse(getItem()));
                            setText(null);
                            setGraphic(datePicker);
                        } else {
                            if (textField == null) {
                                textField = new TextField(getItem());
                                textField.setOnAction(event -> commitEdit(textField.getText()));
                                // Losing focus commits as well as pressing Enter, so clicking
                                // elsewhere does not discard typed text.
                                textField.focusedProperty().addListener((obs, wasFocused, isNowFocused) -> {
                                    if (!isNowFocused) {
                                        commitEdit(textField.getText());
                                    }
                                });
                            }
                            textField.setText(getItem());
                            setText(null);
                            setGraphic(textField);
                        }
                    }
                }

                @Override
                public void cancelEdit() {
                    // Restores plain text display of the unchanged item and removes the editor
                    // graphic.
                    super.cancelEdit();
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
                        // A cell can be refreshed while it is editing; the editor stays shown and
                        // takes the new item so it does not fall back to plain text mid-edit.
                        if (isEditing()) {
                            if (isComboBoxCell()) {
                                comboBox.setValue(item);
                                setText(null);
                                setGraphic(comboBox);
                            } else if (isDatePickerCell()) {
                                datePicker.setValue(LocalDate.parse(item));
                                setText(null);
                                setGraphic(datePicker);
                            } else {
                                textField.setText(item);
                                setText(null);
                                setGraphic(textField);
                            }
                        } else {
                            setText(item);
                            setGraphic(null);
                        }
                    }
                }

                // Index 2 is the mode row and index 3 the date row only because initialiseFields
                // always adds call, freq, mode and qso_date first; reordering those rows would
                // attach the wrong editors.
                private boolean isComboBoxCell() {
                    return getIndex() == 2; // Mode Field
                }

                private boolean isDatePickerCell() {
                    return getIndex() == 3; // QSO Date Field
                }
            };
        });

        // Runs one check per field name in an else-if chain; a value that fails is replaced by the
        // old one, so the row keeps its last good value. For example, tx_pwr set to 12.5 fails the
        // integer check and reverts, and a call of two characters after trimming reverts as too
        // short.
        valueColumn.setOnEditCommit(event -> {
            QSOView row = event.getRowValue();
            if (row.getName().equals("tx_pwr")
                    && !ValidUtils.isInteger(event.getNewValue())) {
                row.setValue(event.getOldValue());
            } else if (row.getName().equals("freq")
                    && !ValidUtils.isDouble(event.getNewValue())) {
                row.setValue(event.getOldValue());
            } else if (row.getName().equals("gridsquare") &&
                    !ValidUtils.isValidGridsquareOrNone(event.getNewValue())) {
                row.setValue(event.getOldValue());
            } else if (row.getName().equals("call") &&
                    (ValidUtils.getIfPresent(event.getNewValue()) == null
                    || event.getNewValue().trim().length() < 3)) {
                row.setValue(event.getOldValue());
            } else if ((row.getName().equals("rst_sent") || row.getName().equals("rst_rcvd")) &&
                   (ValidUtils.getIfPresent(event.getNewValue()) == null ||
                    !ValidUtils.isValidRST(event.getNewValue()))) {
                row.setValue(event.getOldValue());
            } else if (row.getName().equals("qso_date") &&
                    (ValidUtils.getIfPresent(event.getNewValue()) == null ||
                     !ValidUtils.isValidDateNotFuture(event.getNewValue()))) {
                row.setValue(event.getOldValue());
            } else if (row.getName().equals("time_on") &&
                    (ValidUtils.getIfPresent(event.getNewValue()) == null ||
                        !ValidUtils.isValidTime(event.getNewValue()))) {
                row.setValue(event.getOldValue());
            } else if ((row.getName().equals("stx") || row.getName().equals("srx")) &&
                    !ValidFieldUtils.isValidSerialNumber(event.getNewValue())) {
                row.setValue(event.getOldValue());
            } else if ((row.getName().equals("my_xota_ref") || row.getName().equals("xota_ref")) &&
                    event.getNewValue().contains(" ")) {
                row.setValue(event.getOldValue());
            } else if (row.getName().equals("gridsquare") || row.getName().equals("call")
                    || row.getName().equals("my_xota_ref") || row.getName().equals("xota_ref")) {
                row.setValue(event.getNewValue().toUpperCase());
            } else {
                row.setValue(event.getNewValue());
            }
        });
    }

    /**
     * Initialise the fields with any data from the QSO Object.
     */
    private void initialiseFields() {
        // Null entity values are shown as empty strings so every row has text; the mode row shows
        // the combined mode and submode text from ModeUtils.
        String displayedMode = ModeUtils.getDisplayedMode(qso);
        qsoEdits.add(new QSOView("call", I18NUtils.get("edit.callsign"), qso.getCall()));
        qsoEdits.add(new QSOView("freq", I18NUtils.get("edit.freq"), qso.getFreq()));
        qsoEdits.add(new QSOView("mode", I18NUtils.get("edit.mode"), displayedMode));
        qsoEdits.add(new QSOView("qso_date", I18NUtils.get("edit.date"), qso.getQsoDate() != null ? String.valueOf(qso.getQsoDate()) : ""));
        qsoEdits.add(new QSOView("time_on", I18NUtils.get("edit.time"), qso.getTimeOn() != null ? String.valueOf(qso.getTimeOn()) : ""));
        qsoEdits.add(new QSOView("rst_sent", I18NUtils.get("edit.sent"), qso.getRstSent()));
        qsoEdits.add(new QSOView("rst_rcvd", I18NUtils.get("edit.rcvd"), qso.getRstRcvd()));
        qsoEdits.add(new QSOView("name", I18NUtils.get("edit.name"), qso.getName() != null ? qso.getName() : ""));
        qsoEdits.add(new QSOView("qth", I18NUtils.get("edit.qth"), qso.getQth() != null ? qso.getQth() : ""));
        // The state row appears only for QSOs whose DXCC value is 291, 1 or 150.
        if (qso.getDxcc() == 291 || qso.getDxcc() == 1 || qso.getDxcc() == 150) {
            qsoEdits.add(new QSOView("state", I18NUtils.get("edit.state"), qso.getState() != null ? qso.getState() : ""));
        }
        qsoEdits.add(new QSOView("gridsquare", I18NUtils.get("edit.grid"), qso.getGridsquare() != null ? qso.getGridsquare() : ""));
        qsoEdits.add(new QSOView("tx_pwr", I18NUtils.get("edit.pwr"), qso.getTxPwr() != null ? String.valueOf(qso.getTxPwr()) : ""));
        qsoEdits.add(new QSOView("comment", I18NUtils.get("edit.comment"), qso.getComment() != null ? qso.getComment() : ""));
        // The profile id is compared to the ordinal of Profile.CONTEST: equal adds the exchange
        // and serial number rows, a higher id adds both reference rows, and a lower one shows the
        // other station's reference only when it is already set.
        if (qso.getProfileId() == Profile.CONTEST.ordinal()) {
            qsoEdits.add(new QSOView("exch_sent", I18NUtils.get("edit.exch_sent"), qso.getStxString() != null ? qso.getStxString() : ""));
            qsoEdits.add(new QSOView("exch_rcvd", I18NUtils.get("edit.exch_rcvd"), qso.getSrxString() != null ? qso.getSrxString() : ""));
            qsoEdits.add(new QSOView("stx", I18NUtils.get("edit.stx"), qso.getStx() != null ? String.valueOf(qso.getStx()) : ""));
            qsoEdits.add(new QSOView("srx", I18NUtils.get("edit.srx"), qso.getSrx() != null ? String.valueOf(qso.getSrx()) : ""));
        } else if (qso.getProfileId() > Profile.CONTEST.ordinal()) {
            qsoEdits.add(new QSOView("my_xota_ref", I18NUtils.get("edit.my_xota_ref"), qso.getMyXotaRef() != null ? qso.getMyXotaRef() : ""));
            qsoEdits.add(new QSOView("xota_ref", I18NUtils.get("edit.xota_ref"), qso.getXotaRef() != null ? qso.getXotaRef() : ""));
        } else if (qso.getXotaRef() != null) {
            qsoEdits.add(new QSOView("xota_ref", I18NUtils.get("edit.xota_ref"), qso.getXotaRef() != null ? qso.getXotaRef() : ""));
        }
        // Remember the initial values to detect changes affecting the map
        initialGrid = ValidUtils.getIfPresent(qso.getGridsquare()) != null ? qso.getGridsquare() : null;
        initialDateTime = qso.getQsoDate().atTime(qso.getTimeOn());
        initialCall = qso.getCall();
        initialReceived = qso.getRstRcvd();
    }

    /**
     * Saving with neither flag keeps selectedIndex unchanged, so the same record is reloaded; the
     * hide is queued after processQSO's own runLater, which runs first, so the refresh finishes
     * before the window closes.
     */
    public void onOKAction() {
        processQSO(false, false);
        Platform.runLater(() -> onCancelAction());
    }

    /**
     * Processes the QSO updating fields as required, then refreshes the map and views.
     * @param isPrevious Previous QSO has been requested.
     * @param isNext Next QSO has been requested.
     */
    private void processQSO(boolean isPrevious, boolean isNext) {
        // Copies each row back by its internal name; rows that were not added for this record,
        // such as state or stx, are skipped, leaving those entity fields untouched.
        for (QSOView v : qsoEdits) {
            switch (v.getName()) {
                case "call":
                    qso.setCall(v.getValue());
                    break;
                case "name":
                    qso.setName(v.getValue());
                    break;
                case "rst_sent":
                    qso.setRstSent(v.getValue());
                    break;
                case "rst_rcvd":
                    qso.setRstRcvd(v.getValue());
                    break;
                case "qth":
                    qso.setQth(v.getValue());
                    break;
                case "gridsquare":
                    qso.setGridsquare(v.getValue());
                    break;
                case "freq":
                    qso.setFreq(v.getValue());
                    break;
                case "mode":
                    // If the text yields no mode the entity keeps its old mode, but the submode is
                    // always overwritten, being cleared when none is found.
                    ModeSubmode modeSubmode = ModeUtils.getModeSubmode(v.getValue());
                    if(modeSubmode.hasMode()) {
                        qso.setMode(modeSubmode.getMode());
                    }
                    if(modeSubmode.hasSubmode()) {
                        qso.setSubMode(modeSubmode.getSubmode());
                    } else {
                        qso.setSubMode(null);
                    }
                    break;
                case "tx_pwr":
                    // Anything that is not an integer, including an empty string, is stored as
                    // null rather than rejected.
                    qso.setTxPwr(ValidUtils.isInteger(v.getValue()) ? Integer.parseInt(v.getValue()) : null);
                    break;
                case "comment":
                    qso.setComment(v.getValue());
                    break;
                case "state":
                    qso.setState(v.getValue());
                    break;
                case "qso_date":
                    // The off date and off time are set equal to the on values, so an edit never
                    // leaves them out of step.
                    qso.setQsoDate(LocalDate.parse(v.getValue()));
                    qso.setQsoDateOff(qso.getQsoDate());
                    break;
                case "time_on":
                    qso.setTimeOn(LocalTime.parse(v.getValue()));
                    qso.setTimeOff(qso.getTimeOn());
                    break;
                case "exch_sent":
                    qso.setStxString(v.getValue());
                    break;
                case "exch_rcvd":
                    qso.setSrxString(v.getValue());
                    break;
                case "stx":
                    qso.setStx(ValidUtils.isInteger(v.getValue()) ? Integer.parseInt(v.getValue()) : null);
                    break;
                case "srx":
                    qso.setSrx(ValidUtils.isInteger(v.getValue()) ? Integer.parseInt(v.getValue()) : null);
                    break;
                case "my_xota_ref":
                    qso.setMyXotaRef(v.getValue());
                    break;
                case "xota_ref":
                    qso.setXotaRef(v.getValue());
                    break;
            }
        }
        // Any failure while writing is rethrown as the unchecked AppException with the same
        // message, so the map and list refresh below is never queued.
        try {
            Access.getQSOAccess().update(qso); // Update
        } catch (Exception e) {
            throw new AppException(e.getMessage(), e);
        }
        // The refresh runs on the FX application thread because it changes the map, other
        // controllers and the table selection.
        Platform.runLater(() -> {
                // Update map line if any grid location or call sign or rstRcvd or date/time has been updated
                if ((!qso.getGridsquare().isBlank() && !qso.getGridsquare().equals(initialGrid)) ||
                        // Grid removed where previous one was set
                        (ValidUtils.getIfPresent(initialGrid) != null && ValidUtils.getIfPresent(qso.getGridsquare()) == null) ||
                        // New Call is filled in
                        (!qso.getCall().isBlank() && !qso.getCall().equals(initialCall)) ||
                        // New Received is filled in
                        (!qso.getRstRcvd().isBlank() && !qso.getRstRcvd().equals(initialReceived)) ||
                        // Datetime is different
                        (!qso.getQsoDate().atTime(qso.getTimeOn()).equals(initialDateTime))) {
                    int qsosOnMap = PreferUtils.getInt("QSOS_ON_MAP");
                    // Only QSOs within the map window are redrawn; with QSOS_ON_MAP at 7, a QSO is
                    // redrawn only if its date is after the day seven days before today.
                    if (qso.getQsoDate().isAfter(LocalDate.now().minusDays(qsosOnMap))) { // Map
                        // Remove map line and marker
                        MapViewUtils.removeLine(initialCall, initialDateTime);
                        MapViewUtils.removeStationMarker(initialCall, initialDateTime);
                        // With no grid left, the old line and marker are removed and nothing new
                        // is drawn.
                        if (ValidUtils.getIfPresent(qso.getGridsquare()) != null) {
                            // Draw map line
                            MapViewUtils.addLine(qso.getCall(), qso.getQsoDate().atTime(qso.getTimeOn()), qso.getGridsquare());
                            // Draw station marker
                            MapViewUtils.addOtherStationMarker(
                                    qso.getCall(),
                                    qso.getName(),
                                    qso.getGridsquare(),
                                    qso.getQsoDate().atTime(qso.getTimeOn()),
                                    qso.getRstRcvd(),
                                    null,
                                    qso.getMode()
                            );
                        }
                    }
                }

                // Update activity container
                ControllerRegistry.getInstance().getActivityController().updateDays(PreferUtils.getInt("ACTIVITY_COUNT_DAYS", 1));
                // Update search combo boxes
                ControllerRegistry.getInstance().getSearchController().populateComboBoxes();
                // Refresh the Logs
                ControllerRegistry.getInstance().getListController().setSelectedItem(qso, selectedIndex);

                // Use the row position in the QSO list to work out which QSO to pick up next
                if (isNext) {
                    selectedIndex++;
                } else if (isPrevious) {
                    selectedIndex--;
                }
                // After the move, the id is read from the log table row at the new index and
                // loaded into this window, and that row is selected in the list so both views
                // agree.
                long id = ControllerRegistry.getInstance().getListController()
                        .getLogTable().getItems().get(selectedIndex).getId();
                // Load the selected QSO into the Edit window
                setQsoId(id);
                // Refresh the Selected Row of the QSO List
                ControllerRegistry.getInstance().getListController()
                        .getLogTable().getSelectionModel().clearAndSelect(selectedIndex);
            });
    }

    public void onCancelAction() {
        // Hiding keeps the stage and controller, so the window can be shown again with another
        // record.
        stage.hide();
    }

    public void onPreviousAction() {
        processQSO(true, false);
    }

    public void onNextAction() {
        processQSO(false, true);
    }

    /**
     * Clears the rows before looking up the record; if no QSO has that id the table stays empty
     * and the previous entity and title are kept.
     */
    public void setQsoId(long qsoId) {
        try {
            qsoEdits.clear();
            Optional<QSO> oQso = Access.getQSOAccess().findById(qsoId);
            if (oQso.isPresent()) {
                qso = oQso.get();
                initialiseFields();
                stage.setTitle(String.format("%s %s", I18NUtils.get("edit.qso_with"), qso.getCall()));
            }
        } catch (Exception e) {
            throw new AppException(e.getMessage(), e);
        }
        // Reads the list position only on the first load; later loads rely on processQSO moving
        // selectedIndex itself.
        if (selectedIndex == -1) {
            updateNavigation();
        }
        // Disables Previous on the first row and Next on the last; for a list of 5 rows lastIndex
        // is 4.
        this.previousButton.setDisable(selectedIndex == 0);
        this.nextButton.setDisable(selectedIndex == lastIndex);
    }

    private void updateNavigation() {
        // The list controller's selected index and the log table size are read together so both
        // refer to the same list.
        selectedIndex = ControllerRegistry.getInstance().getListController().getSelectedIndex();
        lastIndex = ControllerRegistry.getInstance().getListController().getLogTable().getItems().size() -1;
    }

    /**
     * Makes the window modal to the main application window and sets its starting and minimum size
     * to 510 by 500.
     */
    public void setStage(Stage stage) {
        this.stage = stage;
        this.stage.initModality(Modality.WINDOW_MODAL);
        this.stage.initOwner(App.getStage());
        // Escape is caught by a filter and consumed before any control can handle it, and closes
        // the window without saving.
        this.stage.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                e.consume();
                stage.close();
            }
        });
        this.stage.setMinWidth(510);
        this.stage.setMinHeight(500);
        this.stage.setWidth(510);
        this.stage.setHeight(500);
    }

    /**
     * One table row: name is the internal key used by validation and processQSO, field is the
     * translated label shown to the user, and value is the text being edited.
     */
    public static class QSOView {

        // Column Name
        private String name;
        // Field Name
        private final StringProperty field;
        // Field Value
        private final StringProperty value;

        /**
         * The label and value are wrapped in properties so the table columns, bound through
         * PropertyValueFactory, update when setValue is called.
         */
        public QSOView(String name, String field, String value) {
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
