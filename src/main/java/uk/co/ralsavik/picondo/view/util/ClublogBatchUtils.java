/*
 * Connects the JavaFX log screens to Clublog bulk uploads. The constructor reads station and
 * account settings from preferences, decrypts the stored password and builds one
 * ClublogBatchSubmission that every upload method uses until cleanup closes it.
 * onClublogUploadAction gathers the selected table rows, keeps those not yet marked as uploaded
 * and hands them to submitBatchWithUIFeedback. That method runs the submission on a new thread and
 * then records one shared outcome for each QSO, both in the upload tracking repository and on the
 * table rows. Optional status and progress callbacks receive the messages and progress values, and
 * each status message is also logged.
 */
package uk.co.ralsavik.picondo.view.util;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.clublog.ClublogBatchSubmission;
import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.dao.QSOUploadTrackingRepository;
import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.util.CryptoUtils;
import uk.co.ralsavik.picondo.model.util.NetworkUtils;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.view.control.ControllerRegistry;
import uk.co.ralsavik.picondo.view.data.QSOData;

/**
 * Full integration utility for Clublog batch submissions in the JavaFX GUI.
 * Handles UI feedback, error logging, database persistence, and submission status tracking.
 * Uses ClublogBatchSubmission for the actual batch submissions.
 */
public class ClublogBatchUtils {

    /**
     * Created once in the constructor and used by every submit method; cleanup closes it.
     */
    private final ClublogBatchSubmission clublogBatchSubmission;
    /**
     * Optional; when null, updateStatus only writes to the log. Tasks read this field when they
     * report, so a callback set after an upload starts still receives that upload's later
     * messages.
     */
    private Consumer<String> statusCallback;
    /**
     * Optional; when null, updateProgressCallback does nothing. Values sent are only 0.0 at start
     * or failure and 1.0 on completion.
     */
    private Consumer<Double> progressCallback;

    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * Constructor reading the station and Clublog account settings from preferences.
     *
     * @throws AppException information is missing
     */
    public ClublogBatchUtils() {

        // All four settings are required. If any is missing, construction stops with AppException
        // before any decryption is attempted.
        String myCallsign = PreferUtils.get("STATION_CALLSIGN");
        String myQth = PreferUtils.get("MY_QTH");
        String clublogUsername = PreferUtils.get("CLUBLOG_USERNAME");
        String encryptedPassword = PreferUtils.get("CLUBLOG_PASSWORD");

        if(myCallsign == null || myQth == null || clublogUsername == null || encryptedPassword == null) {
            throw new AppException("Required information for Clublog batch upload cannot be null");
        }

        // Decrypt password to pass to Clublog integration
        CryptoUtils cryptoUtils = new CryptoUtils();
        String password = null;
        try {
            // The decryption key comes from the APP_HASHCODE preference. If decryption throws, the
            // exception is only logged, and password stays null when it is passed to the
            // submission below.
            password = cryptoUtils.decrypt(encryptedPassword, PreferUtils.get("APP_HASHCODE"));
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }

        clublogBatchSubmission = new ClublogBatchSubmission(
                clublogUsername,
                password,
                myCallsign,
                "YOUR_CLUBLOG_API_KEY");

    }

    //
    // TRIGGERS
    //

    public void onClublogUploadAction() {

        // Reachability is checked first, so when Clublog cannot be reached nothing is looked up,
        // submitted or marked, and the user sees only the error status.
        if(!NetworkUtils.isReachable(NetworkUtils.Remote.CLUBLOG)) {
            ControllerRegistry.getInstance().getLogController().updateErrorStatus(I18NUtils.get("clublog.no_connect"));
            return;
        }

        // Get selected items from the list
        ObservableList<QSOData> qsoSelectedList = ControllerRegistry.getInstance().getListController().getSelectedItems();

        ControllerRegistry.getInstance().getLogController().updateStatus(I18NUtils.get("clublog.update_running"));

        // Get matching QSO entities
        List<QSO> qsoUpload = new ArrayList<>();
        List<QSOData> qsoDataUpload = new ArrayList<>();

        // Each selected row is looked up in the database by its id, and rows with no matching
        // entity are dropped. Any exception during a lookup is logged, wrapped as AppException and
        // rethrown, which ends the whole action before anything is submitted.
        for(QSOData selected : qsoSelectedList) {
            try {
                Optional<QSO> oQSO = Access.getQSOAccess().findById(selected.getId());
                if (oQSO.isPresent()) {
                    QSO qso = oQSO.get();
                    // Remove any already uploaded
                    if (qso.getClublogUpload() == null || qso.getClublogUpload() < 1) {
                        // A QSO is queued when its Clublog flag is null or below 1, so only QSOs
                        // already marked 1 are skipped. For example, flags null, 1 and -1 queue
                        // two QSOs. Both lists grow in step, so the entity and the row at the same
                        // index belong to the same QSO.
                        qsoUpload.add(qso);
                        qsoDataUpload.add(selected);
                    }
                }
            } catch (Exception e) {
                AppException re = new AppException(e);
                LOGGER.error(String.format("Failed to get QSO for callsign %s in Clublog for collection of %d",
                        selected.getCallsign(), qsoSelectedList.size()), re);
                throw re;
            }
        }

        // Submit these QSOs to Clublog
        submitBatchWithUIFeedback(qsoUpload, qsoDataUpload, false);

    }

