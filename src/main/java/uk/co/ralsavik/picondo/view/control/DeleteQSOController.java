package uk.co.ralsavik.picondo.view.control;

import javafx.application.Platform;
import javafx.collections.ObservableList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.view.data.QSOData;
import uk.co.ralsavik.picondo.view.util.AlertUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;

/**
 * Confirmation callback that deletes the QSOs currently selected in the list.
 */
public class DeleteQSOController implements AlertUtils.Callback {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Handles the action to proceed with deleting QSO(s).
     */
    @Override
    public void onProceedAction() {
        // Delete selected QSOs
        ObservableList<Integer> qsoIndices = ControllerRegistry.getInstance().
            getListController().getSelectedIndices();
        // Selected indices and items are read as parallel lists and indexed together by position,
        // so both must keep the same order and size.
        ObservableList<QSOData> qsoData = ControllerRegistry.getInstance().
                getListController().getSelectedItems();

        // Stops at the first failed deletion. QSOs deleted before it stay deleted.
        for (int i = 0; i < qsoIndices.size(); i++) {

            boolean result = deleteQSO(qsoIndices.get(i), qsoData.get(i));
            if (!result) {
                // Delete failed
                String callsign = qsoData.get(i).getCallsign();
                // The callsign is read before runLater because the loop index changes before the
                // lambda runs.
                Platform.runLater(() -> {
                    ControllerRegistry.getInstance().getActivityController().
                       updateDays(PreferUtils.getInt("ACTIVITY_COUNT_DAYS", 1));

                    AlertUtils.showError(I18NUtils.get("delete.qso_delete_error"), String.
                        format(I18NUtils.get("delete.qso_delete_failed"), callsign));
                });
                break;
            }
        }

        // Activity is refreshed once after the loop, whether or not every deletion succeeded.
        Platform.runLater(() -> ControllerRegistry.getInstance().getActivityController().
            updateDays(PreferUtils.getInt("ACTIVITY_COUNT_DAYS", 1)));
    }

    /**
     * Delete the specified QSO.
     *
     * @param qsoIndex the index into the list of QSOs
     * @param qsoData the QSO data object to delete
     * @return true if deleted and false if not
     */
    private boolean deleteQSO(final int qsoIndex, final QSOData qsoData) {
        // Delete the QSO from the database
        if (qsoData.getId() == null || qsoData.getId() < 1) {
            // A missing or non-positive id means the QSO has no stored row, so nothing is sent to
            // the database.
            LOGGER.error(new AppException("QSO Id is missing, so deletion " +
                "aborted."));
            return false;
        }

        try {

            // Delete from the database
            boolean result = Access.getQSOAccess().deleteById(qsoData.getId());

            // Update the user-interface
            if (!result) {
                // A false result from deleteById means nothing was removed, so the list and views
                // are left unchanged.
                Platform.runLater(() -> AlertUtils.showError(I18NUtils.get(
                    "delete.qso_delete_error"), I18NUtils.get("delete.qso_delete_failed")
                    + "."));
            } else {
                // Remove the QSO from the list, update logbooks and activity,
                // and update the filtering combo boxes (Search)
                Platform.runLater(() -> {
                    ControllerRegistry.getInstance().getListController().removeQSO(qsoData);
                    // Only the logbook for the deleted QSO's year is refreshed.
                    ControllerRegistry.getInstance().getLogbooksController().
                        updateLogbooks(qsoData.getDateTime().getYear());
                    ControllerRegistry.getInstance().getActivityController().
                        updateDays(PreferUtils.getInt("ACTIVITY_COUNT_DAYS", 1));
                    ControllerRegistry.getInstance().getSearchController().
                        populateComboBoxes();
                });
            }

            return result;

        } catch (Exception e) {
            // Any exception counts as a failed deletion, which stops the caller's loop.
            Platform.runLater(() -> AlertUtils.showError(I18NUtils.get("delete.qso_delete_failed"), e.getMessage()));
            LOGGER.error(new AppException(I18NUtils.get("delete.qso_delete_failed"), e));
            return false;
        }
    }
}
