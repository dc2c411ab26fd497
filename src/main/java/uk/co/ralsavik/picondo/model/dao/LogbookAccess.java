/*
 * Stores and reads logbook rows through JDBC, and each method opens its own connection from
 * Access.getConnection() and closes it before returning. Two mappers build entities from rows, and
 * one of them also carries the per-logbook QSO count from the yearly overview query. A
 * contest-profile logbook gets a new Contest, created through the contest access object, before
 * its row is inserted, and the contest's key is stored as the logbook's activity id; restoring
 * skips that step. Most failures are logged and rethrown unchecked, so callers get a result or an
 * exception rather than a sentinel.
 */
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

import uk.co.ralsavik.picondo.model.entity.Contest;
import uk.co.ralsavik.picondo.model.entity.Logbook;
import uk.co.ralsavik.picondo.model.entity.Profile;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.util.PreferUtils;

public class LogbookAccess extends AbstractAccess {

	private static final Logger LOGGER = LogManager.getLogger();

	public boolean create(String name) {
		Logbook logbook = new Logbook(name);
		return create(logbook);
	}
	
	public boolean create(Logbook logbook) {
		return create(logbook, false);
	}

	public boolean restore(Logbook logbook) {
		return create(logbook, true);
	}

	/**
	 * Inserts the logbook. When it already carries a positive id, the six-column statement is used
	 * so that id is kept; otherwise the five-column one is used. With restore false and the
	 * contest profile, a contest is created first and its key is written into the logbook's
	 * activity id; with restore true the stored activity id is inserted unchanged. On success any
	 * generated key returned is copied back into the logbook's id. A null logbook or a blank or
	 * null name throws AppException before any database work.
	 */
	public boolean create(Logbook logbook, boolean restore) {
		if (logbook == null || logbook.getName() == null || logbook.getName().isBlank()) {
			throw new AppException("A valid, non-null logbook with non-blank name is required");
		}
		String sql = "INSERT INTO logbook (name, profile_id, activity_id, created_at, updated_at) VALUES (?, ?, ?, ?, ?)";
		if (logbook.getId() != null && logbook.getId() > 0) {
			sql = "INSERT INTO logbook (id, name, profile_id, activity_id, created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?)";
		}
		Long activityId = null;
		// Contest creation runs outside the try below, so its failure reaches the caller as
		// createContest throws it, without the duplicate-name handling.
		if (!restore && logbook.getProfileId() == Profile.CONTEST.ordinal()) {
			activityId = createContest();
			logbook.setActivityId(activityId);
		}
		try (Connection conn = Access.getConnection();
			 PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			setStatementParameters(stmt, logbook);
			int affectedRows = stmt.executeUpdate();
			if (affectedRows > 0) {
				try (ResultSet generatedKeys = stmt.getGeneratedKeys()) {
					if (generatedKeys.next()) {
						logbook.setId(generatedKeys.getLong(1));
					}
				}
				return true;
			}
			return false;
		} catch (Exception e) {
			// Driver messages mentioning a unique or constraint violation are reported as a
			// duplicate name, with the name lower-cased in the message; any other failure is
			// wrapped with its cause and rethrown.
			if (e.getMessage().contains("UNIQUE constraint failed") ||
				e.getMessage().contains("constraint violation")) {
				String error = String.format(
					"A logbook with the name '%s' already exists.",
					logbook.getName().toLowerCase()
				);
				var re = new RuntimeException(error);
				LOGGER.error(error);
				throw re;
			}
			var re = new RuntimeException(e);
			LOGGER.error("Failed to create logbook {}", logbook.getName(), re);
			throw re;
		}
	}

	/**
	 * Creates an empty Contest and returns the key given by the contest access object; a failure
	 * is logged and rethrown unchecked, which stops the logbook insert before it starts.
	 */
	private long createContest() {
		try {
			Contest contest = new Contest();
			return Access.getContestAccess().create(contest);
		} catch (Exception e) {
			var re = new RuntimeException(e);
			LOGGER.error("Failed to create required contest", re);
			throw re;
		}
	}

