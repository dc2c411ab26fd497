package uk.co.ralsavik.picondo.model.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.entity.Announcement;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.util.TimeUtils;

/**
 * Database access object for Announcement entities using SQLite JDBC.
 * Provides CRUD operations and specialized queries for announcement management.
 */
public class AnnouncementAccess extends AbstractAccess {

    private static final Logger LOGGER = LogManager.getLogger();

    public boolean create(String content) {
        final Announcement newAnnouncement = new Announcement(content);
        return create(newAnnouncement);
    }

    /**
     * Create a new announcement in the database.
     *
     * @param announcement The announcement to create
     * @return true if created successfully, false otherwise
     */
    public boolean create(Announcement announcement) {
        // The database assigns the id unless the entity already carries a positive id. In that
        // case the id column is written explicitly by the second statement form.
        String sql = "INSERT INTO announcement (identifier, content, actioned, status, created_at) " +
                     "VALUES (?, ?, ?, ?, ?)";

        if (announcement.getId() != null && announcement.getId() > 0) {
            sql = "INSERT INTO announcement (id, identifier, content, actioned, status, created_at) " +
                  "VALUES (?, ?, ?, ?, ?, ?)";
        }

        try {
            try (Connection conn = Access.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

                // Parameter positions must follow the chosen column list. setStatementParameters
                // adds the id first under the same id > 0 test, so both checks must stay in step.
                setStatementParameters(stmt, announcement);
                int affectedRows = stmt.executeUpdate();

                if (affectedRows > 0) {
                    // The generated key is written back into the caller's entity. For an
                    // explicit-id insert it is read back the same way.
                    try (ResultSet generatedKeys = stmt.getGeneratedKeys()) {
                        if (generatedKeys.next()) {
                            announcement.setId(generatedKeys.getLong(1));
                        }
                    }
                    return true;
                }
            }
            // Reached only when the insert affected no rows.
            return false;

        } catch (Exception e) {
            // Every failure, SQLException included, is logged and rethrown unchecked. Callers
            // never see a checked exception from this method.
            RuntimeException re = new RuntimeException(e);
            LOGGER.error("Failed to create announcement", re);
            throw re;
        }
    }

