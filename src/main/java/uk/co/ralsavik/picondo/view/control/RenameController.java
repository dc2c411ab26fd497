/*
 * Drives a modal dialog that renames one logbook. The caller must call setStage and setData before
 * the user acts, since the handlers hide the stage and read the logbook. onRenameAction disables
 * both buttons, writes the field text into the Logbook object and updates it in the database on a
 * background thread; on success or failure it restores the buttons, shows a status and hides the
 * stage. When the renamed logbook was the current one, according to the CURRENT_LOGBOOK_NAME
 * preference, the main window controller is told its new name. getNewName then reports the change
 * to the caller.
 */
package uk.co.ralsavik.picondo.view.control;

import java.net.URL;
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
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.App;
import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.entity.Logbook;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;
import uk.co.ralsavik.picondo.view.util.AlertUtils;
import uk.co.ralsavik.picondo.view.util.FXUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;

/**
 * Rename a logbook view controller.
 * 
 */
public class RenameController implements Initializable {

    /**
     * Set by setStage; onCancelAction and both task handlers call hide on it, so setStage must run
     * first.
     */
    private Stage stage;
    private static final Logger LOGGER = LogManager.getLogger();
    private Logbook currentLogbook;
    /**
     * Name before editing, captured in setData; used to find out whether the renamed logbook is
     * the current one and whether the name changed.
     */
    private String initialName;

    @FXML
    private TextField renameField;
    @FXML
    private ImageView okImage;
    @FXML
    private ImageView cancelImage;
    @FXML
    private Button renameButton;
    @FXML
    private Button cancelButton;
    @FXML
    private Label statusLabel;
    @FXML
    private ImageView statusImage;
    @FXML
    private ProgressBar progressBar;
    @FXML
    private HBox progressBox;

    /**
     * Initialises the screen.
     *
     * @param url initialization URL
     * @param resourceBundle resource bundle
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

        okImage.setImage(FXUtils.getSmallImage("check"));
        cancelImage.setImage(FXUtils.getSmallImage("circle-x"));

        progressBox.setVisible(false);

        // Marks the field with the mandatory-text validation style.
        FXUtils.setupValidation(renameField, new FXUtils.MandatoryTextValidator(renameField));

        // Keeps the rename button disabled whenever ValidUtils.getIfPresent gives null for the
        // text, for example after the field is cleared.
        renameField.textProperty().addListener((observableValue, oldValue, newValue) -> {
            renameButton.setDisable(ValidUtils.getIfPresent(newValue) == null);
        });

        renameField.requestFocus();
    }

    /**
     * Pass in the logbook details.
     * 
     * @param currentLogbook logbook
     */
    public void setData(Logbook currentLogbook) {
        
        initialName = currentLogbook.getName();
        this.currentLogbook = currentLogbook;
        // Setting the text fires the listener above, so the button state matches the loaded name.
        renameField.setText(currentLogbook.getName());
    }

    /**
     * Get the new name.
     * 
     * @return name or null if not changed
     */
    public String getNewName() {
        
        // Reads the name from the logbook, not the field, so a change shows only after
        // onRenameAction copied it in; renaming "Main" to "Portable" returns "Portable", while
        // cancelling returns null.
        if ((FXUtils.getIfPresent(renameField) == null) || (currentLogbook.getName().equals(initialName))) {
            return null;
        }
        
        return currentLogbook.getName();
    }
    
    /**
     * Action handler for the rename button.
     */
    @SuppressWarnings("synthetic-access")
    public void onRenameAction() {

        statusLabel.setText(I18NUtils.get("window.in_progress"));
        progressBox.setVisible(true);
        progressBar.setProgress(-1.0);
        renameButton.setDisable(true);
        cancelButton.setDisable(true);
        statusImage.setImage(null);

        // The entity holds the new name before the update runs, and getNewName later reads it from
        // here.
        currentLogbook.setName(FXUtils.getIfPresent(renameField));

        String currentLogbookName = PreferUtils.get("CURRENT_LOGBOOK_NAME");
        // Worked out on the FX thread before the task starts, using the name from before the edit.
        boolean renamedIsCurrent = initialName.equals(currentLogbookName);

        final Task<Void> task = new Task<Void>() {
            
            @SuppressWarnings("synthetic-access")
            @Override
            protected Void call() throws Exception {

                try {
                    Access.getLogbookAccess().update(currentLogbook);
                    return null;
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                    // Logged, then wrapped so the task ends in the failed state and setOnFailed
                    // runs.
                    throw new AppException(e);
                }
            }
        };

        task.setOnSucceeded(event -> {

            // Handlers already run on the FX thread; runLater queues this block, and the
            // notification block below runs after it in the order queued.
            Platform.runLater(() -> {
                renameButton.setDisable(false);
                cancelButton.setDisable(false);
                progressBar.setProgress(0.0);
                statusLabel.setText(I18NUtils.get("window.success"));
                statusImage.setImage(FXUtils.getSmallImage("check"));
                stage.hide();
            });

            Platform.runLater(() -> {
                if (renamedIsCurrent) {
                    // Passes the new name, id and profile id so the main window follows the
                    // renamed logbook.
                    ControllerRegistry.getInstance().getAppController().logbookChanged(currentLogbook.getName(), currentLogbook.getId(), currentLogbook.getProfileId());
                }
            });
        });

        task.setOnFailed(event -> {
            LOGGER.error(task.getException());
            Platform.runLater(() -> {
                renameButton.setDisable(false);
                cancelButton.setDisable(false);
                progressBar.setProgress(0.0);
                statusLabel.setText(I18NUtils.get("window.failed"));
                statusImage.setImage(FXUtils.getSmallImage("ban"));
                stage.hide();
            });
            // The message comes from the task's exception, the AppException thrown in call().
            Platform.runLater(() -> AlertUtils.showError(I18NUtils.get("window.failed"),
                event.getSource().getException().getMessage()));
        });

        // A named thread, so it can be told apart in logs and thread dumps.
        new Thread(task, "Picondo Rename Logbook Thread").start();
    }

    /**
     * Action handler for the cancel button.
     */
    public void onCancelAction() {

        stage.hide();
    }

    /**
     * Set the stage for the window.
     * 
     * @param stage user stage reference
     */
    public void setStage(Stage stage) {
        this.stage = stage;

        this.stage.setTitle(I18NUtils.get("rename.logbook"));
        // initModality and initOwner only work before the stage is first shown, so setStage must
        // be called before show.
        this.stage.initModality(Modality.WINDOW_MODAL);
        this.stage.initOwner(App.getStage());

        // Prevent window close while the rename is in progress
        stage.setOnCloseRequest(event -> {
            // The cancel button is disabled only while a rename runs, so its state tells whether
            // closing must be blocked.
            if (cancelButton.isDisable()) {
                event.consume();
            }
        });

        // Fixed 410 by 180 window size.
        FXUtils.setStageSize(this.stage, 410, 180);
    }
}