    /**
     * Set callback for status updates.
     */
    public void setStatusCallback(Consumer<String> callback) {
        this.statusCallback = callback;
    }

    /**
     * Set callback for progress updates (0.0 to 1.0).
     */
    public void setProgressCallback(Consumer<Double> callback) {
        this.progressCallback = callback;
    }

    /**
     * Process and submit QSOs to Clublog with full UI feedback.
     *
     * @param qsos List of QSO objects to submit
     * @param clearLog Whether to clear the Clublog log before uploading
     */
    public void submitBatchWithUIFeedback(List<QSO> qsos, List<QSOData> qsoDataList, boolean clearLog) {
        // A null or empty list returns after one status message, before any thread starts or any
        // status is persisted. onClublogUploadAction can reach this when every selected QSO was
        // already marked 1.
        if (qsos == null || qsos.isEmpty()) {
            updateStatus("No QSOs to submit to Clublog");
            return;
        }

        final String action = clearLog ? "Clearing Clublog and uploading" : "Uploading";
        // For example, three QSOs with clearLog false produce "Uploading 3 QSOs to Clublog...".
        updateStatus(MessageFormat.format("{0} {1} QSOs to Clublog...", action, qsos.size()));
        updateProgressCallback(0.0);

        // The whole list goes to Clublog in one submitBatch call. As a result, task progress moves
        // straight from 0 to 1, and a single result decides the status of every QSO in the list.
        Task<ClublogBatchSubmission.BatchSubmissionResult> task = new Task<ClublogBatchSubmission.BatchSubmissionResult>() {
            @Override
            protected ClublogBatchSubmission.BatchSubmissionResult call() {
                updateProgress(0, 1);
                ClublogBatchSubmission.BatchSubmissionResult result =
                        clublogBatchSubmission.submitBatch(qsos, clearLog);
                updateProgress(1, 1);
                return result;
            }

            @Override
            protected void succeeded() {
                // JavaFX calls succeeded on the application thread. The runLater below defers the
                // UI work to a later pass of that same thread.
                ClublogBatchSubmission.BatchSubmissionResult result = getValue();

                Platform.runLater(() -> {
                    updateProgressCallback(1.0);

                    // The outcome is all or nothing. On success every QSO is recorded as 1 and on
                    // failure every QSO is recorded as -1, first in the database and then on the
                    // passed rows, before the log screen status changes.
                    if (result.isSuccess()) {
                        // Persist successful status (1) for all QSOs
                        persistBatchStatus(qsos, 1);
                        updateQSODataList(qsoDataList, 1);
                        ControllerRegistry.getInstance().getLogController().updateStatus(I18NUtils.get("clublog.update_completed"));
                        // The reported count is the server's count when it is positive, and
                        // otherwise the list size. For example, a result count of 0 for 5 QSOs
                        // reports 5.
                        updateStatus(MessageFormat.format("[Clublog] Batch upload successful - {0} QSOs processed",
                                result.getQsoCount() > 0 ? result.getQsoCount() : qsos.size()));
                    } else {
                        // Persist failure status (-1) for all QSOs
                        persistBatchStatus(qsos, -1);
                        updateQSODataList(qsoDataList, -1);
                        ControllerRegistry.getInstance().getLogController().updateErrorStatus(I18NUtils.get("clublog.update_failed"));
                        updateStatus(MessageFormat.format("[Clublog] Batch upload failed - {0} QSOs: {1}",
                                qsos.size(), result.getMessage()));
                        showErrorDialog(result);
                    }
                });
            }

            // Reached when submitBatch throws instead of returning a failure result. Every QSO is
            // recorded as -1 right away on the calling thread, while the rows, progress and status
            // change only in the deferred block.
            @Override
            protected void failed() {
                // Persist failure status (-1) for all QSOs on exception
                persistBatchStatus(qsos, -1);

                Platform.runLater(() -> {
                    updateProgressCallback(0.0);
                    updateStatus("✗ Batch QSO submission failed unexpectedly");

                    Throwable exception = getException();
                    if (exception != null) {
                        LOGGER.error(String.format("Batch Clublog submission failure for collection of %d",
                                qsos.size()), exception);
                    }
                    updateQSODataList(qsoDataList, -1);
                    ControllerRegistry.getInstance().getLogController().updateErrorStatus(I18NUtils.get("clublog.update_failed"));
                });
            }
        };

        // Run task in background thread
        Thread thread = new Thread(task);
        // Each call starts its own thread and returns at once, so all results arrive only through
        // the task methods above.
        thread.start();
    }

