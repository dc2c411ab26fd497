/*
 * Uploads single QSOs to Clublog from the JavaFX GUI through one ClublogSubmission built from the
 * given credentials. submitQSOWithUIFeedback runs the call on a new thread and records 1 or -1 for
 * that QSO in the upload tracking repository. It then updates the table row and the status text on
 * the JavaFX thread. submitQSOAsync only reports the outcome as status text, and every message
 * also goes to the log.
 */
package uk.co.ralsavik.picondo.view.util;

import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.clublog.ClublogSubmission;
import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.dao.QSOUploadTrackingRepository;
import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.util.TimeUtils;
import uk.co.ralsavik.picondo.view.data.QSOData;

/**
 * Full integration utility for Clublog submissions in the JavaFX GUI.
 * Handles UI feedback, error logging, and submission status tracking.
 * Uses ClublogSubmission for the actual API calls.
 */
public class ClublogUtils {

    /**
     * Built in the constructor, used by both submit methods and closed by cleanup.
     */
    private final ClublogSubmission clublogSubmission;
    /**
     * Optional; when null, messages are only logged.
     */
    private Consumer<String> statusCallback;

    private final static Logger LOGGER = LogManager.getLogger();

    public ClublogUtils(String email, String password, String callsign, String apiKey) {
        this.clublogSubmission = new ClublogSubmission(email, password, callsign, apiKey);
    }

    /**
     * Set callback for status updates.
     */
    public void setStatusCallback(Consumer<String> callback) {
        this.statusCallback = callback;
    }

    /**
     * Process and submit a QSO to Clublog with full UI feedback.
     */
    public void submitQSOWithUIFeedback(QSO qso, QSOData qsoData) {
        Task<ClublogSubmission.SubmissionResult> task = new Task<ClublogSubmission.SubmissionResult>() {
            @Override
            protected ClublogSubmission.SubmissionResult call() {
                return clublogSubmission.submitQSO(qso);
            }

            @Override
            protected void succeeded() {
                // JavaFX calls succeeded on the application thread, so the database write happens
                // there, ahead of the deferred UI update. If persistStatus throws, its
                // AppException leaves this method and the runLater block below is never queued.
                ClublogSubmission.SubmissionResult result = getValue();
                // Persist status before updating the UI
                if(result.isSuccess()) {
                    persistStatus(qso.getId(), 1);
                } else {
                    persistStatus(qso.getId(), -1);
                }

                Platform.runLater(() -> {
                    if (result.isSuccess()) {
                        updateStatus(MessageFormat.format("[Clublog] QSO with {0} on {1} - Successful upload",
                                qsoData.getCallsign(),
                                TimeUtils.getFormattedRecentDates(qsoData.getDateTime())));
                        // 1 is the same value just persisted, so the row and the tracking record
                        // agree.
                        qsoData.setClublog(1);  // 1 = "Yes"
                    } else {
                        updateStatus(MessageFormat.format("[Clublog] QSO with {0} on {1} - Failed upload: {2}",
                                qsoData.getCallsign(),
                                TimeUtils.getFormattedRecentDates(qsoData.getDateTime()),
                                result.getMessage()));
                        showErrorDialog(result);
                        // -1 matches the failure status persisted above.
                        qsoData.setClublog(-1);  // -1 = "No"
                    }
                });
            }

            // Reached when submitQSO throws instead of returning a result. The QSO is still
            // recorded as -1 before the UI is told.
            @Override
            protected void failed() {
                // Persist failure status before updating the UI
                persistStatus(qso.getId(), -1);

                Platform.runLater(() -> {
                    updateStatus("✗ QSO submission failed unexpectedly");
                    Throwable exception = getException();
                    if (exception != null) {
                        exception.printStackTrace();
                    }
                    qsoData.setClublog(-1);  // -1 = "No"
                });
            }
        };

        // Run task in background thread
        Thread thread = new Thread(task);
        thread.start();
    }

    /**
     * Unlike the batch utility, which logs a failed update and moves on, this method wraps a
     * repository failure in AppException and rethrows it to the task method that called it.
     */
    private void persistStatus(long id, int status) {
        try {
            Access.getQSOUploadTrackingRepository().updateServiceUpload(
                    QSOUploadTrackingRepository.UploadService.CLUBLOG, id, status,
                    LocalDateTime.now());
        } catch (Exception e) {
            throw new AppException(e.getMessage(), e);
        }
    }

    /**
     * Submit a QSO in the background without UI feedback (for automatic uploads).
     */
    public void submitQSOAsync(QSO qso) {
        // Nothing is written to the database and the table row stays unchanged; only the status
        // text reflects the outcome.
        LOGGER.debug("Submitting QSO to Clublog...");

        clublogSubmission.submitQSOAsync(qso)
                .thenAccept(result -> {
                    Platform.runLater(() -> {
                        if (result.isSuccess()) {
                            updateStatus("✓ QSO submitted successfully");
                        } else {
                            updateStatus("✗ QSO submission failed: " + result.getMessage());
                        }
                    });
                })
                .exceptionally(throwable -> {
                    Platform.runLater(() -> {
                        updateStatus("✗ QSO submission failed with exception");
                        throwable.printStackTrace();
                    });
                    // Returning null ends the chain normally once the failure has been reported.
                    return null;
                });
    }

    // Private helper methods

    private void updateStatus(String message) {
        if (statusCallback != null) {
            statusCallback.accept(message);
        }
        LOGGER.info(message);
    }

    /**
     * Logs the message, response code and any exception message only; nothing is shown to the
     * user.
     */
    private void showErrorDialog(ClublogSubmission.SubmissionResult result) {
        LOGGER.error("Clublog Error Details:");
        LOGGER.error("Message: {}", result.getMessage());
        LOGGER.error("Response Code: {}", result.getResponseCode());
        if (result.getException() != null) {
            LOGGER.error("Exception: {}", result.getException().getMessage());
        }
    }

    /**
     * Cleanup resources when the utility is no longer needed.
     */
    public void cleanup() {
        if (clublogSubmission != null) {
            clublogSubmission.close();
        }
    }

}
