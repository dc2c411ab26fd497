package uk.co.ralsavik.picondo.view.util;

import java.sql.SQLException;
import java.time.LocalDate;

import javafx.application.Platform;

import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.view.control.ControllerRegistry;

/**
 * Utility class.
 */
public class FeedbackUtils {

    /**
     * Check if there is a streak, in which case display a reward.
     */
    public static void checkStreak() {
        // Check if there are any QSOs for today
        long count;
        // Any database failure is rethrown unchecked as AppException, so callers get no checked
        // exception to handle.
        try {
            count = Access.getQSOAccess().countByQsoDate(LocalDate.now());
        } catch (SQLException e) {
            throw new AppException(e);
        }

        // If there are QSOs for today, abort
        if (count != 0L) {
            return;
        }

        // Otherwise find out how long the streak is
        try {
            count = Access.getQSOAccess().streak();
        } catch (SQLException e) {
            throw new AppException(e);
        }

        // If the streak is one (just today, since today we don't know) or less
        // we can abort as well
        if (count > 1L) {
            // Narrowed to int for the formatted message. Realistic streak lengths fit easily.
            final int streak = (int) count;

            // Display streak reward
            Platform.runLater(() -> ControllerRegistry.getInstance()
                    .getLogController().updateTopStatus(
                            String.format(I18NUtils.get("log.reward_streak"), streak),
                            "info"
                    )
            );
        }
    }

    /**
     * Check if the total number of QSOs just crossed the next multiple of a thousand.
     */
    public static void checkTotalCount() {
        long count = 0;
        try {
            count = Access.getQSOAccess().count();
        } catch (SQLException e) {
            throw new AppException(e);
        }

        // If the count is less than a thousand exit without reward
        if (count < 1_000) {
            return;
        }

        // If the total count is a multiple of a thousand
        if (count % 1_000 == 0) {
            final int total = (int) count;

            // Display total count reward
            Platform.runLater(() -> ControllerRegistry.getInstance()
                    .getLogController().updateIntelliMessage(
                            String.format(I18NUtils.get("log.reward_total_qso"), total),
                            "star", true
                    )
            );
        }
    }

}