	public Optional<Logbook> findById(long id) {
		String sql = "SELECT * FROM logbook WHERE id = ?";
		try (Connection conn = Access.getConnection();
			 PreparedStatement stmt = conn.prepareStatement(sql)) {

			stmt.setLong(1, id);
			try (ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					return Optional.of(mapResultSetToLogbook(rs));
				}
			}
		} catch (Exception e) {
			var re = new RuntimeException(e);
			LOGGER.error("Error finding logbook by id {}", id, re);
			throw re;
		}
		return Optional.empty();
	}

	public Optional<Logbook> findByName(String name) {
		// COLLATE NOCASE makes the match ignore letter case, so 'Field Day' finds a row stored as
		// 'field day'; only the first matching row is returned.
		String sql = "SELECT * FROM logbook WHERE name = ? COLLATE NOCASE";

		try (Connection conn = Access.getConnection();
			 PreparedStatement stmt = conn.prepareStatement(sql)) {

			stmt.setString(1, name);

			try (ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					return Optional.of(mapResultSetToLogbook(rs));
				}
			}
		} catch (Exception e) {
			var re = new RuntimeException(e);
			LOGGER.error("Error finding logbook by name {}", name, re);
			throw re;
		}
		return Optional.empty();
	}

	public List<Logbook> findAll() {
		String sql = "SELECT * FROM logbook ORDER BY name";
		List<Logbook> logbooks = new ArrayList<>();

		try (Connection conn = Access.getConnection();
			 Statement stmt = conn.createStatement();
			 ResultSet rs = stmt.executeQuery(sql)) {

			while (rs.next()) {
				logbooks.add(mapResultSetToLogbook(rs));
			}
		} catch (Exception e) {
			var re = new RuntimeException(e);
			LOGGER.error("Error finding all logbooks", re);
			throw re;
		}
		return logbooks;
	}

	public List<String> findAllLogbookNames() {
		String sql = "SELECT name FROM logbook ORDER BY name";
		List<String> logbooks = new ArrayList<>();

		try (Connection conn = Access.getConnection();
			 Statement stmt = conn.createStatement();
			 ResultSet rs = stmt.executeQuery(sql)) {

			while (rs.next()) {
				logbooks.add(rs.getString("name"));
			}
		} catch (Exception e) {
			var re = new RuntimeException(e);
			LOGGER.error("Error finding all logbooks", re);
			throw re;
		}
		return logbooks;
	}

	/**
	 * Rewrites every column except created_at from the entity and stamps updated_at with the
	 * current UTC time, ignoring the entity's own updatedAt; returns false when no row has the
	 * entity's id.
	 */
	public boolean update(Logbook logbook) {
		String sql = "UPDATE logbook SET name = ?, profile_id = ?, activity_id = ?, updated_at = ? WHERE id = ?";
		try (Connection conn = Access.getConnection();
			 PreparedStatement stmt = conn.prepareStatement(sql)) {

			LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
			stmt.setString(1, logbook.getName());
			setIntegerOrNull(stmt, 2, logbook.getProfileId());
			setLongOrNull(stmt, 3, logbook.getActivityId());
			setDateTimeOrNull(stmt, 4, now);
			setLongOrNull(stmt, 5, logbook.getId());
			return stmt.executeUpdate() > 0;
		} catch (Exception e) {
			var re = new RuntimeException(e);
			LOGGER.error("Error updating logbook {}", logbook.getName(), re);
			throw re;
		}
	}

	/**
	 * A null timestamp is replaced by the current UTC time, so a value is always written; false
	 * means no row had that id.
	 */
	public boolean setUpdatedAt(long logbookId, LocalDateTime latestUpdatedAt) {
		if (latestUpdatedAt == null) {
			latestUpdatedAt = LocalDateTime.now(ZoneOffset.UTC);
		}
		String sql = "UPDATE logbook SET updated_at = ? WHERE id = ?";
		try (Connection conn = Access.getConnection();
				PreparedStatement stmt = conn.prepareStatement(sql)) {
			setDateTimeOrNull(stmt, 1, latestUpdatedAt);
			setLongOrNull(stmt, 2, logbookId);
			return stmt.executeUpdate() > 0;

		} catch (Exception e) {
			var re = new RuntimeException(e);
			LOGGER.error("Error updating logbook updated_at for id {}", logbookId, re);
			throw re;
		}
	}

	/**
	 * Returns the logbooks whose updated_at falls in the given year, newest first, each with the
	 * number of QSO rows pointing at it. The LEFT JOIN keeps logbooks with no QSOs, and
	 * COUNT(q.id) gives them 0 because their unmatched q.id is null. Failures are rethrown as
	 * AppException carrying the driver message.
	 */
	public List<Logbook> findLogbookOverview(int year) {
		String sql = """
			SELECT
				l.id,
				l.name,
				l.profile_id,
				l.activity_id,
				l.created_at,
				l.updated_at,
				COUNT(q.id) AS qso_count
			FROM
				logbook l
				LEFT JOIN qso q ON l.id = q.logbook_id
			WHERE
				l.updated_at >= ? AND l.updated_at < ?
			GROUP BY
				l.id, l.name, l.profile_id, l.activity_id, l.updated_at, l.created_at
			ORDER BY
				l.updated_at DESC;
			""";
		List<Logbook> logbooks = new ArrayList<>();

		try (Connection conn = Access.getConnection();
			 PreparedStatement stmt = conn.prepareStatement(sql)) {

			// The bounds form a half-open range: for 2024 the query keeps rows with updated_at
			// from '2024-01-01T00:00:00' up to but not including '2025-01-01T00:00:00'.
			stmt.setString(1, year + "-01-01T00:00:00");
			stmt.setString(2, (year + 1) + "-01-01T00:00:00");
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					logbooks.add(mapResultSetToLogbookOverview(rs));
				}
			}
		} catch (Exception e) {
			var re = new AppException(e.getMessage(), e);
			LOGGER.error("Error finding all logbook overviews", re);
			throw re;
		}
		return logbooks;

	}
	
	/**
	 * Uses the same year window as the overview but has no QSO counts and sorts by name. It leaves
	 * out the logbook whose id is stored under the CURRENT_LOGBOOK_ID preference.
	 */
	public List<Logbook> findYearLogbooksExceptOpen(int year) {
		String sql = "SELECT * FROM logbook WHERE id != ? AND updated_at >= ? AND updated_at < ? ORDER BY name ASC";
		List<Logbook> logbooks = new ArrayList<>();

		try (Connection conn = Access.getConnection();
			 PreparedStatement stmt = conn.prepareStatement(sql)) {

			stmt.setLong(1, PreferUtils.getLong("CURRENT_LOGBOOK_ID"));
			stmt.setString(2, year + "-01-01T00:00:00");
			stmt.setString(3, (year + 1) + "-01-01T00:00:00");
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					logbooks.add(mapResultSetToLogbook(rs));
				}
			}
		} catch (Exception e) {
			var re = new AppException(e.getMessage(), e);
			LOGGER.error("Error finding all logbook overviews", re);
			throw re;
		}
		return logbooks;

	}

	public boolean deleteById(long id) {
		String sql = "DELETE FROM logbook WHERE id = ?";

		try (Connection conn = Access.getConnection();
			 PreparedStatement stmt = conn.prepareStatement(sql)) {

			stmt.setLong(1, id);
			return stmt.executeUpdate() > 0;
		} catch (Exception e) {
			var re = new RuntimeException(e);
			LOGGER.error("Error deleting logbook with id {}", id, re);
			throw re;
		}
	}

	public boolean delete(Logbook logbook) {
		return deleteById(logbook.getId());
	}

	/**
	 * Unlike the other methods here, a SQLException is not caught and reaches the caller, and the
	 * result is true whenever the statement runs, even on an empty table.
	 */
	public boolean deleteAll() throws SQLException {
		String sql = "DELETE FROM logbook";

		try (Connection conn = Access.getConnection();
			 PreparedStatement stmt = conn.prepareStatement(sql)) {

			stmt.executeUpdate();
			return true;
		}
	}

	/**
	 * Takes an int id, while findById and deleteById take long.
	 */
	public boolean existsById(int id) {
		String sql = "SELECT 1 FROM logbook WHERE id = ?";

		try (Connection conn = Access.getConnection();
			 PreparedStatement stmt = conn.prepareStatement(sql)) {

			stmt.setInt(1, id);
			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next();
			}
		} catch (Exception e) {
			var re = new RuntimeException(e);
			LOGGER.error("Error checking if logbook exists with id {}", id, re);
			throw re;
		}
	}

	public boolean existsByName(String name) {
		String sql = "SELECT 1 FROM logbook WHERE name = ? COLLATE NOCASE";

		try (Connection conn = Access.getConnection();
			 PreparedStatement stmt = conn.prepareStatement(sql)) {

			stmt.setString(1, name);
			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next();
			}
		} catch (Exception e) {
			var re = new RuntimeException(e);
			LOGGER.error("Error checking if logbook exists with name {}", name, re);
			throw re;
		}
	}

	public long count() {
		String sql = "SELECT COUNT(*) FROM logbook";

		try (Connection conn = Access.getConnection()) {
			try (Statement stmt = conn.createStatement();
				 ResultSet rs = stmt.executeQuery(sql)) {

				if (rs.next()) {
					return rs.getLong(1);
				}
			}
		} catch (Exception e) {
			var re = new RuntimeException(e);
			LOGGER.error("Error counting logbooks", re);
			throw re;
		}
		// Reached only if the query yields no row at all.
		return 0;
	}

	/**
	 * JDBC getLong and getInt return 0 for SQL NULL, so a missing activity_id arrives as 0 and is
	 * then mapped to null, as is any non-positive value; a null profile_id arrives as 0.
	 */
	private Logbook mapResultSetToLogbook(ResultSet rs) throws SQLException {

		long id = rs.getLong("id");
		String name = rs.getString("name");
		int profileId = rs.getInt("profile_id");
		long activityId = rs.getLong("activity_id");
		LocalDateTime createdAt = rs.getObject("created_at", LocalDateTime.class);
		LocalDateTime updatedAt = rs.getObject("updated_at", LocalDateTime.class);
		return new Logbook(id, name, createdAt, updatedAt, profileId, activityId > 0 ? activityId : null);

	}

	/**
	 * Uses the same mapping as mapResultSetToLogbook plus the qso_count column, which only the
	 * overview query selects.
	 */
	private Logbook mapResultSetToLogbookOverview(ResultSet rs) throws SQLException {

		long id = rs.getLong("id");
		String name = rs.getString("name");
		int profileId = rs.getInt("profile_id");
		long activityId = rs.getLong("activity_id");
		Integer count = rs.getInt("qso_count");
		LocalDateTime createdAt = rs.getObject("created_at", LocalDateTime.class);
		LocalDateTime updatedAt = rs.getObject("updated_at", LocalDateTime.class);
		return new Logbook(id, name, createdAt, updatedAt, profileId, activityId > 0 ? activityId : null, count);

	}
	

	/**
	 * Binds parameters in the order of the insert chosen in create, using the same positive-id
	 * test. For a logbook with id 7, the id goes to index 1, the name to 2 and updated_at to 6;
	 * without an id, the name starts at 1 and updated_at lands at 5. A missing createdAt is set on
	 * the entity itself to the current UTC time, so the caller's object changes; updatedAt is
	 * bound as it is.
	 */
	private void setStatementParameters(PreparedStatement stmt, Logbook logbook) throws SQLException {
		int count = 1;
		LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
		if (logbook.getCreatedAt() == null) {
			logbook.setCreatedAt(now);
		}
		if (logbook.getId() != null && logbook.getId() > 0) {
			setLongOrNull(stmt, count++, logbook.getId());
		}
		stmt.setString(count++, logbook.getName());
		setIntegerOrNull(stmt, count++, logbook.getProfileId());
		setLongOrNull(stmt, count++, logbook.getActivityId());
		setDateTimeOrNull(stmt, count++, logbook.getCreatedAt());
		setDateTimeOrNull(stmt, count, logbook.getUpdatedAt());
	}
}
