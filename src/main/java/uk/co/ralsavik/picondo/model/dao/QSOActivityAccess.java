/*
 * Answers the statistics and activity questions that a summary view would ask of the qso table.
 * Each public method runs one parameterised query on its own connection from
 * Access.getConnection() and maps the rows to counts, name lists, dates or XotaActivity values.
 * The date-based methods all share a half-open window from getStartDate to getEndDate, which means
 * one UTC day, or today when no date is given. The logbook methods resolve a name through
 * getLogbookByName before querying. Every SQLException is rethrown as the unchecked AppException,
 * so callers never see a checked exception.
 */
package uk.co.ralsavik.picondo.model.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.entity.Logbook;
import uk.co.ralsavik.picondo.model.entity.Xota;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.pojo.XotaActivity;

/**
 * Access functions for QSOs
 */
public class QSOActivityAccess extends QSOAccess {

	/**
	 * Used only by getEndForLogbook, which logs connection-level failures before wrapping them.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	public QSOActivityAccess() {
	}

	/**
	 * Counts QSOs whose date falls in the one-day window. A null date counts today in UTC. The
	 * aggregate always yields one row, so the fallback return of 0 only runs if the driver returns
	 * no row.
	 */
	public int getQSOCountForDate(final LocalDate localDate) {
		final LocalDate startDate = getStartDate(localDate);
		final LocalDate endDate = getEndDate(localDate);
		final String sql = "SELECT\n"
		+ "    COUNT(*) AS qso_count\n"
		+ "FROM\n"
		+ "    qso\n"
		+ "WHERE\n"
		+ "    DATE(qso_date) >= ? AND\n"
		+ "    DATE(qso_date) < ?;";
		// The inner try for the statement has no catch of its own, so failures in prepareStatement
		// reach the outer catch. The catch around the result set handles execution and read
		// failures.
		try (Connection conn = Access.getConnection()) {
			try (PreparedStatement stmt = conn.prepareStatement(sql)) {
				setDateOrNull(stmt, 1, startDate);
				setDateOrNull(stmt, 2, endDate);
				try (ResultSet rs = stmt.executeQuery()) {
					if (rs.next()) {
						return rs.getInt("qso_count");
					}
				} catch (final SQLException e) {
					throw new AppException(e.getMessage(), e);
				}
			}
		} catch (final SQLException e) {
			throw new AppException(e.getMessage(), e);
		}
		return 0;
	}

