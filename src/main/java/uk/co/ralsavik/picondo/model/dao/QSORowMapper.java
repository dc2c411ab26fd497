/*
 * Turns rows of a QSO query into QSO objects, one object per row, using the nullable column
 * readers inherited from AbstractAccess. mapRow reads only the current row and needs every column
 * it names to be present in the result set. mapRows advances the cursor through every remaining
 * row and stops at the first failure. mapRowsWithErrorTolerance does the same but logs failing
 * rows, skips them and goes on. The service_one to service_four columns fill the builder's four
 * upload fields in that order.
 */
package uk.co.ralsavik.picondo.model.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.util.ValidUtils;

/**
 * Maps ResultSet rows to QSO entities
 */
public class QSORowMapper extends AbstractAccess {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Map a complete QSO from ResultSet
     */
    public QSO mapRow(ResultSet rs) throws SQLException {
        // Any SQLException while reading a column, such as a column name absent from the query, is
        // rethrown as unchecked AppException. The free-text and reference columns pass through
        // ValidUtils.getIfPresent; the others are copied as read.
        try {
            return QSO.builder()
                    .id(getLongOrNull(rs, "id"))
                    .call(rs.getString("call"))
                    .rstSent(rs.getString("rst_sent"))
                    .rstRcvd(rs.getString("rst_rcvd"))
                    .qsoDate(getDateOrNull(rs, "qso_date"))
                    .timeOn(getTimeOrNull(rs, "time_on"))
                    .qsoDateOff(getDateOrNull(rs, "qso_date_off"))
                    .timeOff(getTimeOrNull(rs, "time_off"))
                    .gridsquare(rs.getString("gridsquare"))
                    .freq(rs.getString("freq"))
                    .band(rs.getString("band"))
                    .mode(rs.getString("mode"))
                    .subMode(rs.getString("sub_mode"))
                    .stationCallsign(rs.getString("station_callsign"))
                    .myGridsquare(rs.getString("my_gridsquare"))
                    .txPwr(getIntegerOrNull(rs, "tx_pwr"))
                    .comment(ValidUtils.getIfPresent(rs.getString("comment")))
                    .name(rs.getString("name"))
                    .operator(rs.getString("operator"))
                    .propMode(rs.getString("prop_mode"))
                    .xotaId(getIntegerOrNull(rs, "xota_id"))
                    .myXotaRef(ValidUtils.getIfPresent(rs.getString("my_xota_ref")))
                    .xotaRef(ValidUtils.getIfPresent(rs.getString("xota_ref")))
                    .srx(getIntegerOrNull(rs, "srx"))
                    .stx(getIntegerOrNull(rs, "stx"))
                    .srxString(ValidUtils.getIfPresent(rs.getString("srx_string")))
                    .stxString(ValidUtils.getIfPresent(rs.getString("stx_string")))
                    .qth(rs.getString("qth"))
                    .country(rs.getString("country"))
                    .cqz(getIntegerOrNull(rs, "cqz"))
                    .ituz(getIntegerOrNull(rs, "ituz"))
                    .myAntenna(rs.getString("my_antenna"))
                    .myRig(rs.getString("my_rig"))
                    .myName(rs.getString("my_name"))
                    .myItuZone(getIntegerOrNull(rs, "my_itu_zone"))
                    .myCqZone(getIntegerOrNull(rs, "my_cq_zone"))
                    .myCountry(rs.getString("my_country"))
                    .myCity(rs.getString("my_city"))
                    .logbookId(getLongOrNull(rs, "logbook_id"))
                    .dxcc(getIntegerOrNull(rs, "dxcc"))
                    .myDxcc(getIntegerOrNull(rs, "my_dxcc"))
                    .lotwUpload(getIntegerOrNull(rs, "service_one_upload"))
                    .lotwUploadDate(getDateTimeOrNull(rs, "service_one_upload_date"))
                    .qrzUpload(getIntegerOrNull(rs, "service_two_upload"))
                    .qrzUploadDate(getDateTimeOrNull(rs, "service_two_upload_date"))
                    .clublogUpload(getIntegerOrNull(rs, "service_three_upload"))
                    .clublogUploadDate(getDateTimeOrNull(rs, "service_three_upload_date"))
                    .hamawardUpload(getIntegerOrNull(rs, "service_four_upload"))
                    .hamawardUploadDate(getDateTimeOrNull(rs, "service_four_upload_date"))
                    .qslCard(getIntegerOrNull(rs, "qsl_card"))
                    .qslCardDate(getDateTimeOrNull(rs, "qsl_card_date"))
                    .state(rs.getString("state"))
                    .profileId(getIntegerOrNull(rs, "profile_id"))
                    .activityId(getLongOrNull(rs, "activity_id"))
                    .createdAt(getDateTimeOrNull(rs, "created_at"))
                    .updatedAt(getDateTimeOrNull(rs, "updated_at"))
                    .build();
        } catch (SQLException e) {
            throw new AppException("Failed to map ResultSet to QSO entity", e);
        }
    }

    /**
     * Map all rows in a ResultSet to a list of QSOs
     */
    public List<QSO> mapRows(ResultSet rs) throws SQLException {
        // Starts from the cursor's current position, so rows already consumed with next() are not
        // included. The first row that fails to map aborts the whole call.
        List<QSO> qsos = new ArrayList<>();
        while (rs.next()) {
            qsos.add(mapRow(rs));
        }
        return qsos;
    }

    /**
     * Map rows with error tolerance - skips rows that fail to map
     */
    public List<QSO> mapRowsWithErrorTolerance(ResultSet rs) throws SQLException {
        // rowNumber counts from where the cursor started, starting at 1, and is used only in the
        // log message. Catching any Exception covers the AppException from mapRow, so a bad row is
        // skipped. An SQLException from rs.next() itself still propagates.
        List<QSO> qsos = new ArrayList<>();
        int rowNumber = 0;
        while (rs.next()) {
            rowNumber++;
            try {
                qsos.add(mapRow(rs));
            } catch (Exception e) {
                LOGGER.error("Warning: Failed to map QSO at row {}: {}", rowNumber, e.getMessage());
            }
        }
        return qsos;
    }
}
