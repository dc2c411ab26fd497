/*
 * Reads POTA park references from the database for display and loads park CSV rows into a table in
 * batches. getPotaInfo and getPotaData both look a reference up through the POTA access object,
 * and return either a compact XotaInfo or a list of labelled fields. PotaProcessor parses each CSV
 * line into a ParkEntry and inserts it through one prepared statement. Database errors are
 * rethrown as AppException.
 */
package uk.co.ralsavik.picondo.view.util;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.entity.Pota;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.pojo.XotaInfo;
import uk.co.ralsavik.picondo.model.util.ValidUtils;
import uk.co.ralsavik.picondo.view.data.XotaData;

public class PotaUtils {

    /** Logger instance */
    private static final Logger LOGGER = LogManager.getLogger();


    public static XotaInfo getPotaInfo(String xotaRef) {
        Optional<Pota> oPota;
        try {
            oPota = Access.getPotaAccess().findByReference(xotaRef);
        } catch (SQLException e) {
            throw new AppException(e.getMessage(), e);
        }
        if (oPota.isPresent()) {
            Pota pota = oPota.get();
            return new XotaInfo(pota.getReference(),
                    pota.getName(),
                    pota.getLatitude(),
                    pota.getLongitude());
        }
        // An unknown reference gives null rather than an empty XotaInfo, so callers have to check
        // for it.
        return null;
    }

    public static List<XotaData> getPotaData(String xotaRef) {
        List<XotaData> xotaInfo = new ArrayList<>();
        Optional<Pota> oPota;
        try {
            oPota = Access.getPotaAccess().findByReference(xotaRef);
        } catch (SQLException e) {
            throw new AppException(e.getMessage(), e);
        }
        // An unknown reference gives an empty list rather than null.
        if (oPota.isPresent()) {
            Pota pota = oPota.get();
            xotaInfo.add(new XotaData("reference", "Reference", pota.getReference()));
            xotaInfo.add(new XotaData("name", "Name", pota.getName()));
            xotaInfo.add(new XotaData("locationDesc", "Location Description", pota.getLocationDesc()));
            // The grid is shown upper-cased whatever case the database stores.
            xotaInfo.add(new XotaData("grid", "Grid", pota.getGrid().toUpperCase()));
            xotaInfo.add(new XotaData("entityId", "Entity Id", String.valueOf(pota.getEntityId())));
            xotaInfo.add(new XotaData("latitude", "Latitude", String.valueOf(pota.getLatitude())));
            xotaInfo.add(new XotaData("longitude", "Longitude", String.valueOf(pota.getLongitude())));
        }
        return xotaInfo;
    }

    /**
     * Simple data processor that processes the POTA parks data.
     */
    public static class PotaProcessor implements RemoteReadUtils.DataProcessor {
        @Override
        public void processBatch(List<String> rows, Connection connection, String table) {
            // The table name is joined into the SQL text, while the eight values are bound as
            // parameters in the column order listed.
            String sql = "INSERT INTO " + table
                    + " (reference, name, active, entity_id, location_desc, latitude, longitude, grid)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (String line : rows) {
                    ParkEntry entry = ParkEntry.fromCsvLine(line);
                    statement.setString(1, entry.reference);
                    statement.setString(2, entry.name);
                    // Numeric columns go through ParkEntry.number, which trims and parses to
                    // BigDecimal; a non-numeric value throws NumberFormatException, which the
                    // catch below turns into an AppException.
                    statement.setBigDecimal(3, ParkEntry.number(entry.active));
                    statement.setBigDecimal(4, ParkEntry.number(entry.entityId));
                    statement.setString(5, entry.locationDesc);
                    statement.setBigDecimal(6, ParkEntry.number(entry.latitude));
                    statement.setBigDecimal(7, ParkEntry.number(entry.longitude));
                    statement.setString(8, entry.grid);
                    statement.addBatch();
                }
                // All rows are sent in one executeBatch call, so a failing row ends the whole call
                // with an AppException.
                statement.executeBatch();
            } catch (SQLException | NumberFormatException e) {
                throw new AppException("Error while saving POTA reference data", e);
            }
        }
    }

    /**
     * Holds one CSV row as eight strings in column order: reference, name, active, entity id,
     * location description, latitude, longitude and grid.
     */
    record ParkEntry(
            String reference,
            String name,
            String active,
            String entityId,
            String locationDesc,
            String latitude,
            String longitude,
            String grid
    ) {
        static ParkEntry fromCsvLine(String line) {
            // Splits only on commas followed by an even number of quotes, so commas inside quoted
            // fields are kept. For example, `"A-1","Park, North",1` gives 3 parts. Trailing empty
            // fields are kept.
            String[] parts = line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);

            boolean wrong = false;
            for (int i = 0; i < parts.length; i++) {
                // Only one quote at each end is removed, so "Park, North" becomes Park, North.
                parts[i] = parts[i].replaceAll("^\"|\"$", ""); // Strip quotes

                // Blank active, entity id, latitude or longitude fields (indexes 2, 3, 5 and 6)
                // become -1 so that number() can parse them; blank text fields stay empty.
                if (parts[i].isBlank() && (i == 2 || i == 3 || i == 5 || i == 6)) {
                    parts[i] = "-1"; // Default value for missing fields
                }
            }

            // A line with fewer than eight fields throws ArrayIndexOutOfBoundsException here, and
            // any fields after the eighth are ignored.
            return new ParkEntry(parts[0], parts[1], parts[2], parts[3], parts[4], parts[5], parts[6], parts[7]);
        }

        /**
         * Trims before parsing, so " 12.5 " gives 12.5.
         */
        private static BigDecimal number(String value) {
            return new BigDecimal(value.trim());
        }

        /**
         * Builds one literal INSERT for the pota table, doubling single quotes in text fields
         * (O'Hara becomes O''Hara); active and entity id fall back to -1 when
         * ValidUtils.getIfPresent gives null.
         */
        String toInsertSQL() {
            return String.format("INSERT INTO pota (reference, name, active, entity_id, location_desc, latitude, longitude, grid) VALUES ('%s', '%s', %s, %s, '%s', %s, %s, '%s');",
                    reference.replace("'", "''"), name.replace("'", "''"),
                    ValidUtils.getIfPresent(active) != null ? number(active): -1,
                    ValidUtils.getIfPresent(entityId) != null ? number(entityId): -1,
                    locationDesc.replace("'", "''"), number(latitude), number(longitude), grid.replace("'", "''"));
        }
    }

}