	/**
	 * DISTINCT applies to the (mode, sub_mode) pair, and each row contributes its sub_mode when
	 * set, else its mode. Two modes sharing one sub_mode therefore add that name twice. The order
	 * follows mode, not the name added.
	 */
	public List<String> getModesForDate(final LocalDate localDate) {
		final LocalDate startDate = getStartDate(localDate);
		final LocalDate endDate = getEndDate(localDate);
		final String sql = "SELECT\n"
		+ "    DISTINCT(mode) as qso_mode, sub_mode\n"
		+ "FROM\n"
		+ "    qso\n"
		+ "WHERE\n"
		+ "    DATE(qso_date) >= ? AND\n"
		+ "    DATE(qso_date) < ?\n"
		+ "ORDER BY\n"
		+ "    mode ASC;";
		final List<String> result = new ArrayList<>();
		try (Connection conn = Access.getConnection();
				PreparedStatement stmt = conn.prepareStatement(sql)) {
			setDateOrNull(stmt, 1, startDate);
			setDateOrNull(stmt, 2, endDate);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					final String resultMode;
					// A null sub_mode means the plain mode is the name to report.
					if (rs.getString("sub_mode") != null) {
						resultMode = rs.getString("sub_mode");
					} else {
						resultMode = rs.getString("qso_mode");
					}
					result.add(resultMode);
				}
			} catch (final SQLException e) {
				throw new AppException(e.getMessage(), e);
			}
		} catch (final SQLException e) {
			throw new AppException(e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Returns each distinct band logged in the day window, in ascending band order. A day with no
	 * QSOs gives an empty list, never null.
	 */
	public List<String> getBandsForDate(final LocalDate localDate) {
		final LocalDate startDate = getStartDate(localDate);
		final LocalDate endDate = getEndDate(localDate);
		final String sql = "SELECT\n"
		+ "    DISTINCT(band) as qso_band\n"
		+ "FROM\n"
		+ "    qso\n"
		+ "WHERE\n"
		+ "    DATE(qso_date) >= ? AND\n"
		+ "    DATE(qso_date) < ?\n"
		+ "ORDER BY\n"
		+ "    band ASC;";
		final List<String> result = new ArrayList<>();
		try (Connection conn = Access.getConnection();
				PreparedStatement stmt = conn.prepareStatement(sql)) {
			setDateOrNull(stmt, 1, startDate);
			setDateOrNull(stmt, 2, endDate);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					result.add(rs.getString("qso_band"));
				}
			} catch (final SQLException e) {
				throw new AppException(e.getMessage(), e);
			}
		} catch (final SQLException e) {
			throw new AppException(e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Same window and shape as getBandsForDate, but over the country column.
	 */
	public List<String> getDxccEntitiesForDate(final LocalDate localDate) {
		final LocalDate startDate = getStartDate(localDate);
		final LocalDate endDate = getEndDate(localDate);
		final String sql = "SELECT\n"
		+ "    DISTINCT(country) as qso_country\n"
		+ "FROM\n"
		+ "    qso\n"
		+ "WHERE\n"
		+ "    DATE(qso_date) >= ? AND\n"
		+ "    DATE(qso_date) < ?\n"
		+ "ORDER BY\n"
		+ "    country ASC;";
		final List<String> result = new ArrayList<>();
		try (Connection conn = Access.getConnection();
				PreparedStatement stmt = conn.prepareStatement(sql)) {
			setDateOrNull(stmt, 1, startDate);
			setDateOrNull(stmt, 2, endDate);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					result.add(rs.getString("qso_country"));
				}
			} catch (final SQLException e) {
				throw new AppException(e.getMessage(), e);
			}
		} catch (final SQLException e) {
			throw new AppException(e.getMessage(), e);
		}
		return result;
	}

	/**
	 * With activator set, counts the day's QSOs made from reference inRef. Otherwise it counts the
	 * day's QSOs that carry any hunted reference, and inRef is ignored. Both queries aggregate
	 * without GROUP BY, so at most one row is read.
	 */
	public XotaActivity getXotasForDateAndRef(final boolean activator, final LocalDate localDate, final String inRef) {
		final LocalDate startDate = getStartDate(localDate);
		final LocalDate endDate = getEndDate(localDate);
		String sql = "SELECT\n"
		+ "    qso_date,\n"
		+ "    xota_id,\n"
		+ "    my_xota_ref,\n"
		+ "    xota_ref,\n"
		+ "    COUNT(*) AS qso_count\n"
		+ "FROM qso\n"
		+ "WHERE\n"
		+ "    DATE(qso_date) >= ? AND\n"
		+ "    DATE(qso_date) < ? AND\n"
		+ "    my_xota_ref = ?;";
		// The hunter query has three fewer columns and only two placeholders, which is why
		// parameter 3 is bound only for activators.
		if (!activator) {
			sql = "SELECT\n"
					+ "    qso_date,\n"
					+ "    COUNT(*) AS qso_count\n"
					+ "FROM qso\n"
					+ "WHERE\n"
					+ "    DATE(qso_date) >= ? AND\n"
					+ "    DATE(qso_date) < ? AND\n"
					+ "    xota_ref IS NOT NULL;";
		}
		XotaActivity result = null;
		try (Connection conn = Access.getConnection();
				PreparedStatement stmt = conn.prepareStatement(sql)) {
			setDateOrNull(stmt, 1, startDate);
			setDateOrNull(stmt, 2, endDate);
			if (activator) {
				stmt.setString(3, inRef);
			}
			try (ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					final LocalDate qsoDate = getDateOrNull(rs, "qso_date");
					final Integer qsoCount = getIntegerOrNull(rs, "qso_count");
					if (!activator) {
						result = new XotaActivity(qsoDate, false, null, null, null, qsoCount);
					} else {
						final Integer xotaId = getIntegerOrNull(rs, "xota_id");
						// When no QSO matches, the aggregate row has no xota_id, and the method
						// returns null rather than an activity with a zero count.
						if (xotaId == null) {
							return null;
						}
						final String myXotaRef = rs.getString("my_xota_ref");
						final String xotaRef = rs.getString("xota_ref");
						result = new XotaActivity(qsoDate, true, myXotaRef, xotaRef, Xota.getXota(xotaId), qsoCount);
					}
				}
			} catch (final SQLException e) {
				throw new AppException(e.getMessage(), e);
			}
		} catch (final SQLException e) {
			throw new AppException(e.getMessage(), e);
		}
		return result;
	}


	/**
	 * Looks back twelve months from today in UTC with no upper bound. An activator check matches
	 * inRef from that start date onward. The hunter query has no placeholders and no date filter,
	 * so it counts all QSOs carrying a hunted reference.
	 */
	public XotaActivity getXotasForRef(final boolean activator, final String inRef) {
		// Current date minus 12 months
		final LocalDate startDate = LocalDate.now(ZoneOffset.UTC).minusMonths(12L);
		String sql = "SELECT\n"
		+ "    qso_date,\n"
		+ "    xota_id,\n"
		+ "    my_xota_ref,\n"
		+ "    xota_ref,\n"
		+ "    COUNT(*) AS qso_count\n"
		+ "FROM qso\n"
		+ "WHERE\n"
		+ "    my_xota_ref = ? AND\n"
		+ "    DATE(qso_date) >= ?;";
		if (!activator) {
			sql = "SELECT\n"
					+ "    qso_date,\n"
					+ "    COUNT(*) AS qso_count\n"
					+ "FROM qso\n"
					+ "WHERE\n"
					+ "    xota_ref IS NOT NULL;";
		}
		XotaActivity result = null;
		try (Connection conn = Access.getConnection();
				PreparedStatement stmt = conn.prepareStatement(sql)) {
			// Binding happens only for the activator query. The hunter query has no parameters to
			// set.
			if (activator) {
				stmt.setString(1, inRef);
				setDateOrNull(stmt, 2, startDate);
			}
			try (ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					final LocalDate qsoDate = getDateOrNull(rs, "qso_date");
					final Integer qsoCount = getIntegerOrNull(rs, "qso_count");
					if (!activator) {
						result = new XotaActivity(qsoDate, false, null, null, null, qsoCount);
					} else {
						final Integer xotaId = getIntegerOrNull(rs, "xota_id");
						// No matching QSO leaves xota_id null, so the caller gets null instead of
						// a zero-count activity.
						if (xotaId == null) {
							return null;
						}
						final String myXotaRef = rs.getString("my_xota_ref");
						final String xotaRef = rs.getString("xota_ref");
						result = new XotaActivity(qsoDate, true, myXotaRef, xotaRef, Xota.getXota(xotaId), qsoCount);
					}
				}
			} catch (final SQLException e) {
				throw new AppException(e.getMessage(), e);
			}
		} catch (final SQLException e) {
			throw new AppException(e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Counts QSOs in the day window made from inRef to a station that also gave a reference.
	 * xota_ref is not selected, so the result carries null in that slot while still being flagged
	 * as an activation.
	 */
	public XotaActivity getP2PXotasForDateAndRef(final LocalDate localDate, final String inRef) {
		final LocalDate startDate = getStartDate(localDate);
		final LocalDate endDate = getEndDate(localDate);
		final String sql = "SELECT\n"
		+ "    qso_date,\n"
		+ "    xota_id,\n"
		+ "    my_xota_ref,\n"
		+ "    COUNT(*) AS qso_count\n"
		+ "FROM qso\n"
		+ "WHERE\n"
		+ "    DATE(qso_date) >= ? AND\n"
		+ "    DATE(qso_date) < ? AND\n"
		+ "    my_xota_ref = ? AND xota_ref IS NOT NULL;";
		XotaActivity result = null;
		try (Connection conn = Access.getConnection();
				PreparedStatement stmt = conn.prepareStatement(sql)) {
			setDateOrNull(stmt, 1, startDate);
			setDateOrNull(stmt, 2, endDate);
			stmt.setString(3, inRef);
			try (ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					final LocalDate qsoDate = getDateOrNull(rs, "qso_date");
					final Integer qsoCount = getIntegerOrNull(rs, "qso_count");
					final Integer xotaId = getIntegerOrNull(rs, "xota_id");
					// A null xota_id means no QSO matched, so null is returned.
					if (xotaId == null) {
						return null;
					}
					final String myXotaRef = rs.getString("my_xota_ref");
					result = new XotaActivity(qsoDate, true, myXotaRef, null, Xota.getXota(xotaId), qsoCount);
				}
			} catch (final SQLException e) {
				throw new AppException(e.getMessage(), e);
			}
		} catch (final SQLException e) {
			throw new AppException(e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Counts the day's QSOs for profile_id 1 that have an activity_id set. COUNT is never null, so
	 * unboxing the Integer into the int return is safe for any row the query yields.
	 */
	public int getContestCountForDate(final LocalDate localDate) {
		final LocalDate startDate = getStartDate(localDate);
		final LocalDate endDate = getEndDate(localDate);
		final String sql = "SELECT\n"
		+ "    qso_date,\n"
		+ "    COUNT(*) AS qso_count\n"
		+ "FROM qso\n"
		+ "WHERE\n"
		+ "    DATE(qso_date) >= ? AND\n"
		+ "    DATE(qso_date) < ? AND\n"
		+ "    (profile_id = 1 AND activity_id IS NOT NULL);";
		final List<XotaActivity> result = new ArrayList<>();
		try (Connection conn = Access.getConnection();
				PreparedStatement stmt = conn.prepareStatement(sql)) {
			setDateOrNull(stmt, 1, startDate);
			setDateOrNull(stmt, 2, endDate);
			@SuppressWarnings("unused")
			int huntedCount = 0;
			try (ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					return getIntegerOrNull(rs, "qso_count");
				}
			} catch (final SQLException e) {
				throw new AppException(e.getMessage(), e);
			}
		} catch (final SQLException e) {
			throw new AppException(e.getMessage(), e);
		}
		return 0;
	}

	/**
	 * Groups the day's referenced QSOs by date and own reference. Each group with an own reference
	 * becomes one activator entry, in query order. Groups without an own reference are hunted-only
	 * QSOs, and they are summed into a single hunter entry appended last.
	 */
	public List<XotaActivity> getXotasForDate(final LocalDate localDate) {
		final LocalDate startDate = getStartDate(localDate);
		final LocalDate endDate = getEndDate(localDate);
		final String sql = "SELECT\n"
			+ "    qso_date,\n"
			+ "    xota_id,\n"
			+ "    my_xota_ref,\n"
			+ "    xota_ref,\n"
			+ "    COUNT(*) AS qso_count\n"
			+ "FROM qso\n"
			+ "WHERE\n"
			+ "    DATE(qso_date) >= ? AND\n"
			+ "    DATE(qso_date) < ? AND\n"
			+ "    (my_xota_ref IS NOT NULL OR xota_ref IS NOT NULL)\n"
			+ "GROUP BY qso_date, my_xota_ref\n"
			+ "ORDER BY qso_date, my_xota_ref, xota_ref;";
		final List<XotaActivity> result = new ArrayList<>();
		try (Connection conn = Access.getConnection();
				PreparedStatement stmt = conn.prepareStatement(sql)) {
			setDateOrNull(stmt, 1, startDate);
			setDateOrNull(stmt, 2, endDate);
			// Accumulates the counts of all groups whose my_xota_ref is null. Groups of 3 and 2
			// hunted QSOs, for example, yield one hunter entry with 5.
			int huntedCount = 0;
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					final LocalDate qsoDate = getDateOrNull(rs, "qso_date");
					final Integer xotaId = getIntegerOrNull(rs, "xota_id");
					final String myXotaRef = rs.getString("my_xota_ref");
					final String xotaRef = rs.getString("xota_ref");
					Integer qsoCount = getIntegerOrNull(rs, "qso_count");
					// The OR in the query admits rows where only xota_ref is set, and those rows
					// take the else branch.
					if (myXotaRef != null) {
						result.add(new XotaActivity(qsoDate, true, myXotaRef, xotaRef, Xota.getXota(xotaId), qsoCount));
					} else {
						huntedCount += qsoCount;
					}
				}
				// The hunter summary is added only when at least one hunted QSO was found. It is
				// dated with the window start, not a row date.
				if (huntedCount > 0) {
					result.add(new XotaActivity(startDate, false, null, null, null, huntedCount));
				}
			} catch (final SQLException e) {
				throw new AppException(e.getMessage(), e);
			}
		} catch (final SQLException e) {
			throw new AppException(e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Resolves the logbook first, so an unknown name returns 0 without touching the qso table.
	 */
	public int getQSOCountForLogbook(final String name) {
		final Logbook logbook = getLogbookByName(name);
		if (logbook == null) {
			return 0;
		}
		final String sql = "SELECT\n"
		+ "    COUNT(*) AS qso_count\n"
		+ "FROM\n"
		+ "    qso\n"
		+ "WHERE\n"
		+ "    logbook_id = ?;";
		try (Connection conn = Access.getConnection()) {
			try (PreparedStatement stmt = conn.prepareStatement(sql)) {
				setLongOrNull(stmt, 1, logbook.getId());
				try (ResultSet rs = stmt.executeQuery()) {
					if (rs.next()) {
						return rs.getInt("qso_count");
					}
				} catch (final SQLException e) {
					throw new AppException(e.getMessage(), e);
				}
			}
		} catch (final SQLException e) {
			throw new AppException(e.getMessage(), e);
		}
		return 0;
	}

	/**
	 * Turns the Optional from LogbookAccess.findByName into a nullable value. A missing logbook
	 * gives null, and a lookup failure becomes AppException.
	 */
	private static Logbook getLogbookByName(final String name) {
		try {
			final Optional<Logbook> ol = Access.getLogbookAccess().findByName(name);
			if (!ol.isPresent()) {
				return null;
			}
			return ol.get();
		} catch (final SQLException e) {
			throw new AppException(e.getMessage(), e);
		}
	}

	/**
	 * Matches the logbook by name inside the SQL join rather than via getLogbookByName. An unknown
	 * name therefore yields an empty list instead of an early return.
	 */
	public List<String> getDxccEntitiesForLogbook(final String name) {
		final String sql = "SELECT\n"
		+ "    DISTINCT(q.country) as qso_country\n"
		+ "FROM\n"
		+ "    qso q\n"
		+ "JOIN\n"
		+ "    logbook l ON q.logbook_id = l.id\n"
		+ "WHERE\n"
		+ "    l.name = ?\n"
		+ "ORDER BY\n"
		+ "    q.country ASC;";
		final List<String> result = new ArrayList<>();
		try (Connection conn = Access.getConnection();
				PreparedStatement stmt = conn.prepareStatement(sql)) {
			stmt.setString(1, name);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					result.add(rs.getString("qso_country"));
				}
			} catch (final SQLException e) {
				throw new AppException(e.getMessage(), e);
			}
		} catch (final SQLException e) {
			throw new AppException(e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Returns the earliest qso_date in the named logbook, or null for an unknown logbook.
	 */
	public LocalDate getStartForLogbook(final String name) {
		final Logbook logbook = getLogbookByName(name);
		if (logbook == null) {
			return null;
		}
		final String sql = "SELECT\n"
		+ "    MIN(q.qso_date) AS qso_min_date\n"
		+ "FROM\n"
		+ "    qso q\n"
		+ "JOIN\n"
		+ "    logbook l ON q.logbook_id = l.id\n"
		+ "WHERE\n"
		+ "    q.logbook_id = ?;";
		try (Connection conn = Access.getConnection()) {
			try (PreparedStatement stmt = conn.prepareStatement(sql)) {
				setLongOrNull(stmt, 1, logbook.getId());
				try (ResultSet rs = stmt.executeQuery()) {
					if (rs.next()) {
						// MIN is null when the logbook has no QSOs
						final String minDate = rs.getString("qso_min_date");
						// LocalDate.parse accepts only an ISO date with no time part. A stored
						// value in any other form throws DateTimeParseException, which is not
						// wrapped here.
						return minDate == null ? null : LocalDate.parse(minDate);
					}
				} catch (final SQLException e) {
					throw new AppException(e.getMessage(), e);
				}
			}
		} catch (final SQLException e) {
			throw new AppException(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Mirror of getStartForLogbook using MAX, and it carries the same ISO-date parsing
	 * requirement.
	 */
	public LocalDate getEndForLogbook(final String name) {
		final Logbook logbook = getLogbookByName(name);
		if (logbook == null) {
			return null;
		}
		final String sql = "SELECT\n"
		+ "    MAX(q.qso_date) AS qso_max_date\n"
		+ "FROM\n"
		+ "    qso q\n"
		+ "JOIN\n"
		+ "    logbook l ON q.logbook_id = l.id\n"
		+ "WHERE\n"
		+ "    q.logbook_id = ?;";
		try (Connection conn = Access.getConnection()) {
			try (PreparedStatement stmt = conn.prepareStatement(sql)) {
				setLongOrNull(stmt, 1, logbook.getId());
				try (ResultSet rs = stmt.executeQuery()) {
					if (rs.next()) {
						// MAX is null when the logbook has no QSOs
						final String maxDate = rs.getString("qso_max_date");
						return maxDate == null ? null : LocalDate.parse(maxDate);
					}
				} catch (final SQLException e) {
					throw new AppException(e.getMessage(), e);
				}
			}
		} catch (final SQLException e) {
			// Connection-level failures are logged here before wrapping, which the other methods
			// do not do.
			LOGGER.error(e.getMessage(), e);
			throw new AppException(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * A null date means today in UTC. A given date is used as is and becomes the inclusive lower
	 * bound of the window.
	 */
	private LocalDate getStartDate(final LocalDate localDate) {
		return (localDate == null ? LocalDate.now(ZoneOffset.UTC) : localDate);
	}

	/**
	 * Exclusive upper bound, one day after the start. For day D the queries match D through the
	 * instant before D plus one, which is one calendar day.
	 */
	private LocalDate getEndDate(final LocalDate localDate) {
		return (localDate == null ? LocalDate.now(ZoneOffset.UTC).plusDays(1L) : localDate.plusDays(1L));
	}

}
