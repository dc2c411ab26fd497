/*
 * Moves the QSOs selected in the list controller into another logbook of the year chosen in the
 * logbooks controller. initialize fills the target combo from the logbook access layer and enables
 * the move button only when a target exists. onMoveAction runs the database move on a background
 * thread with both buttons disabled, then updates the status and the affected views on the FX
 * thread. setStage must be called before the window is shown.
 */
package uk.co.ralsavik.picondo.view.control;

import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.App;
import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.entity.Logbook;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.view.data.QSOData;
import uk.co.ralsavik.picondo.view.util.AlertUtils;
import uk.co.ralsavik.picondo.view.util.FXUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;

public class MoveQSOController implements Initializable {
    private Stage stage;
    private static final Logger LOGGER = LogManager.getLogger();

    @FXML private Label targetLabel;
    @FXML private ComboBox<Logbook> targetCombo;
    @FXML private ImageView okImage;
    @FXML private ImageView closeImage;

    @FXML private Button closeButton;
    @FXML private Button moveButton;

    @FXML private Label statusLabel;
    @FXML private ImageView statusImage;
    @FXML private ProgressBar progressBar;
    @FXML private HBox progressBox;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        okImage.setImage(FXUtils.getSmallImage("check"));
        closeImage.setImage(FXUtils.getSmallImage("circle-x"));

        // With exactly one QSO selected its callsign goes into the label, with more the count
        // does; with none initialize returns early, leaving the combo empty and the progress box
        // as loaded.
        int count = ControllerRegistry.getInstance().getListController().getSelectedIndices().size();
        if (count == 1) {
            targetLabel.setText(String.format(
                    I18NUtils.get("moveqso.qso_one"),
                    ControllerRegistry.getInstance().getListController().getSelectedItem().getCallsign()));
        } else if (count > 1) {
            targetLabel.setText(String.format(I18NUtils.get("moveqso.qso_many"), count));
        } else {
            return;
        }

        int year = ControllerRegistry.getInstance().getLogbooksController().getSelectedYear();
        try {
            // A database error here is rethrown as an unchecked AppException, so initialize stops
            // with no target loaded.
            List<Logbook> logbooks = Access.getLogbookAccess().findYearLogbooksExceptOpen(year);
            targetCombo.getItems().addAll(logbooks);
            if (!targetCombo.getItems().isEmpty()) {
                targetCombo.getSelectionModel().select(0);
                moveButton.setDisable(false);
            } else {
                moveButton.setDisable(true);
            }
        } catch (SQLException e) {
            throw new AppException("Failed to get year logbooks except open", e);
        }

        progressBox.setVisible(false);
    }

    public void onMoveAction() {
        // Disabling the close button also blocks closing the window, through the handler installed
        // in setStage.
        statusLabel.setText(I18NUtils.get("window.in_progress"));
        progressBox.setVisible(true);
        progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
        moveButton.setDisable(true);
        closeButton.setDisable(true);
        statusImage.setImage(null);

        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws AppException {
                // Runs off the FX thread; only the selected QSO ids and the target logbook's id,
                // profile and activity are passed to the access layer.
                List<QSOData> data = ControllerRegistry.getInstance().getListController().getSelectedItems();
                List<Long> ids = new ArrayList<>();
                for (QSOData qd : data) {
                    ids.add(qd.getId());
                }

                long logbookId = targetCombo.getSelectionModel().getSelectedItem().getId();
                long logbookProfile = targetCombo.getSelectionModel().getSelectedItem().getProfileId();
                Long logbookActivity = targetCombo.getSelectionModel().getSelectedItem().getActivityId();

                try {
                    Access.getQSOAccess().moveQSOsToLogbook(ids, logbookId, logbookProfile, logbookActivity);
                } catch (SQLException e) {
                    // Wrapping the SQLException lets the task fail and routes control to the
                    // failure handler below.
                    throw new AppException("Failed to move QSOs", e);
                }
                return null;
            }
        };

        // On success the move button stays disabled so the same selection cannot be moved twice;
        // the moved rows are removed, then the year's logbooks and the activity view are
        // refreshed, the latter over ACTIVITY_COUNT_DAYS days with a default of 1.
        task.setOnSucceeded((e) -> {
            Platform.runLater(() -> {
                moveButton.setDisable(true);
                closeButton.setDisable(false);
                progressBar.setProgress(0);
                statusLabel.setText(I18NUtils.get("moveqso.success"));
                statusImage.setImage(FXUtils.getSmallImage("check"));
                int year = ControllerRegistry.getInstance().getLogbooksController().getSelectedYear();
                ControllerRegistry.getInstance().getListController().removeSelectedQSOs();
                ControllerRegistry.getInstance().getLogbooksController().updateLogbooks(year);
                ControllerRegistry.getInstance().getActivityController().updateDays(
                        PreferUtils.getInt("ACTIVITY_COUNT_DAYS", 1)
                );
            });
        });

        // On failure both buttons come back so the user can retry or close; the error alert is
        // posted as a separate runLater after the status update.
        task.setOnFailed((e) -> {
            LOGGER.error(task.getException());
            Platform.runLater(() -> {
                moveButton.setDisable(false);
                closeButton.setDisable(false);
                progressBar.setProgress(0);
                statusLabel.setText(I18NUtils.get("window.failed"));
                statusImage.setImage(FXUtils.getSmallImage("ban"));
            });

            Platform.runLater(()-> {
                AlertUtils.showError(
                        I18NUtils.get("window.failed"),
                        e.getSource().getException().getMessage());
            });
        });

        // The task runs on its own named thread, so the dialog stays responsive during the move.
        Thread thread = new Thread(task, "Picondo Move QSO Thread");
        thread.start();
    }

    public void onCloseAction() {
        stage.hide();
    }

    /**
     * Modality and owner can only be set before the stage is first shown, so this must run once
     * after loading and before display.
     */
    public void setStage(Stage stage) {
        this.stage = stage;
        this.stage.initModality(Modality.WINDOW_MODAL);
        this.stage.initOwner(App.getStage());
        // A close request is consumed while the close button is disabled, that is while a move is
        // running.
        stage.setOnCloseRequest((WindowEvent event) -> { if (closeButton.isDisable()) event.consume(); } );
        FXUtils.setStageSize(this.stage, 460, 180);
    }
}
