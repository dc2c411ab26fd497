package uk.co.ralsavik.picondo.view.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.lotw.LoTWStatus;
import uk.co.ralsavik.picondo.model.util.NetworkUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;
import uk.co.ralsavik.picondo.view.control.ControllerRegistry;
import uk.co.ralsavik.picondo.view.data.QSOData;

/**
 * Utility class.
 */
public class LoTWUtils {

    /** Logger instance */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Upload action for QSO files to LoTW.
     */
    public static void onLotwUploadAction() {
        // If LoTW is not reachable (no Internet?)
        if (!NetworkUtils.isReachable(NetworkUtils.Remote.LOTW)) {
            // Display error message
            ControllerRegistry.getInstance().getLogController().updateErrorStatus(I18NUtils.get("lotw.no_connect"));
            // Nothing is copied or started when the server cannot be reached.
            return;
        }

        // Get selected items
        ObservableList<QSOData> selectedQsos = ControllerRegistry.getInstance().getListController().getSelectedItems();

        // Create the list of QSOs selected from an observable list
        List<QSOData> qsoDataList = new ArrayList<>(selectedQsos);

        // Display upload start message
        ControllerRegistry.getInstance().getLogController().updateStatus(I18NUtils.get("lotw.update_running"));

        // Create the task
        final Task<Void> task = new Task<>() {
            // Runs on the worker thread started below, not on the JavaFX thread.
            @Override
            protected Void call() throws Exception {
                // Create a list to track the futures
                List<CompletableFuture<Void>> futures = new ArrayList<>();

                // Upload to LoTW process for each log entry
                for (QSOData qsoData : qsoDataList) {
                    try {
                        // Try to get the QSO based on id
                        Optional<QSO> oQSO = Access.getQSOAccess().findById(qsoData.getId());
                        // Selected rows whose id no longer exists are skipped without any message.
                        if (oQSO.isPresent()) {
                            QSO qso = oQSO.get();

                            // Only upload QSO if it is not already uploaded
                            if (qso.getLotwUpload() != null && qso.getLotwUpload() >= 1) {
                                continue;
                            }

                            // Attempt to upload to LoTW
                            CompletableFuture<Void> uploadFuture = LogQSOUtils.uploadDataToLoTW(qso, qsoData);

                            // Add the future to the list
                            futures.add(uploadFuture);
                        }
                    } catch (AppException e) {
                        // The first AppException stops the loop and fails the task. Uploads
                        // already started are not waited for.
                        throw new AppException(e.getMessage(), e);
                    }
                }

                // Wait for all futures to complete
                if (!futures.isEmpty()) {
                    // Blocks the worker until every upload finishes. If any upload completes
                    // exceptionally, join throws and onFailed runs instead of onSucceeded.
                    CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
                }

                return null;
            }
        };

        // Handle successful task completion
        task.setOnSucceeded(event -> {
            Platform.runLater(() -> ControllerRegistry.getInstance().getLogController()
                    .updateStatus(I18NUtils.get("lotw.update_completed")));
        });

        // Handle failed task
        task.setOnFailed(event -> {
            // Handle the failure
            LOGGER.error(task.getException());
            Platform.runLater(() -> ControllerRegistry.getInstance().getLogController()
                    .updateStatus(I18NUtils.get("lotw.update_failed")));
        });

        // Start the task
        new Thread(task).start();
    }

    /**
     * Action for updating log entries with LoTW.
     */
    public static void onLotwStatusAction() {
        // If LoTW is not reachable (no Internet?)
        if (!NetworkUtils.isReachable(NetworkUtils.Remote.LOTW)) {
            // Display error message
            ControllerRegistry.getInstance().getLogController().updateErrorStatus(I18NUtils.get("lotw.no_connect"));
            return;
        }

        // Get selected items
        ObservableList<QSOData> selectedQsos = ControllerRegistry.getInstance().getListController().getSelectedItems();

        // Create the list of QSOs selected from an observable list
        List<QSOData> qsos = new ArrayList<>(selectedQsos);

        // Display update start message
        ControllerRegistry.getInstance().getLogController().updateStatus(I18NUtils.get("lotw.status_running"));

        // Create the task
        final Task<List<Integer>> task = new Task<>() {
            @Override
            protected List<Integer> call() throws Exception {
                // Check LoTW for all log entries
                List<Integer> statuses = new ArrayList<>();
                // Statuses are appended in the same order as the snapshot, so index i below refers
                // to the same entry.
                for (QSOData qso : qsos) {
                    try {
                        statuses.add(
                                LoTWStatus.updateStatus(qso.getId(),
                                        qso.getCallsign(),
                                        qso.getDateTime().toLocalDate(),
                                        ValidUtils.getBandFromFrequency(qso.getFreq()),
                                        qso.getMode()
                                )
                        );
                    } catch (AppException e) {
                        // One failing entry fails the whole task, and no statuses are applied to
                        // the list.
                        throw new AppException(e.getMessage(), e);
                    }
                }
                return statuses;
            }
        };

        // Handle successful task completion
        task.setOnSucceeded(event -> {
            Platform.runLater(() -> {
                List<Integer> statuses = task.getValue();
                for (int i = 0; i < statuses.size(); i++) {
                    // Writes each status back to its row on the JavaFX thread.
                    qsos.get(i).setLotw(statuses.get(i));
                }
                ControllerRegistry.getInstance().getLogController()
                        .updateStatus(I18NUtils.get("lotw.status_completed"));
            });
        });

        // Handle failed task
        task.setOnFailed(event -> {
            // Handle the failure
            LOGGER.error(task.getException());
            Platform.runLater(() -> ControllerRegistry.getInstance().getLogController()
                    .updateStatus(I18NUtils.get("lotw.status_failed")));
        });

        // Start the task
        new Thread(task).start();
    }

}