    /**
     * Submit QSOs from an ADIF file with full UI feedback.
     *
     * @param adifFilePath Path to the ADIF file containing QSOs
     * @param clearLog Whether to clear the Clublog log before uploading
     */
    public void submitAdifFileWithUIFeedback(Path adifFilePath, boolean clearLog) {
        // Unlike the QSO batch path, an ADIF upload is only reported and logged. No tracking
        // records or table rows change, because no QSO ids are known here.
        final String action = clearLog ? "Clearing Clublog and uploading" : "Uploading";
        updateStatus(MessageFormat.format("{0} ADIF file to Clublog: {1}", action, adifFilePath.getFileName()));
        updateProgressCallback(0.0);

        Task<ClublogBatchSubmission.BatchSubmissionResult> task = new Task<ClublogBatchSubmission.BatchSubmissionResult>() {
            @Override
            protected ClublogBatchSubmission.BatchSubmissionResult call() {
                updateProgress(0, 1);
                ClublogBatchSubmission.BatchSubmissionResult result =
                        clublogBatchSubmission.submitAdifFile(adifFilePath, clearLog);
                updateProgress(1, 1);
                return result;
            }

            @Override
            protected void succeeded() {
                ClublogBatchSubmission.BatchSubmissionResult result = getValue();

                Platform.runLater(() -> {
                    updateProgressCallback(1.0);

                    if (result.isSuccess()) {
                        updateStatus(MessageFormat.format("[Clublog] ADIF file upload successful: {0}",
                                adifFilePath.getFileName()));
                    } else {
                        updateStatus(MessageFormat.format("[Clublog] ADIF file upload failed: {0} - {1}",
                                adifFilePath.getFileName(), result.getMessage()));
                        showErrorDialog(result);
                    }
                });
            }

            @Override
            protected void failed() {
                Platform.runLater(() -> {
                    updateProgressCallback(0.0);
                    updateStatus("✗ ADIF file submission failed unexpectedly");

                    Throwable exception = getException();
                    if (exception != null) {
                        LOGGER.error("ADIF file submission failed", exception);
                    }
                });
            }
        };

        Thread thread = new Thread(task);
        thread.start();
    }

    /**
     * Submit QSOs in the background without UI feedback (for automatic uploads).
     *
     * @param qsos List of QSO objects to submit
     * @param clearLog Whether to clear the Clublog log before uploading
     */
    public void submitBatchAsync(List<QSO> qsos, boolean clearLog) {
        // This path uses the submission's own asynchronous call instead of a Task. It records no
        // per-QSO status in the database or on the rows, so only the callbacks and the log learn
        // the outcome.
        if (qsos == null || qsos.isEmpty()) {
            updateStatus("No QSOs to submit to Clublog");
            return;
        }

        LOGGER.debug("Submitting {} QSOs to Clublog batch API...", qsos.size());
        updateProgressCallback(0.0);

        clublogBatchSubmission.submitBatchAsync(qsos, clearLog)
                .thenAccept(result -> {
                    Platform.runLater(() -> {
                        updateProgressCallback(1.0);
                        if (result.isSuccess()) {
                            updateStatus(MessageFormat.format("✓ Batch submission successful - {0} QSOs processed",
                                    result.getQsoCount() > 0 ? result.getQsoCount() : qsos.size()));
                        } else {
                            updateStatus(MessageFormat.format("✗ Batch submission failed: {0}",
                                    result.getMessage()));
                        }
                    });
                })
                .exceptionally(throwable -> {
                    Platform.runLater(() -> {
                        updateProgressCallback(0.0);
                        updateStatus("✗ Batch submission failed with exception");
                        LOGGER.error("Batch submission exception", throwable);
                    });
                    // Returning null completes the chained future normally once the failure has
                    // been reported, so the exception goes no further.
                    return null;
                });
    }

    /**
     * Persists the upload status to database for all QSOs in the batch.
     */
    private void persistBatchStatus(List<QSO> qsos, int status) {
        // One timestamp is taken for the whole batch, so every QSO records the same upload time. A
        // failure for one QSO is logged and the loop continues, so the remaining QSOs are still
        // recorded.
        LocalDateTime uploadTime = LocalDateTime.now();
        for (QSO qso : qsos) {
            try {
                Access.getQSOUploadTrackingRepository().updateServiceUpload(
                        QSOUploadTrackingRepository.UploadService.CLUBLOG,
                        qso.getId(),
                        status,
                        uploadTime);
            } catch (Exception e) {
                LOGGER.error("Failed to persist status for QSO ID: {}", qso.getId(), e);
            }
        }
    }