    /**
     * Find announcement by ID.
     *
     * @param id The announcement ID
     * @return Optional containing the announcement if found
     */
    public Optional<Announcement> findById(long id) {
        String sql = "SELECT * FROM announcement WHERE id = ?";

        try {
            try (Connection conn = Access.getConnection();
                    PreparedStatement stmt = conn.prepareStatement(sql)) {

                stmt.setLong(1, id);

                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return Optional.of(mapResultSetToAnnouncement(rs));
                    }
                }
            }

        } catch (Exception e) {
            RuntimeException re = new RuntimeException(e);
            LOGGER.error(String.format("Error finding announcement by id %d", id), re);
            throw re;
        }

        return Optional.empty();
    }

    /**
     * Find announcements by actioned value.
     *
     * @param actioned The actioned value
     * @return List of matching announcements
     */
    public List<Announcement> findByActioned(int actioned) {
        String sql = "SELECT * FROM announcement WHERE actioned = ? ORDER BY created_at DESC";
        List<Announcement> announcements = new ArrayList<>();

        try {
            try (Connection conn = Access.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {

                stmt.setInt(1, actioned);

                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        announcements.add(mapResultSetToAnnouncement(rs));
                    }
                }
            }

            return announcements;

        } catch (Exception e) {
            RuntimeException re = new RuntimeException(e);
            LOGGER.error(String.format("Error finding announcements by actioned %d", actioned), re);
            throw re;
        }
    }

    /**
     * Find all pending announcements for a given context, ordered by identifier.
     *
     * @param context The context name to search for
     * @return List of pending announcements
     */
    public List<Announcement> findAllNextByContext(String context) {
        // Matching is a substring search of the content text. The row must hold "context":
        // "<name>" with exactly one space after the colon, so content written with other spacing
        // is not found. Only rows whose status is NULL are returned.
        String sql = "SELECT * FROM announcement WHERE content LIKE ? AND status IS NULL ORDER BY identifier ASC";
        List<Announcement> announcements = new ArrayList<>();

        try {
            try (Connection conn = Access.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {

                // Example: context pota gives the pattern %"context": "pota"%. Any % or _ inside
                // the context act as LIKE wildcards.
                stmt.setString(1, "%\"context\": \"" + context + "\"%");

                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        announcements.add(mapResultSetToAnnouncement(rs));
                    }
                }
            }

            return announcements;

        } catch (Exception e) {
            RuntimeException re = new RuntimeException(e);
            LOGGER.error(String.format("Error finding all announcements by context %s", context), re);
            throw re;
        }
    }

    /**
     * Find next pending announcement for a given context, ordered by identifier.
     *
     * @param context The context name to search for
     * @return The next announcement or null if none found
     */
    public Announcement findNextByContext(String context) {
        String sql = "SELECT * FROM announcement WHERE content LIKE ? AND status IS NULL ORDER BY identifier ASC LIMIT 1";

        try {
            try (Connection conn = Access.getConnection()) {
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, "%\"context\": \"" + context + "\"%");

                    try (ResultSet rs = stmt.executeQuery()) {
                        if (rs.next()) {
                            return mapResultSetToAnnouncement(rs);
                        }
                    }
                }
                // Returns null rather than an empty Optional when nothing is pending, unlike
                // findById.
                return null;
            }

        } catch (Exception e) {
            RuntimeException re = new RuntimeException(e);
            LOGGER.error(String.format("Error finding next announcement by context %s", context), re);
            throw re;
        }
    }

    /**
     * Find announcements by status.
     *
     * @param status The status value
     * @return List of matching announcements
     */
    public List<Announcement> findByStatus(String status) {
        String sql = "SELECT * FROM announcement WHERE status = ? ORDER BY created_at DESC";
        List<Announcement> announcements = new ArrayList<>();

        try {
            try (Connection conn = Access.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {

                stmt.setString(1, status);

                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        announcements.add(mapResultSetToAnnouncement(rs));
                    }
                }
            }

            return announcements;

        } catch (Exception e) {
            RuntimeException re = new RuntimeException(e);
            LOGGER.error(String.format("Error finding announcements by status %s", status), re);
            throw re;
        }
    }

    /**
     * Find all announcements ordered by creation date (newest first).
     *
     * @return List of all announcements
     */
    public List<Announcement> findAll() {
        String sql = "SELECT * FROM announcement ORDER BY created_at DESC";
        List<Announcement> announcements = new ArrayList<>();

        try {
            try (Connection conn = Access.getConnection();
                 Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery(sql)) {

                while (rs.next()) {
                    announcements.add(mapResultSetToAnnouncement(rs));
                }
            }

            return announcements;

        } catch (Exception e) {
            RuntimeException re = new RuntimeException(e);
            LOGGER.error("Error finding all announcements", re);
            throw re;
        }
    }

    /**
     * Update actioned and status in an existing announcement.
     *
     * @param id The announcement ID
     * @param actioned The new actioned value
     * @param status The new status value
     * @return true if updated successfully, false if announcement not found
     */
    public boolean updateActionedStatus(long id, Integer actioned, String status) {
        String sql = "UPDATE announcement SET actioned = ?, status = ?, updated_at = ? WHERE id = ?";

        try {
            try (Connection conn = Access.getConnection();
                    PreparedStatement stmt = conn.prepareStatement(sql)) {

                // The timestamp is UTC in the same text format used for created_at.
                LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
                setIntegerOrNull(stmt, 1, actioned);
                stmt.setString(2, status);
                stmt.setString(3, TimeUtils.isoDateTimeFormatter.format(now));
                // id is a primitive here, so the null branch of setLongOrNull never applies.
                setLongOrNull(stmt, 4, id);

                return stmt.executeUpdate() > 0;
            }

        } catch (Exception e) {
            RuntimeException re = new RuntimeException(e);
            LOGGER.error(String.format("Error updating actioned value and status in announcement with id %d", id), re);
            throw re;
        }
    }

    /**
     * Update an existing announcement.
     *
     * @param announcement The announcement to update
     * @return true if updated successfully, false if announcement not found
     */
    public boolean update(Announcement announcement) {
        String sql = "UPDATE announcement SET content = ?, actioned = ?, status = ?, updated_at = ? WHERE id = ?";

        try {
            try (Connection conn = Access.getConnection();
                    PreparedStatement stmt = conn.prepareStatement(sql)) {

                LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
                // The entity's updatedAt changes before the statement runs. It stays changed even
                // when no row matches or the update throws.
                announcement.setUpdatedAt(now);

                stmt.setString(1, announcement.getContent());
                setIntegerOrNull(stmt,2, announcement.getActioned());
                stmt.setString(3, announcement.getStatus());
                stmt.setString(4, TimeUtils.isoDateTimeFormatter.format(announcement.getUpdatedAt()));
                setLongOrNull(stmt, 5, announcement.getId());

                return stmt.executeUpdate() > 0;
            }

        } catch (Exception e) {
            RuntimeException re = new RuntimeException(e);
            LOGGER.error(String.format("Error updating announcement with id %d", announcement.getId()), re);
            throw re;
        }
    }

    /**
     * Delete announcement by ID.
     *
     * @param id The announcement ID
     * @return true if deleted successfully, false if not found
     */
    public boolean deleteById(long id) {
        String sql = "DELETE FROM announcement WHERE id = ?";

        try {
            try (Connection conn = Access.getConnection();
                    PreparedStatement stmt = conn.prepareStatement(sql)) {

                stmt.setLong(1, id);
                return stmt.executeUpdate() > 0;
            }

        } catch (Exception e) {
            RuntimeException re = new RuntimeException(e);
            LOGGER.error(String.format("Error deleting announcement with id %d", id), re);
            throw re;
        }
    }

    /**
     * Delete an announcement entity.
     *
     * @param announcement The announcement to delete
     * @return true if deleted successfully
     */
    public boolean delete(Announcement announcement) {
        // The boxed id is unboxed here, so an entity with a null id throws NullPointerException.
        return deleteById(announcement.getId());
    }

    /**
     * Delete all records from the database.
     *
     * @return true if operation succeeded
     * @throws SQLException if database access error occurs
     */
    public boolean deleteAll() throws SQLException {
        // Unlike most methods here, SQLException escapes as a checked exception without logging.
        // The result is always true and ignores the row count.
        String sql = "DELETE FROM announcement";

        try (Connection conn = Access.getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.executeUpdate();
            return true;
        }
    }

    /**
     * Delete announcements older than X number of days.
     *
     * @param days number of days
     * @return true if operation succeeded
     * @throws SQLException if database access error occurs
     */
    public boolean deleteOlderThanDays(int days) throws SQLException {
        // Cutoff is now in UTC minus the given days, bound as text in the created_at format. Rows
        // whose created_at text sorts before it are removed.
        LocalDateTime dateTime = LocalDateTime.now(ZoneOffset.UTC).minusDays(days);
        String sql = "DELETE FROM announcement WHERE created_at < ?";

        try (Connection conn = Access.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            setDateTimeOrNull(stmt, 1, dateTime);
            stmt.executeUpdate();
            return true;
        }
    }

    // If we have more than 50 announcements older than 15 days, delete them
    public void deleteIfManyOldExist() {
        // Count and delete use separate queries and separate clock readings, so the cutoff can
        // move slightly between them. Rows may also change in between.
        int threshold = 50;
        int old = 15;
        long count = countOlderThanDays(old);
        // Deletion happens only when strictly more than 50 rows are older than 15 days. At exactly
        // 50, nothing is removed. A failure surfaces as AppException rather than RuntimeException.
        if (count > threshold) {
            try {
                deleteOlderThanDays(old);
            } catch (SQLException e) {
                throw new AppException(e);
            }
        }
    }

    /**
     * Check if an announcement exists with the given identifier.
     *
     * @param id The identifier to check
     * @return true if exists, false otherwise
     */
    public boolean existsByIdentifier(long id) {
        // Checks the identifier column, not the primary key id.
        String sql = "SELECT 1 FROM announcement WHERE identifier = ?";

        try {
            try (Connection conn = Access.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(sql)) {

                stmt.setLong(1, id);

                try (ResultSet rs = stmt.executeQuery()) {
                    return rs.next();
                }
            }

        } catch (Exception e) {
            RuntimeException re = new RuntimeException(e);
            LOGGER.error(String.format("Error checking if announcement exists with id %d", id), re);
            throw re;
        }
    }

    /**
     * Count total number of announcements.
     *
     * @return The count of announcements
     */
    public long count() {
        String sql = "SELECT COUNT(*) FROM announcement";

        try {
            try (Connection conn = Access.getConnection()) {
                try (Statement stmt = conn.createStatement();
                     ResultSet rs = stmt.executeQuery(sql)) {

                    if (rs.next()) {
                        return rs.getLong(1);
                    }
                }
                // COUNT(*) without grouping always yields one row, so this fallback only guards
                // the loop shape.
                return 0;
            }

        } catch (Exception e) {
            RuntimeException re = new RuntimeException(e);
            LOGGER.error("Error counting announcements", re);
            throw re;
        }
    }

    /**
     * Count announcements by actioned value.
     *
     * @param actioned The actioned value
     * @return Count of announcements with the given actioned value
     */
    public long countByActioned(int actioned) {
        String sql = "SELECT COUNT(*) FROM announcement WHERE actioned = ?";

        try {
            try (Connection conn = Access.getConnection()) {
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setInt(1, actioned);

                    try (ResultSet rs = stmt.executeQuery()) {
                        if (rs.next()) {
                            return rs.getLong(1);
                        }
                    }
                }
                return 0;
            }

        } catch (Exception e) {
            RuntimeException re = new RuntimeException(e);
            LOGGER.error(String.format("Error counting announcements by actioned %d", actioned), re);
            throw re;
        }
    }

    /**
     * Count announcements older than X days.
     *
     * @param days number of days
     * @return Count of announcements older than X days
     */
    public long countOlderThanDays(int days) {
        LocalDateTime dateTime = LocalDateTime.now(ZoneOffset.UTC).minusDays(days);
        String sql = "SELECT COUNT(*) FROM announcement WHERE created_at < ?";

        try {
            try (Connection conn = Access.getConnection()) {
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    setDateTimeOrNull(stmt, 1, dateTime);

                    try (ResultSet rs = stmt.executeQuery()) {
                        if (rs.next()) {
                            return rs.getLong(1);
                        }
                    }
                }
                return 0;
            }

        } catch (Exception e) {
            RuntimeException re = new RuntimeException(e);
            LOGGER.error("Error counting announcements older than {} days", days, re);
            throw re;
        }
    }

    /**
     * Count announcements by status.
     *
     * @param status The status value
     * @return Count of announcements with the given status
     */
    public long countByStatus(String status) {
        String sql = "SELECT COUNT(*) FROM announcement WHERE status = ?";

        try {
            try (Connection conn = Access.getConnection()) {
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, status);

                    try (ResultSet rs = stmt.executeQuery()) {
                        if (rs.next()) {
                            return rs.getLong(1);
                        }
                    }
                }
                return 0;
            }

        } catch (Exception e) {
            RuntimeException re = new RuntimeException(e);
            LOGGER.error(String.format("Error counting announcements by status %s", status), re);
            throw re;
        }
    }

    /**
     * Map ResultSet to Announcement entity.
     *
     * @param rs            ResultSet containing announcement data
     * @return Announcement built from the current row
     * @throws SQLException if mapping error occurs
     */
    private Announcement mapResultSetToAnnouncement(ResultSet rs) throws SQLException {
        long id = rs.getLong("id");
        String content = rs.getString("content");
        Integer actioned = rs.getInt("actioned");
        if (rs.wasNull()) {
            actioned = null;
        }
        String status = rs.getString("status");
        LocalDateTime createdAt = rs.getObject("created_at", LocalDateTime.class);
        LocalDateTime updatedAt = rs.getObject("updated_at", LocalDateTime.class);

        return new Announcement(id, content, actioned, status, createdAt, updatedAt);
    }

    /**
     * Set parameters on a PreparedStatement for Announcement create.
     *
     * @param stmt The PreparedStatement
     * @param announcement The Announcement entity
     * @throws SQLException if parameter setting error occurs
     */
    private void setStatementParameters(PreparedStatement stmt, Announcement announcement) throws SQLException {
        // The default creation time is applied only when none is set. It is also written back to
        // the entity, so the caller sees the stored value.
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        if (announcement.getCreatedAt() == null) {
            announcement.setCreatedAt(now);
        }

        // The placeholder index advances once per column. With an explicit id, identifier is
        // parameter 2 and created_at is 6. Without one, identifier is 1 and created_at is 5.
        int count = 1;
        if (announcement.getId() != null && announcement.getId() > 0) {
            stmt.setLong(count++, announcement.getId());
        }

        setLongOrNull(stmt, count++, announcement.getIdentifier());
        stmt.setString(count++, announcement.getContent());
        setIntegerOrNull(stmt,count++, announcement.getActioned());
        stmt.setString(count++, announcement.getStatus());
        // Formatted with the same formatter setDateTimeOrNull uses for age cutoffs, so created_at
        // and the cutoff compare in one text format.
        stmt.setString(count++, TimeUtils.isoDateTimeFormatter.format(announcement.getCreatedAt()));
    }
}
