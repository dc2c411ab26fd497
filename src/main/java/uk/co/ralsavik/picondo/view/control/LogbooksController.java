/*
 * Shows the logbooks that have activity in the year picked on a spinner, and drives the toolbar
 * actions to create, open, rename and delete them. The list in logbookList backs the table, and
 * the total field repeats its size. Each change of selection or year goes back through
 * applySelectionStates or updateLogbooks, so the button states and the counts stay in step.
 * Opening a logbook and the work done after a delete are passed to the app controller through
 * ControllerRegistry. Deletes run on a background Task, and the table is only changed on the FX
 * thread once the delete succeeds.
 */
package uk.co.ralsavik.picondo.view.control;

import java.net.URL;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.App;
import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.entity.Logbook;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.view.data.LogbookData;
import uk.co.ralsavik.picondo.view.util.AlertUtils;
import uk.co.ralsavik.picondo.view.util.FXUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;
import uk.co.ralsavik.picondo.view.util.LogbookUtils;

public class LogbooksController implements Initializable, AlertUtils.Callback {

    /**
     * Rows shown in the table; the same instance is handed to setItems, so any add or remove here
     * redraws the table and changes getTotalLogbooks.
     */
    private final ObservableList<LogbookData> logbookList = FXCollections.observableArrayList();

    private static final Logger LOGGER = LogManager.getLogger();

    @FXML
    private ImageView newImage;
    @FXML
    private ImageView openImage;
    @FXML
    private ImageView editImage;
    @FXML
    private ImageView deleteImage;

    @FXML
    private Button newButton;
    @FXML
    private Button openButton;
    @FXML
    private Button editButton;
    @FXML
    private Button deleteButton;

    @FXML
    private TableColumn<LogbookData, String> nameColumn;
    @FXML
    private TableColumn<LogbookData, String> countColumn;
    @FXML
    private TableColumn<LogbookData, String> updatedColumn;

    @FXML
    private TableView<LogbookData> logbooksTable;
    @FXML
    private Spinner<Integer> yearSpinner;
    @FXML
    private TextField totalField;

