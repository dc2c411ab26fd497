/*
 * Bridges the logbook data access layer and the view by turning Logbook entities into LogbookData
 * for display and by stamping the default logbook as updated now. Each SQLException is wrapped in
 * an unchecked RuntimeException.
 */
package uk.co.ralsavik.picondo.view.util;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.entity.Logbook;
import uk.co.ralsavik.picondo.view.data.LogbookData;

/**
 * Utility class.
 */
public class LogbookUtils {

    public static List<LogbookData> findLogbookOverview(int year) {
        List<LogbookData> data = new ArrayList<>();
        try {
            // An empty result gives an empty list, never null.
            List<Logbook> result = Access.getLogbookAccess().findLogbookOverview(year);
            for (Logbook lb: result) {
                data.add(LogbookData.fromLogbook(lb));
            }
            return data;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static LogbookData findDefaultLogbookOverview() {
        try {
            // Logbook id 1 is treated as the default; if that row is missing, orElseThrow raises
            // NoSuchElementException instead of returning null.
            Logbook result = Access.getLogbookAccess().findById(1L).orElseThrow();
            return LogbookData.fromLogbook(result);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static void updateDefaultLogbookToNow() {
        try {
            Access.getLogbookAccess().setUpdatedAt(1L, LocalDateTime.now());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

}