    /**
     * Updates the QSOData objects in the UI list with the new status.
     */
    private void updateQSODataList(List<QSOData> qsoDataList, int status) {
        // The rows are changed in place, and with a null list only the database side is updated.
        // Callers invoke this from runLater blocks, so the changes happen on the JavaFX thread.
        if (qsoDataList != null) {
            for (QSOData qsoData : qsoDataList) {
                qsoData.setClublog(status);
            }
        }
    }

    /**
     * Validate a batch of QSOs before submission.
     *
     * @param qsos List of QSO objects to validate
     * @return true if validation passes
     */
    public boolean validateBatch(List<QSO> qsos) {
        if (qsos == null || qsos.isEmpty()) {
            updateStatus("Validation failed: No QSOs to validate");
            return false;
        }

        int validCount = 0;
        int invalidCount = 0;

        // Invalid QSOs are counted and logged but not removed from the list. For example, three
        // QSOs with one blank call report "2 valid QSOs, 1 invalid QSOs found" and return true.
        for (QSO qso : qsos) {
            if (isValidQSO(qso)) {
                validCount++;
            } else {
                invalidCount++;
                LOGGER.warn("Invalid QSO found: {}", qso);
            }
        }

        if (invalidCount > 0) {
            updateStatus(MessageFormat.format("Validation warning: {0} valid QSOs, {1} invalid QSOs found",
                    validCount, invalidCount));
        } else {
            updateStatus(MessageFormat.format("Validation successful: {0} QSOs ready for upload", validCount));
        }

        // Returns false only when every QSO is invalid, or, through the early return, when the
        // list is null or empty.
        return validCount > 0; // Allow submission if at least one valid QSO exists
    }

    /**
     * Validate a single QSO.
     */
    private boolean isValidQSO(QSO qso) {
        // A QSO is valid when it is non-null, its call is not blank after trimming, and it has
        // both a date and a start time. A call of only spaces fails.
        return qso != null
                && qso.getCall() != null && !qso.getCall().trim().isEmpty()
                && qso.getQsoDate() != null
                && qso.getTimeOn() != null;
    }

    /**
     * Get the recommended maximum batch size for Clublog API.
     */
    public int getRecommendedBatchSize() {
        // splitIntoBatches uses this value as the chunk size.
        return 2000;
    }

    /**
     * Split a large list of QSOs into smaller batches if needed.
     *
     * @param qsos Large list of QSOs
     * @return List of QSO batches, each within size limits
     */
    public List<List<QSO>> splitIntoBatches(List<QSO> qsos) {
        List<List<QSO>> batches = new ArrayList<>();
        int batchSize = getRecommendedBatchSize();

        // With 4500 QSOs, i takes 0, 2000 and 4000, and end takes 2000, 4000 and 4500, giving
        // batches of 2000, 2000 and 500. Each batch is a subList view backed by the passed list,
        // so that list must not be structurally changed while the batches are in use. An empty
        // list gives no batches.
        for (int i = 0; i < qsos.size(); i += batchSize) {
            int end = Math.min(i + batchSize, qsos.size());
            batches.add(qsos.subList(i, end));
        }

        return batches;
    }

    // Private helper methods

    private void updateStatus(String message) {
        // The callback runs on whichever thread calls this method. That is the caller's thread for
        // the opening messages and validation, and the JavaFX thread inside the runLater blocks.
        if (statusCallback != null) {
            statusCallback.accept(message);
        }
        LOGGER.info(message);
    }

    private void updateProgressCallback(double progress) {
        if (progressCallback != null) {
            progressCallback.accept(progress);
        }
    }

    /**
     * Writes the result's message, response code, QSO count and any exception message to the error
     * log only; nothing is displayed to the user.
     */
    private void showErrorDialog(ClublogBatchSubmission.BatchSubmissionResult result) {
        LOGGER.error("Clublog Batch Error Details:");
        LOGGER.error("Message: {}", result.getMessage());
        LOGGER.error("Response Code: {}", result.getResponseCode());
        LOGGER.error("QSO Count: {}", result.getQsoCount());
        if (result.getException() != null) {
            LOGGER.error("Exception: {}", result.getException().getMessage());
        }
    }

    /**
     * Cleanup resources when the utility is no longer needed.
     */
    public void cleanup() {
        // Closes the single submission object that every upload method in this class uses.
        if (clublogBatchSubmission != null) {
            clublogBatchSubmission.close();
        }
    }

}
