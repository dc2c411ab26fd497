/*
 * Records and reads the per-QSO upload state for external services and QSL cards in the qso table.
 * UploadService turns a service into its status and date column names, which updateServiceUpload
 * and findServiceUploadStatus format into SQL. updateQslCard and findQslCardUpdateStatus use the
 * qsl_card columns directly. Updates raise AppException when no row matches the id. Lookups return
 * null when no row matches or the stored status is 0.
 */
package uk.co.ralsavik.picondo.model.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.entity.UpdateStatus;
import uk.co.ralsavik.picondo.model.err.AppException;

public class QSOUploadTrackingRepository extends AbstractAccess {
    
    private static final Logger LOGGER = LogManager.getLogger();
        
    /**
     * Each service maps to a column prefix. The upload and upload-date column names are built by
     * adding fixed suffixes to it, except for QSL_CARD, which uses qsl_card and qsl_card_date.
     */
    public enum UploadService {
        HAMAWARD("service_four"),
        LOTW("service_one"),
        QRZ("service_two"),
        CLUBLOG("service_three"),
        /**
         * QSL_CARD drops the _upload part of the names, so it maps to the same qsl_card and
         * qsl_card_date columns that updateQslCard writes.
         */
        QSL_CARD("qsl_card") {
            @Override
            public String getUploadColumn() {
                return getColumnPrefix();
            }
            
            @Override
            public String getUploadDateColumn() {
                return getColumnPrefix() + "_date";
            }
        };
        
        private final String columnPrefix;
        
        UploadService(String columnPrefix) {
            this.columnPrefix = columnPrefix;
        }
        
        public String getColumnPrefix() {
            return columnPrefix;
        }
        
        public String getUploadColumn() {
            return columnPrefix + "_upload";
        }
        
        public String getUploadDateColumn() {
            return columnPrefix + "_upload_date";
        }
    }    
        
    public int updateServiceUpload(UploadService service, long qsoId, int serviceUpload, LocalDateTime serviceUploadDate) {
        
        // Only column names from the enum are formatted into the SQL; the status, date and id are
        // bound as parameters. Example: LOTW gives service_one_upload and service_one_upload_date.
        String sql = String.format("UPDATE qso SET %s = ?, %s = ? WHERE id = ?", 
                                   service.getUploadColumn(), service.getUploadDateColumn());
        
        int affectedRows = 0;
        
        try (Connection conn = Access.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            setIntegerOrNull(stmt, 1, serviceUpload);
            setDateTimeOrNull(stmt, 2, serviceUploadDate);
            stmt.setLong(3, qsoId);
            
            affectedRows = stmt.executeUpdate();
            
            // An id with no matching row is raised as an error instead of being returned as 0, so
            // any returned value is at least 1.
            if (affectedRows == 0) {
                LOGGER.error("Updating QSO {} failed, no rows affected", service.name());
                throw new AppException("Updating QSO " + service.name() + " failed, no rows affected");
            }
            
        } catch (SQLException e) {
            LOGGER.error("Error updating {} upload for QSO {}", service.name(), qsoId, e);
            throw new AppException("Error while updating the service upload and its date", e);
        }
        
        return affectedRows;
    }
            
    /**
     * Sets the QSL card status and date of one QSO, with the same zero-row check as
     * updateServiceUpload. A SQLException's message becomes the AppException message.
     */
    public int updateQslCard(long qsoId, int qslCard, LocalDateTime qslCardDate) {

        final String sql = """
                            UPDATE qso SET
                                qsl_card = ?, qsl_card_date = ?
                            WHERE id = ?
                            """;
        
        int affectedRows = 0;

        try (Connection conn = Access.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            setIntegerOrNull(stmt, 1, qslCard);
            setDateTimeOrNull(stmt, 2, qslCardDate);
            stmt.setLong(3, qsoId);

            affectedRows = stmt.executeUpdate(); 

            if (affectedRows == 0) {
                LOGGER.error("Updating QSO QSL Card failed, no rows affected.");
                throw new AppException("Updating QSO QSL Card failed, no rows affected.");
            }
            
        } catch (SQLException e) {
            LOGGER.error("Error updating QSL card for QSO {}", qsoId, e);
            throw new AppException(e.getMessage(), e);
        }
        
        return affectedRows;
    }
    
    public UpdateStatus findQslCardUpdateStatus(Long id) {
        
        final String sql = "SELECT qsl_card, qsl_card_date FROM qso WHERE id = ?";

        try (Connection conn = Access.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            // id is unboxed for setLong, so a null id throws before the query runs.
            stmt.setLong(1, id);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    
                    // getInt reads SQL NULL as 0, so a NULL status is treated like 0 and the
                    // method returns null, the same as for a missing row.
                    UpdateStatus upd = new UpdateStatus(rs.getInt("qsl_card"), getDateTimeOrNull(rs, "qsl_card_date"));
                    
                    if (upd.getCode() != 0) {
                        return upd;
                    }
                    
                }
            }
        } catch (SQLException e) {
            LOGGER.error("Error finding QSL card status for QSO {}", id, e);
            throw new AppException(e.getMessage(), e);
        }
        
        return null;
    }
    
    public UpdateStatus findServiceUploadStatus(UploadService service, Long id) {
        
        String sql = String.format("SELECT %s, %s FROM qso WHERE id = ?", 
                                   service.getUploadColumn(), service.getUploadDateColumn());

        try (Connection conn = Access.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, id);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    
                    // The row is read with the same column names that were formatted into the
                    // query, and a status of 0 or NULL leads to a null result.
                    UpdateStatus upd = new UpdateStatus(rs.getInt(service.getUploadColumn()), 
                                                        getDateTimeOrNull(rs, service.getUploadDateColumn()));
                    
                    if (upd.getCode() != 0) {
                        return upd;
                    }
                }
            }
        } catch (SQLException e) {
            LOGGER.error("Error finding {} upload status for QSO {}", service.name(), id, e);
            throw new AppException(e.getMessage(), e);
        }
        
        return null;
    }    
    
}
