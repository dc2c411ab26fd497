package uk.co.ralsavik.picondo.view.control;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.App;
import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;
import uk.co.ralsavik.picondo.view.util.AlertUtils;
import uk.co.ralsavik.picondo.view.util.FXUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;

/**
 * Export control controller.
 */
public class ExportController implements Initializable {

    /** the stage for this window */
    private Stage stage;
    /** the file being exported to */
    private File outFile;
    /** true if exporting to ADI */
    private boolean adifExport;
    /** the logger */
    private static final Logger LOGGER = LogManager.getLogger();

    /** the image on the OK button */
    @FXML
    private ImageView okImage;
    /** the image on the cancel button */
    @FXML
    private ImageView closeImage;
    /** the export button */
    @FXML
    private Button exportButton;
    /** the close button */
    @FXML
    private Button closeButton;
    /** the button to select the export file */
    @FXML
    private Button selectButton;
    /** the file name text field */
    @FXML
    private TextField fileTextField;
    /** the logbook name text field */
    @FXML
    private TextField logbookTextField;
    /** the progress bar */
    @FXML
    private ProgressBar progressBar;
    /** the status bar label */
    @FXML
    private Label statusLabel;
    /** the satus image */
    @FXML
    private ImageView statusImage;
    /** used to hide the progress bar and label */
    @FXML
    private HBox progressBox;
    /** the main border pane */
    @FXML
    private BorderPane rootPane;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // the image on the OK button
        okImage.setImage(FXUtils.getSmallImage("check"));
        // the image on the cancel button
        closeImage.setImage(FXUtils.getSmallImage("circle-x"));
        // set the button state
        exportButton.setDisable(true);
        // hide progress elements
        progressBox.setVisible(false);
        // set current logbook name
        logbookTextField.setText(PreferUtils.get("CURRENT_LOGBOOK_NAME", "Default"));
        // not focused at launch time
        fileTextField.setFocusTraversable(false);
        logbookTextField.setFocusTraversable(false);

        // select button grabs focus
        Platform.runLater(() -> selectButton.requestFocus());
    }

    /**
     * sets the window to a manageable size and position
     *
     * @param stage the Stage de jour to be sized and positioned
     */
    public void setStage(Stage stage) {
        this.stage = stage;
        this.stage.setTitle(I18NUtils.get("export.export"));
        // Modality and owner must be set before the stage is first shown.
        this.stage.initModality(Modality.WINDOW_MODAL);
        this.stage.initOwner(App.getStage());
        stage.setOnCloseRequest(event -> {
            if (closeButton.isDisable()) {
                event.consume();
            }
        });
        FXUtils.setStageSize(this.stage, 550.0, 230.0);
    }
    
    /**
     * when the selection button is pushed, show the file selection dialogue box to allow
     * the user to name their ADI or CBR file and state where it will be stored.
     */
    public void onSelectAction() {
        // create a new FileChooser
        FileChooser fileChooser = new FileChooser();
        // set the extension filter so the dialogue knows what we want...
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(I18NUtils.get("chooser.file_filter_adi"), "*.adi");
        FileChooser.ExtensionFilter ext2Filter = new FileChooser.ExtensionFilter(I18NUtils.get("chooser.file_filter_cbr"), "*.log");
        // set the initial display (ensure that the subfolder always exists...)
        fileChooser.setInitialDirectory(ValidUtils.getValidFolder("EXPORT_FOLDER"));
        // set the extension
        fileChooser.getExtensionFilters().addAll(extFilter, ext2Filter);
        // show file chooser
        outFile = fileChooser.showSaveDialog(stage);

        // if they pushed cancel there may not be a file name or folder...
        if (outFile == null) {
            // A cancelled dialogue drops the earlier choice. Export stays disabled, so
            // onExportAction never runs with a null outFile.
            exportButton.setDisable(true);
            fileTextField.setText("");
            return;
        }

        // if there is a filename, we can create a files
        exportButton.setDisable(false);

        // if no file extension was offered, add it
        if (fileChooser.getSelectedExtensionFilter().getDescription().contains(".adi")) {
            outFile = ValidUtils.getValidFileExtension(outFile, ".adi");
        } else {
            outFile = ValidUtils.getValidFileExtension(outFile, ".log");
        }

        // store the last export folder the user has chosen
        PreferUtils.put("EXPORT_FOLDER", outFile.getParentFile().getAbsolutePath());
        // show the absolute file path
        fileTextField.setText(outFile.getAbsolutePath());
        // exporting ADIF?
        adifExport = fileTextField.getText().endsWith(".adi");

        // and save its folder for next time...
        PreferUtils.put("EXPORT_FOLDER", outFile.getParentFile().getAbsolutePath());
    }

    /**
     * if OK button is pushed, export
     */
    public void onExportAction() {
        // put the text "In progress" into the status bar
        statusLabel.setText(I18NUtils.get("window.in_progress"));
        // show progress controls
        progressBox.setVisible(true);
        // set the progress bar to spin
        progressBar.setProgress(-1.0);
        // disable OK and Cancel while we work
        exportButton.setDisable(true);
        // While Close is disabled, the close-request handler in setStage also blocks closing the
        // window.
        closeButton.setDisable(true);
        // Select is disabled so that outFile and adifExport cannot change while the background
        // task reads them.
        selectButton.setDisable(true);
        // clear status image display
        statusImage.setImage(null);

        // a javafx Task is basically a thread with lots of useful extras
        Task<Integer> task = new Task<>() {
            // if all is well, return the QSO count
            @Override
            protected Integer call() throws Exception {
                // active logbook ID
                long currentLogbookId = PreferUtils.getLong("CURRENT_LOGBOOK_ID", 1L);
                int result;
                try {
                    result = Access.getQSOImportExportService().exportQSOs(outFile.getAbsolutePath(), currentLogbookId, adifExport);
                } catch (IOException | SQLException e) {
                    LOGGER.error(e.getMessage(), e);
                    // I/O and SQL errors are wrapped. Any exception leaving call() fails the task
                    // and triggers setOnFailed.
                    throw new AppException(e);
                }
                return result;
            }
        };

        // Task success handling
        task.setOnSucceeded(event -> {
            // report success...
            Platform.runLater(() -> {
                // Export stays disabled after a success until another file is selected.
                exportButton.setDisable(true);
                closeButton.setDisable(false);
                selectButton.setDisable(false);
                progressBar.setProgress(0.0);
                // fetch the number of records exported and report
                String formattedExportCount = NumberFormat.getInstance(Locale.getDefault()).format(task.getValue());
                statusLabel.setText(String.format("%s %s", formattedExportCount,I18NUtils.get("export.success")));
                statusImage.setImage(FXUtils.getSmallImage("check"));
            });
        });

        // task failure handling
        task.setOnFailed(event -> {
            LOGGER.error(task.getException());
            Platform.runLater(() -> {
                // After a failure, Export is re-enabled so the same file can be retried.
                exportButton.setDisable(false);
                closeButton.setDisable(false);
                selectButton.setDisable(false);
                progressBar.setProgress(0.0);
                statusLabel.setText(I18NUtils.get("window.failed"));
                statusImage.setImage(FXUtils.getSmallImage("ban"));
                AlertUtils.showError(I18NUtils.get("window.failed"), event.getSource().getException().getMessage());
            });
        });

        // let's create the Task thread and run it...
        Thread thread = new Thread(task, "Picondo Export QSOs Thread");
        thread.start();
    }

    public void onCloseAction() {
        stage.hide();
    }
}