    @FXML
    private Tooltip logbookTooltip;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Years run from 1960 up to the current year and start on the current year, so the startup
        // load in initialize matches the spinner and refills the list.
        yearSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1960, LocalDate.now().getYear(), LocalDate.now().getYear()));
        yearSpinner.setEditable(true);
        // The new value always equals the spinner value, so updateLogbooks takes its reload branch
        // for each year the user picks.
        yearSpinner.valueProperty().addListener((obs, oldValue, newValue) -> updateLogbooks(newValue));
        nameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
        countColumn.setCellValueFactory(new PropertyValueFactory<>("count"));
        updatedColumn.setCellValueFactory(new PropertyValueFactory<>("updated"));

        logbooksTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        logbooksTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        // A double click on a row that holds data opens that logbook, just like the open button; a
        // double click on an empty filler row does nothing.
        logbooksTable.setRowFactory(tv -> {
            TableRow<LogbookData> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    onOpenAction();
                }
            });
            return row;
        });

        // Only changes of the focused selected item fire this listener, and each change recomputes
        // the button states and the tooltip.
        logbooksTable.getSelectionModel().selectedItemProperty().addListener(
                (obs, oldSelection, newSelection) -> applySelectionStates());

        // Non-blank names are drawn with an icon for the row item's profile id; blank or empty
        // cells clear both the text and the graphic so reused cells show nothing stale.
        nameColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null || item.isBlank()) {
                    setText(null);
                    setGraphic(null);
                } else {
                    final ImageView image = new ImageView();
                    final int profile = getTableRow().getItem().getProfileId();
                    image.setImage(FXUtils.getProfileImage(profile));
                    setGraphic(image);
                    setText(item);
                }
            }
        });

        countColumn.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null || item.isBlank()) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(item);
                }
            }
        });

        logbooksTable.setItems(logbookList);

        logbooksTable.getSelectionModel().select(0);
        logbooksTable.requestFocus();

        newImage.setImage(FXUtils.getMediumImage("folder-plus"));
        openImage.setImage(FXUtils.getMediumImage("folder-open"));
        editImage.setImage(FXUtils.getMediumImage("folder-pen"));
        deleteImage.setImage(FXUtils.getMediumImage("folder-x"));

        newButton.setTooltip(new Tooltip(I18NUtils.get("logbooks.new")));
        openButton.setTooltip(new Tooltip(I18NUtils.get("logbooks.open")));
        editButton.setTooltip(new Tooltip(I18NUtils.get("logbooks.edit")));
        deleteButton.setTooltip(new Tooltip(I18NUtils.get("logbooks.delete")));

        // Loads the current year, which is also the spinner's starting value; if nothing is found,
        // the Default logbook row is put in its place.
        updateLogbooks(LocalDate.now().getYear());
        totalField.setText(String.valueOf(logbookList.size()));

        applySelectionStates();
    }

    public int getSelectedYear() {
        return yearSpinner.getValue();
    }

    public int getTotalLogbooks() {
        return logbookList.size();
    }

    /**
     * The match on "Default" ignores case, so "default" or "DEFAULT" also locks the edit and
     * delete buttons.
     */
    private boolean defaultLogbookSelected() {
        ObservableList<LogbookData> logbooks = logbooksTable.getSelectionModel().getSelectedItems();
        for (LogbookData l : logbooks) {
            if (l.getName().equalsIgnoreCase("Default")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the focused selected row's entity back from the database by its id; orElseThrow throws
     * NoSuchElementException if that id is gone, and an SQLException is rethrown unchecked.
     */
    public Logbook getSingleSelectedLogbook() {
        try {
            return Access.getLogbookAccess().findById(logbooksTable.getSelectionModel().getSelectedItem().getId()).orElseThrow();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private boolean multipleLogbooksSelected() {
        return logbooksTable.getSelectionModel().getSelectedIndices().size() > 1;
    }

    private boolean singleLogbooksSelected() {
        return logbooksTable.getSelectionModel().getSelectedIndices().size() == 1;
    }

    private boolean noLogbooksSelected() {
        return logbooksTable.getSelectionModel().getSelectedIndices().isEmpty();
    }

    /**
     * Open is enabled only for exactly one row whose name differs from the stored current logbook.
     * Edit and delete need exactly one row and no Default row in the selection. The tooltip text
     * is singular for one row, is formatted with the count for more than one, and is removed when
     * nothing is selected.
     */
    private void applySelectionStates() {
        int count = logbooksTable.getSelectionModel().getSelectedIndices().size();

        openButton.setDisable(count != 1
                || logbooksTable.getSelectionModel().getSelectedItem().getName().equals(PreferUtils.get("CURRENT_LOGBOOK_NAME")));
        editButton.setDisable(defaultLogbookSelected() || count != 1);
        deleteButton.setDisable(count != 1 || defaultLogbookSelected());

        if (count == 1) {
            logbookTooltip.setText(String.format(I18NUtils.get("logbooks.count_tip")));
            logbooksTable.setTooltip(logbookTooltip);
        } else if (count > 1) {
            logbookTooltip.setText(String.format(I18NUtils.get("logbooks.counts_tip"), count));
            logbooksTable.setTooltip(logbookTooltip);
        } else {
            logbooksTable.setTooltip(null);
        }
    }

    /**
     * The row is added at the top only while the spinner shows the current year and no equal row
     * is already there, where equality is whatever LogbookData defines.
     */
    public void addLogbook(final Logbook logbook) {
        if (yearSpinner.getValueFactory().getValue().equals(LocalDate.now().getYear())
                && !logbookList.contains(LogbookData.fromLogbook(logbook))) {
            logbookList.addFirst(LogbookData.fromLogbook(logbook));
        }
    }

    public void updateLogbooks() {
        final int year = LocalDate.now().getYear();
        updateLogbooks(year);
    }

    /**
     * The list is reloaded only when the spinner shows the given year. Separately, if the list is
     * then empty and the year is the current one, the Default overview is added and the Default
     * logbook's date is set to now. With the spinner on 2021, updateLogbooks(2021) reloads 2021,
     * but updateLogbooks(2024) leaves the list as it was.
     */
    public void updateLogbooks(int year) {
        if (yearSpinner.getValueFactory().getValue().equals(year)) {
            logbookList.clear();
            logbookList.addAll(LogbookUtils.findLogbookOverview(year));
        }

        if (logbookList.isEmpty() && LocalDate.now().getYear() == year) {
            logbookList.add(LogbookUtils.findDefaultLogbookOverview());
            LogbookUtils.updateDefaultLogbookToNow();
        }

        totalField.setText(String.valueOf(logbookList.size()));
    }

    public void updateTotalLogbooks() {
        totalField.setText(String.valueOf(logbookList.size()));
    }

    public void onNewAction() {
        ControllerRegistry.getInstance().getAppController().onNewAction();
    }

    /**
     * When no current logbook name is stored it counts as "Default", so selecting Default then
     * does nothing. The switch is posted with runLater, and the open button is disabled at once
     * because the selected row is about to become current.
     */
    public void onOpenAction() {
        final LogbookData selectedLogbook = logbooksTable.getSelectionModel().getSelectedItem();
        final String currentName = PreferUtils.get("CURRENT_LOGBOOK_NAME", "Default");

        if (!selectedLogbook.getName().equals(currentName)) {
            Platform.runLater(() -> {
                ControllerRegistry.getInstance().getAppController().logbookChanged(
                        selectedLogbook.getName(),
                        selectedLogbook.getId(),
                        selectedLogbook.getProfileId());
            });
            openButton.setDisable(true);
        }
    }

    /**
     * showAndWait blocks until the rename window closes, so getNewName can be read straight after.
     * A null name means no rename, and a new name is written into the selected row in place, with
     * no reload.
     */
    public void onEditAction() {
        final Stage stage = new Stage();
        stage.getIcons().addAll(App.ICONS);
        final FXUtils.FXMLData fxmlData = FXUtils.loadFXML("rename");
        FXUtils.initialisePane(fxmlData.getPane());
        // The controller is registered before the stage and data are set, so other code can reach
        // it through ControllerRegistry while the window is open.
        final RenameController renameController = (RenameController) fxmlData.getController();
        ControllerRegistry.getInstance().setRenameController(renameController);
        renameController.setStage(stage);
        renameController.setData(getSingleSelectedLogbook());
        stage.setScene(new Scene(fxmlData.getPane()));
        stage.showAndWait();
        final String newName = renameController.getNewName();
        if (newName != null) {
            logbookList.get(logbooksTable.getSelectionModel().getSelectedIndex()).setName(newName);
        }
    }

    /**
     * Only a warning is shown here, with this controller as its callback; for a single row the
     * message uses the name read back from the database, and for several rows it uses the count.
     */
    public void onDeleteAction() {
        if (logbooksTable.getSelectionModel().getSelectedIndices().size() == 1) {
            AlertUtils.showWarn(this, I18NUtils.get("delete.logbook_delete"),
                    String.format(I18NUtils.get("delete.logbook_delete_confirm"),
                            getSingleSelectedLogbook().getName()));
        } else if (logbooksTable.getSelectionModel().getSelectedIndices().size() > 1) {
            AlertUtils.showWarn(this, I18NUtils.get("delete.logbooks_delete"),
                    String.format(I18NUtils.get("delete.logbooks_delete_confirm"),
                            logbooksTable.getSelectionModel().getSelectedIndices().size()));
        }
    }

    /**
     * Deletes each selected row, and each call starts its own background thread, so several
     * deletes can run at once.
     */
    @Override
    public void onProceedAction() {
        ObservableList<LogbookData> logbooks = logbooksTable.getSelectionModel().getSelectedItems();
        for (LogbookData l : logbooks) {
            deleteLogbook(l);
        }
    }

    /**
     * Default is skipped again here, since onProceedAction passes every selected row and does not
     * check. The name and whether it is the current logbook are captured first, so the checks use
     * the values from before the delete.
     */
    public void deleteLogbook(LogbookData logbookData) {
        // Prevent Default logbook deletion
        if (logbookData.getName().equalsIgnoreCase("Default")) {
            return;
        }

        final String logbookName = logbookData.getName();
        final String currentLogbookName = PreferUtils.get("CURRENT_LOGBOOK_NAME");
        final boolean deletedIsCurrent = logbookName.equalsIgnoreCase(currentLogbookName);

        final Task<Void> task = new Task<>() {

            @Override
            protected Void call() throws Exception {
                try {
                    // Move the QSOs and delete the logbook
                    Access.getQSOAccess().moveAndDeleteLogbook(logbookName);
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                    throw new AppException(e);
                }

                return null;
            }
        };

        // The row is removed and the total is refreshed only after the move and delete succeed.
        // The app controller is told only when the deleted logbook was the current one.
        task.setOnSucceeded(event -> {
            Platform.runLater(() -> {
                logbookList.remove(logbookData);
                updateTotalLogbooks();
            });
            Platform.runLater(() -> {
                if (deletedIsCurrent) {
                    ControllerRegistry.getInstance().getAppController().logbookChanged();
                }
            });
        });

        // The failure is logged, and the exception's message is shown in an error alert on the FX
        // thread.
        task.setOnFailed(event -> {
            LOGGER.error(task.getException());
            Platform.runLater(() -> AlertUtils.showError(I18NUtils.get("window.failed"),
                    ((Task<?>) event.getSource()).getException().getMessage()));
        });

        new Thread(task, "Picondo Delete Logbook Thread").start();
    }
}
