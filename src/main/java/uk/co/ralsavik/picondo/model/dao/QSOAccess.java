package uk.co.ralsavik.picondo.model.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.entity.Logbook;
import uk.co.ralsavik.picondo.model.entity.Profile;
import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.util.PreferUtils;

/**
 * Data access for the qso table. Every method opens its own connection from Access and closes it
 * before returning, and database errors leave as the unchecked AppException.
 */
public class QSOAccess extends AbstractAccess {
	
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Row mapper for converting ResultSet rows to QSO objects.
	 */
	private final QSORowMapper rowMapper = new QSORowMapper();
	
	/**
	 * Statement setter for setting parameters on PreparedStatement objects.
	 */
	private final QSOStatementSetter statementSetter = new QSOStatementSetter();
			
	/**
	 * Creates a new QSO in the database.
	 * 
	 * @param qso The QSO to create
	 * @param logbookId The ID of the logbook to associate the QSO with
	 * @return true if created successfully, false otherwise
	 * @throws AppException if a database error occurs
	 */
	public boolean create(QSO qso, Long logbookId) {
		// Validate QSO data - check if it already exists in the database
		if (qsoExists(qso.getCall(), qso.getQsoDate(), qso.getTimeOn(), qso.getFreq(), qso.getMode())) {
			// The duplicate key is call, date, time on, frequency and mode together, so the same
			// station on another frequency or mode is accepted. Equality with SQL NULL is never
			// true, so a QSO with any of these five fields null never matches and is never
			// rejected here. A null call passes this check and is caught by the blank-callsign
			// test below.
			LOGGER.error("Rejected duplicate QSO for {} on {} {}", qso.getCall(), qso.getQsoDate(), qso.getTimeOn());
			throw new AppException(
					String.format("Rejected duplicate QSO for %s", qso.getCall()));
		}

		// Validate QSO data - check for valid callsign
		if (qso.getCall() == null || qso.getCall().isBlank()) {
			LOGGER.error("Rejected empty callsign in QSO on {} {}", 
					qso.getQsoDate(), qso.getTimeOn());
			throw new AppException("Rejected empty callsign in QSO");
		}

		// The logbook id goes on the QSO before binding because the statement setter is given only
		// the statement and the QSO. This changes the caller's object even when the insert later
		// fails.
		qso.setLogbookId(logbookId);
		
		// A positive id is written as given, which needs the 55-column form. Otherwise the
		// database assigns the id and the 54-column form is used. The column order in both forms
		// must match what setInsertParameters binds for the same QSO.
		String sql = buildInsertSQL(qso.getId() != null && qso.getId() > 0);
		
		try (Connection conn = Access.getConnection();
				PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			
			statementSetter.setInsertParameters(stmt, qso);
			
			int affectedRows = stmt.executeUpdate();
			
			if (affectedRows == 0) {
				throw new AppException("Creating QSO failed, no rows affected");
			}
			
			// A supplied id is already on the object, so generated keys are read only when the
			// database chose the id.
			if (qso.getId() != null && qso.getId() > 0) {
				// updating old logs
			} else {
				// new record, retrieve the generated ID
				try (ResultSet generatedKeys = stmt.getGeneratedKeys()) {
					if (generatedKeys.next()) {
						// Column 1 of the generated keys holds the new id.
						qso.setId(generatedKeys.getLong(1));
					} else {
						throw new AppException("Creating QSO failed, no ID obtained");
					}
				}
			}
			// Every failure above throws, so this method never returns false.
			return true;
			
		} catch (SQLException e) {
			LOGGER.error("Error creating QSO: {}", e.getMessage(), e);
			throw new AppException("Error creating QSO", e);
		}
	}
	
	/**
	 * Builds the SQL INSERT statement based on whether to include the ID.
	 * 
	 * @param includeId Whether to include the ID in the INSERT statement
	 * @return The SQL INSERT statement
	 */
	private String buildInsertSQL(boolean includeId) {
		if (includeId) {
			return "INSERT INTO qso (id, call, rst_sent, rst_rcvd, qso_date, time_on, freq, mode, qso_date_off,\n" + 
					"               time_off, gridsquare, band, sub_mode, station_callsign, tx_pwr, comment,\n" + 
					"               name, operator, prop_mode, xota_id, my_xota_ref, xota_ref, srx, stx, srx_string,\n" + 
					"               stx_string, qth, country, cqz, ituz, my_antenna, my_rig, my_name, my_itu_zone,\n" + 
					"               my_cq_zone, my_gridsquare, my_country, my_city, my_dxcc, dxcc, service_one_upload,\n" + 
					"               service_one_upload_date, service_two_upload, service_two_upload_date, service_three_upload,\n" + 
					"               service_three_upload_date, service_four_upload, service_four_upload_date, qsl_card,\n" + 
					"               qsl_card_date, state, profile_id, activity_id, logbook_id, created_at)\n" + 
					"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,\n" + 
					"       ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\n";
		} else {
			return "INSERT INTO qso (call, rst_sent, rst_rcvd, qso_date, time_on, freq, mode, qso_date_off,\n" + 
					"               time_off, gridsquare, band, sub_mode, station_callsign, tx_pwr, comment,\n" + 
					"               name, operator, prop_mode, xota_id, my_xota_ref, xota_ref, srx, stx, srx_string,\n" + 
					"               stx_string, qth, country, cqz, ituz, my_antenna, my_rig, my_name, my_itu_zone,\n" + 
					"               my_cq_zone, my_gridsquare, my_country, my_city, my_dxcc, dxcc, service_one_upload,\n" + 
					"               service_one_upload_date, service_two_upload, service_two_upload_date, service_three_upload,\n" + 
					"               service_three_upload_date, service_four_upload, service_four_upload_date, qsl_card,\n" + 
					"               qsl_card_date, state, profile_id, activity_id, logbook_id, created_at)\n" + 
					"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,\n" + 
					"       ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\n";
		}
	}
	
	/**
	 * Finds a QSO by its ID.
	 * 
	 * @param id The ID of the QSO to find
	 * @return Optional containing the QSO if found, or empty if not found
	 * @throws AppException if a database error occurs
	 */
	public Optional<QSO> findById(Long id) {
		String sql = "SELECT * FROM qso WHERE id = ?";
		
		try (Connection conn = Access.getConnection();
				PreparedStatement stmt = conn.prepareStatement(sql)) {
				
				// A null id throws NullPointerException when it is unboxed for setLong.
				stmt.setLong(1, id);
				
				try (ResultSet rs = stmt.executeQuery()) {
					if (rs.next()) {
						return Optional.of(rowMapper.mapRow(rs));
					}
				}
				
			} catch (SQLException e) {
				LOGGER.error("Error finding QSO by id: {}", id, e);
				throw new AppException("Error finding QSO by id: " + id, e);
			}
			
			return Optional.empty();
	}
	
	
	/**
	 * Finds QSOs by a list of IDs.
	 * 
	 * @param ids The IDs of the QSOs to find
	 * @return List of matching QSOs, empty if no IDs are given
	 * @throws AppException if a database error occurs
	 */
	public List<QSO> findByIds(List<Long> ids) {
		// Returns before building SQL, since no ids would give an empty IN () list. The result is
		// a new list the caller may modify.
		if (ids == null || ids.isEmpty()) {
			return new ArrayList<>();
		}
				
		// Three ids give "?, ?, ?". With no ORDER BY, rows come back in the database's order
		// rather than the order of ids, and a repeated id yields its row once.
		String placeholders = ids.stream()
                .map(id -> "?")
                .collect(Collectors.joining(", "));
				
		String sql = "SELECT * FROM qso WHERE id IN (" + placeholders + ")";
				
		try (Connection conn = Access.getConnection();
				PreparedStatement stmt = conn.prepareStatement(sql)) {
			int index = 1;
			for (Long id : ids) {
				// JDBC parameters start at 1. A null element throws NullPointerException on
				// unboxing.
				stmt.setLong(index++, id);
			}
					
			try (ResultSet rs = stmt.executeQuery()) {
				return rowMapper.mapRows(rs);
			}
		} catch (SQLException e) {
			LOGGER.error("Error finding QSOs by IDs", e);
			throw new AppException("Error finding QSOs by IDs", e);
		}
	}
	
	/**
	 * Finds QSOs by callsign.
	 * 
	 * @param call The callsign to search for
	 * @return List of matching QSOs
	 * @throws AppException if a database error occurs
	 */
	public List<QSO> findByCallsign(String call) {
		String sql = "SELECT * FROM qso WHERE call = ? ORDER BY qso_date DESC, time_on DESC";
		
		try (Connection conn = Access.getConnection();
				PreparedStatement stmt = conn.prepareStatement(sql)) {
				
				stmt.setString(1, call);
				
				try (ResultSet rs = stmt.executeQuery()) {
					return rowMapper.mapRows(rs);
				}
				
			} catch (SQLException e) {
				LOGGER.error("Error finding QSOs by call: {}", call, e);
				throw new AppException("Error finding QSOs by call: " + call, e);
			}
	}
	
	/**
	 * Finds most recent contact QSO by callsign.
	 * 
	 * @param call the call sign
	 * @return the most recent contact with this callsign or null if there are none
	 */
	public QSO findLatestByCallsign(String call) {
		String sql = "SELECT * FROM qso WHERE call = ? ORDER BY qso_date DESC, time_on DESC LIMIT 1";
		
		try (Connection conn = Access.getConnection();
				PreparedStatement stmt = conn.prepareStatement(sql)) {
				
				stmt.setString(1, call);
				
				try (ResultSet rs = stmt.executeQuery()) {
					// Returns null rather than an empty Optional when the call has no QSOs.
					return rs.next() ? rowMapper.mapRow(rs) : null;
				}
				
			} catch (SQLException e) {
				LOGGER.error("Error finding most recent QSO by call: {}", call, e);
				throw new AppException("Error finding most recent QSO by call: " + call, e);
			}
	}
	
	/**
     * Finds QSOs by QSO date.
     * 
     * @param qsoDate The QSO date to search for
     * @return List of matching QSOs
     * @throws AppException if a database error occurs
     */
	public List<QSO> findByQsoDate(LocalDate qsoDate) {
		String sql = "SELECT * FROM qso WHERE qso_date = ? ORDER BY time_on";
		
		try (Connection conn = Access.getConnection();
				PreparedStatement stmt = conn.prepareStatement(sql)) {
				
				setDateOrNull(stmt, 1, qsoDate);
				
				try (ResultSet rs = stmt.executeQuery()) {
					return rowMapper.mapRows(rs);
				}
				
			} catch (SQLException e) {
				LOGGER.error("Error finding QSOs by date: {}", qsoDate, e);
				throw new AppException("Error finding QSOs by date: " + qsoDate, e);
			}
	}

    /**
     * Finds QSOs since specified date time.
     * 
     * @param qsoDateTime The QSO date time from which to work forwards
     * @return List of QSOs, most recent first
     * @throws AppException if a database error occurs
     */
    public List<QSO> findSinceDateTime(LocalDateTime qsoDateTime) {
		// A null qsoDateTime throws NullPointerException here, before any connection is opened.
		final LocalDate date = qsoDateTime.toLocalDate();
		final LocalTime time = qsoDateTime.toLocalTime();
    	
        // Later dates match at any time; only the start date is limited by time
        String sql = "SELECT * FROM qso WHERE (qso_date > ? OR (qso_date = ? AND time_on >= ?)) ORDER BY qso_date DESC, time_on DESC";

        try (Connection conn = Access.getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql)) {

        	// The date is bound twice because both branches of the condition use it. For a start
        	// on day D at 14:30, rows on D at 14:30 or later match, and rows on any later day
        	// match at any time.
        	setDateOrNull(stmt, 1, date);
        	setDateOrNull(stmt, 2, date);
			setTimeOrNull(stmt, 3, time);
			
            try (ResultSet rs = stmt.executeQuery()) {
                return rowMapper.mapRows(rs);
            }

        } catch (SQLException e) {
            LOGGER.error("Error finding QSOs since date time", e);
            throw new AppException("Error finding QSOs since date time", e);
        }
    }

	/**
	 * Returns null when the table is empty. Ties on date and time are settled by the database.
	 */
	public QSO findMostRecent() {
		final String sql = "SELECT * FROM qso ORDER BY qso_date DESC, time_on DESC LIMIT 1;";

		try (Connection conn = Access.getConnection();
				PreparedStatement stmt = conn.prepareStatement(sql);
				ResultSet rs = stmt.executeQuery()) {

			if (rs.next()) {
				return rowMapper.mapRow(rs);
			} else {
				return null;
			}
		} catch (SQLException e) {
			throw new AppException("Error finding most recent QSO", e);
		}
	}

	public QSO findMostRecentInLogbook(long logbookId) {
		final String sql = "SELECT * FROM qso WHERE logbook_id = ? ORDER BY qso_date DESC, time_on DESC LIMIT 1;";

		try (Connection conn = Access.getConnection();
				PreparedStatement stmt = conn.prepareStatement(sql)) {

			setLongOrNull(stmt, 1, logbookId);

			try (ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					return rowMapper.mapRow(rs);
				}
			}
		} catch (SQLException e) {
			throw new AppException("Error finding most recent QSO in logbook", e);
		}
		return null;
	}

    /**
     * Finds QSOs by date range.
     * 
     * @param startDate The start date (inclusive)
     * @param endDate The end date (inclusive)
     * @return List of QSOs, most recent first
     * @throws AppException if a database error occurs
     */
    public List<QSO> findByQsoDateBetween(LocalDate startDate, LocalDate endDate) {
        // BETWEEN includes both ends. If startDate is after endDate, nothing matches.
        String sql = "SELECT * FROM qso WHERE qso_date BETWEEN ? AND ? ORDER BY qso_date DESC, time_on DESC";

        try (Connection conn = Access.getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql)) {

        	setDateOrNull(stmt, 1, startDate);
			setDateOrNull(stmt, 2, endDate);

            try (ResultSet rs = stmt.executeQuery()) {
                return rowMapper.mapRows(rs);
            }

        } catch (SQLException e) {
            LOGGER.error("Error finding QSOs by date range: {} to {}", 
                    startDate, endDate, e);
            throw new AppException("Error finding QSOs by date range", e);
        }
    }
    
    /**
     * Gets all QSOs from the database.
     * 
     * @return List of all QSOs in the database
     * @throws AppException if a database error occurs
     */
    public List<QSO> findAll() {
        // Unlike the other finders, results are oldest first.
        String sql = "SELECT * FROM qso ORDER BY qso_date ASC, time_on ASC";

        try (Connection conn = Access.getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql);
                ResultSet rs = stmt.executeQuery()) {

            return rowMapper.mapRowsWithErrorTolerance(rs);

        } catch (SQLException e) {
            LOGGER.error("Error finding all QSOs", e);
            throw new AppException("Error finding all QSOs", e);
        }
    }

    /**
     * Finds QSOs by band.
     * 
     * @param band The band to search for
     * @return List of matching QSOs
     * @throws AppException if a database error occurs
     */
    public List<QSO> findByBand(String band) {
        String sql = "SELECT * FROM qso WHERE band = ? ORDER BY qso_date DESC, time_on DESC";

        try (Connection conn = Access.getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, band);

            try (ResultSet rs = stmt.executeQuery()) {
                return rowMapper.mapRows(rs);
            }

        } catch (SQLException e) {
            LOGGER.error("Error finding QSOs by band: {}", band, e);
            throw new AppException("Error finding QSOs by band: " + band, e);
        }
    }

    /**
     * Finds QSOs by mode.
     * 
     * @param mode The mode to search for
     * @return List of matching QSOs
     * @throws AppException if a database error occurs
     */
    public List<QSO> findByMode(String mode) {
        String sql = "SELECT * FROM qso WHERE mode = ? ORDER BY qso_date DESC, time_on DESC";

        try (Connection conn = Access.getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, mode);

            try (ResultSet rs = stmt.executeQuery()) {
                return rowMapper.mapRows(rs);
            }

        } catch (SQLException e) {
            LOGGER.error("Error finding QSOs by mode: {}", mode, e);
            throw new AppException("Error finding QSOs by mode: " + mode, e);
        }
    }

    /**
     * Finds QSOs by country.
     * 
     * @param country The country to search for
     * @return List of matching QSOs
     * @throws AppException if a database error occurs
     */
    public List<QSO> findByCountry(String country) {
        String sql = "SELECT * FROM qso WHERE country = ? ORDER BY qso_date DESC, time_on DESC";

        try (Connection conn = Access.getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, country);

            try (ResultSet rs = stmt.executeQuery()) {
                return rowMapper.mapRows(rs);
            }

        } catch (SQLException e) {
            LOGGER.error("Error finding QSOs by country: {}", country, e);
            throw new AppException("Error finding QSOs by country: " + country, e);
        }
    }

    /**
     * Retrieves the gridsquare for a specific callsign from previous QSOs.
     * 
     * @param callsign The callsign to look up
     * @return The gridsquare if found, null otherwise
     * @throws AppException if a database error occurs
     */
    public String findGridsquareByCallsign(String callsign) {
        // There is no ORDER BY, so when several QSOs with this call carry a gridsquare, which one
        // is returned is left to the database. An empty string counts as present.
        String sql = "SELECT gridsquare FROM qso WHERE call = ? AND gridsquare IS NOT NULL LIMIT 1";
        
        try (Connection conn = Access.getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, callsign);
            
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("gridsquare");
                }
            }
            
        } catch (SQLException e) {
            LOGGER.error("Error finding gridsquare for callsign: {}", callsign, e);
            throw new AppException("Error finding gridsquare", e);
        }
        
        return null;
    }

    /**
     * Updates a QSO in the database.
     * 
     * @param qso The QSO to update
     * @return true if updated successfully, false otherwise
     * @throws AppException if a database error occurs
     */
    public boolean update(QSO qso) {
        // The 54 SET parameters follow the column order shown, and the id is bound last as
        // parameter 55; setUpdateParameters must bind in that order. updated_at is set here and
        // created_at is left untouched. Returns false when no row has the id.
        String sql = """
                UPDATE qso SET call = ?, rst_sent = ?, rst_rcvd = ?, qso_date = ?, time_on = ?, freq = ?,
                              mode = ?, qso_date_off = ?, time_off = ?, gridsquare = ?, band = ?, sub_mode = ?,
                              station_callsign = ?, tx_pwr = ?, comment = ?, name = ?, operator = ?,
                              prop_mode = ?, xota_id = ?, my_xota_ref = ?, xota_ref = ?, srx = ?, stx = ?,
                              srx_string = ?, stx_string = ?, qth = ?, country = ?, cqz = ?, ituz = ?, my_antenna = ?,
                              my_rig = ?, my_name = ?, my_itu_zone = ?, my_cq_zone = ?, my_gridsquare = ?,
                              my_country = ?, my_city = ?, my_dxcc = ?, dxcc = ?, service_one_upload = ?,
                              service_one_upload_date = ?, service_two_upload = ?, service_two_upload_date = ?, service_three_upload = ?,
                              service_three_upload_date = ?, service_four_upload = ?, service_four_upload_date = ?, qsl_card = ?,
                              qsl_card_date = ?, state = ?, profile_id = ?, activity_id = ?, logbook_id = ?, updated_at = ? WHERE id = ?
                """;

        try (Connection conn = Access.getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql)) {

            statementSetter.setUpdateParameters(stmt, qso);

            return stmt.executeUpdate() > 0;
            
        } catch (SQLException e) {
            LOGGER.error("Error updating QSO with id: {}", qso.getId(), e);
            throw new AppException("Error updating QSO", e);
        }
    }

    /**
     * Deletes a QSO by its ID.
     * 
     * @param id The ID of the QSO to delete
     * @return true if deleted successfully, false otherwise
     * @throws AppException if a database error occurs
     */
    public boolean deleteById(Long id) {
        String sql = "DELETE FROM qso WHERE id = ?";

        try (Connection conn = Access.getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setLong(1, id);

            return stmt.executeUpdate() > 0;

        } catch (SQLException e) {
            LOGGER.error("Error deleting QSO with id: {}", id, e);
            throw new AppException("Error deleting QSO with id: " + id, e);
        }
    }

    /**
     * Deletes a QSO.
     * 
     * @param qso The QSO to delete
     * @return true if deleted successfully, false otherwise
     * @throws AppException if a database error occurs
     */
    public boolean delete(QSO qso) {
        // The QSO must carry an id, because a null id fails in deleteById.
        return deleteById(qso.getId());
    }

	/**
	 * Moves the named logbook's QSOs to logbook 1 and keeps their profile and activity. It then
	 * deletes the logbook and, for a contest logbook, deletes the contest once no QSOs remain for
	 * it. An unknown name makes orElseThrow throw NoSuchElementException before anything is
	 * changed. Each step uses its own connection and statement, and nothing here groups them into
	 * one transaction, so a later failure leaves the earlier steps applied.
	 */
	public void deleteByLogbookName(String logbookName) {
		// find the logbook by name
		Logbook logbook;
		try {
			logbook = Access.getLogbookAccess().findByName(logbookName).orElseThrow();
		} catch (SQLException e) {
			throw new AppException(e);
		}
		// Worked out while the logbook row still exists. The check compares the stored profile id
		// with Profile.CONTEST.ordinal(), so reordering that enum changes which logbooks count as
		// contest logbooks.
		boolean checkDeleteContest = (logbook.getActivityId() != null && logbook.getProfileId() == Profile.CONTEST.ordinal());

		// Prepare for delete
		String sql = "UPDATE qso SET logbook_id = ? WHERE logbook_id IN (SELECT id FROM logbook WHERE name = ?)";
		// QSOs are moved before the logbook row is deleted, so none is left pointing at a removed
		// logbook id. The subquery resolves the name, so every logbook with that name is emptied.
		try (Connection conn = Access.getConnection();
		PreparedStatement stmt = conn.prepareStatement(sql);) {
			stmt.setLong(1, 1L);
			stmt.setString(2, logbookName);
            stmt.executeUpdate();
		} catch (SQLException e) {
			LOGGER.error("Error while moving QSOs to default logbook", e);
			throw new AppException("Error while processing QSOs", e);
		}

		// Perform delete
		String sql2 = "DELETE FROM logbook WHERE name = ?";
		try (Connection conn = Access.getConnection();
		PreparedStatement stmt = conn.prepareStatement(sql2);) {
			stmt.setString(1, logbookName);
            int affectedRows = stmt.executeUpdate();
            // When this throws, the QSOs have already been moved to logbook 1.
            if (affectedRows == 0) {
                throw new AppException("Deleting the logbook failed, no rows were affected");
            }
		} catch (SQLException e) {
			LOGGER.error("Error while deleting logbook", e);
			throw new AppException("Error while processing logbook", e);
		}

		if (checkDeleteContest) {
			try {
				QSOStatisticsRepository statsRepo = Access.getQSOStatisticsRepository();
				int count = statsRepo.countByContest(logbook.getActivityId());
				if (count == 0) {
					Access.getContestAccess().delete(logbook.getActivityId());
				}
			} catch (SQLException e) {
				throw new AppException(e);
			}
		}
	}
	
	/**
     * Deletes all QSOs from the database.
     * 
     * @return true if all QSOs were deleted
	 * @throws SQLException
     * @throws AppException if a database error occurs
     */
    public boolean deleteAll() throws SQLException {
        String sql = "DELETE FROM qso";
		// The count is taken before the transaction starts, on its own connection, and the delete
		// commits only when it removes exactly that many rows. Any row added or removed in between
		// makes the two numbers differ, so the delete is rolled back and every row is kept.
		long expectedCount = this.count();
        Connection conn = null;

        try {
            conn = Access.getConnection();
            conn.setAutoCommit(false);

            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                int rowsAffected = stmt.executeUpdate();
                
                if (rowsAffected == expectedCount) {
					conn.commit();
					return true;
				} else {
                    // This SQLException is caught by the inner catch just below, which rolls back
                    // and rethrows it as AppException. The method therefore returns true or
                    // throws, and never returns false.
                    throw new SQLException("The rows affected in deletion (" + rowsAffected +
                                        ") don't match the expected count of " + expectedCount);
                }
            } catch (SQLException e) {
				conn.rollback(); // Rollback the transaction on error
                throw new AppException(e);
            }
        } catch (SQLException e) {
            if (conn != null) {
                try {
                    conn.rollback(); // Safety net in case rollback wasn't done in inner catch
                } catch (SQLException ex) {
                    // Ignored - we're already handling another exception
                }
            }
            
            throw new AppException(e);
        } finally {
            if (conn != null) {
                try {
                    // Auto-commit is restored before the connection is closed. Failures at this
                    // point are ignored so they cannot replace the result or the exception already
                    // being thrown.
                    conn.setAutoCommit(true); // Restore auto-commit mode
					conn.close();
                } catch (SQLException e) {
                    // Ignored, don't throw as it happens in finally
                }
            }
        }
    }
    
    /**
     * Returns the number of consecutive days with QSOs, counting back from yesterday.
     * 
     * @return the streak in number of consecutive days
     * @throws AppException if a database error occurs
     */
    public long streak() {
        // Counts back from yesterday in SQLite, where 'now' is UTC, so "yesterday" is the UTC day
        // before the current one. If yesterday has no QSO the anchor row is absent, MAX is NULL
        // and COALESCE yields 0. For example, QSOs yesterday and on the two days before, and none
        // on the day before those, give day_num 0, 1 and 2 and a streak of 3. The day_num < 365
        // guard stops the recursion, so the largest result is 366.
        String sql = """
                    -- Count consecutive days backwards from yesterday (excludes today)
                    WITH RECURSIVE dates(date, day_num) AS (
                        SELECT DATE('now', '-1 day'), 0
                        WHERE EXISTS (SELECT 1 FROM QSO WHERE DATE(qso_date) = DATE('now', '-1 day'))
                        UNION ALL
                        SELECT DATE(date, '-1 day'), day_num + 1
                        FROM dates
                        WHERE EXISTS (
                            SELECT 1 FROM QSO
                            WHERE DATE(qso_date) = DATE(date, '-1 day')
                        )
                        AND day_num < 365
                    )
                    SELECT COALESCE(MAX(day_num) + 1, 0) as yesterday_streak
                    FROM dates;
                    """;
        
        try (Connection conn = Access.getConnection();
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(sql)) {
            
            if (rs.next()) {
                return rs.getLong(1);
            }
            
        } catch (SQLException e) {
            LOGGER.error("Error getting QSO streak", e);
            throw new AppException("Error getting QSO streak", e);
        }
        
        return 0;
    }

    /**
     * Returns the number of QSOs with a specific DXCC entity code.
     * 
     * @return the number of QSO records with the provided DXCC
     * @throws AppException if a database error occurs
     */
    public long countForDxcc(int dxcc) {
        String sql = "SELECT COUNT(*) FROM qso WHERE dxcc = ?";
        
        try (Connection conn = Access.getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            setIntegerOrNull(stmt, 1, dxcc);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
            
        } catch (SQLException e) {
            LOGGER.error("Error counting QSOs for DXCC", e);
            throw new AppException("Error counting QSOs for DXCC", e);
        }
        
        return 0;
    }

    /**
     * Returns the number of QSOs for a specific date
     * 
     * @return the number of QSO records for the given date
     * @throws AppException if a database error occurs
     */
    public long countByQsoDate(LocalDate qsoDate) {
        String sql = "SELECT COUNT(*) as day_count FROM qso WHERE qso_date = ?";
        
        try (Connection conn = Access.getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            setDateOrNull(stmt, 1, qsoDate);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
            
        } catch (SQLException e) {
            LOGGER.error("Error counting QSOs by date: {}", qsoDate, e);
            throw new AppException("Error counting QSOs by date: " + qsoDate, e);
        }
        
        return 0;
    }

    /**
     * Counts QSOs in a given logbook
     * 
     * @return the number of QSOs for a given logbook ID
     */
    public int countByLogbook(Long logbookId) {
        // A database error here is logged and reported as 0 rather than thrown, unlike
        // count(long). A null logbookId fails on unboxing in setLong.
        String sql = "SELECT COUNT(*) FROM qso WHERE logbook_id = ?";
        
        try (Connection conn = Access.getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setLong(1, logbookId);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
            
        } catch (SQLException e) {
            LOGGER.error("Error counting QSOs for logbook {}", logbookId, e);
        }
        
        return 0;
    }

    /**
     * Returns the number of QSO records in the table.
     * 
     * @return the number of QSO records
     * @throws AppException if a database error occurs
     */
    public long count() {
        String sql = "SELECT COUNT(*) FROM qso";
        
        try (Connection conn = Access.getConnection();
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(sql)) {
            
            if (rs.next()) {
                return rs.getLong(1);
            }
            
        } catch (SQLException e) {
            LOGGER.error("Error counting QSOs", e);
            throw new AppException("Error counting QSOs", e);
        }
        
        return 0;
    }

    /**
     * Returns the number of QSO records from a given logbook.
     * 
     * @param logbookId the logbook ID
     * @return the number of QSO records in the logbook
     * @throws AppException if a database error occurs
     */
    public long count(long logbookId) {
        String sql = "SELECT COUNT(*) FROM qso WHERE logbook_id = ?";
        
        try (Connection conn = Access.getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, logbookId);
            
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
            
        } catch (SQLException e) {
            LOGGER.error("Error counting QSOs for logbook: {}", logbookId, e);
            throw new AppException("Error counting QSOs", e);
        }
        
        return 0;
    }
    
    /**
     * Checks if a QSO exists with the given ID.
     * 
     * @param id The ID to check
     * @return true if a QSO exists with the given ID, false otherwise
     * @throws AppException if a database error occurs
     */
    public boolean existsById(Long id) {
        String sql = "SELECT 1 FROM qso WHERE id = ?";
        
        try (Connection conn = Access.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setLong(1, id);
            
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
            
        } catch (SQLException e) {
            LOGGER.error("Error checking if QSO exists with id: {}", id, e);
            throw new AppException("Error checking if QSO exists", e);
        }
    }
	
	/**
	 * Checks if a QSO exists with the given callsign, qso date and time.
	 * 
	 * @param call Callsign
	 * @param qsoDate QSO date
	 * @param timeOn QSO time
	 * @param freq Contact frequency
	 * @param mode Contact mode 
	 * @return true if a matching QSO exists, false otherwise
	 * @throws AppException if a database error occurs
	 */
	public boolean qsoExists(String call, LocalDate qsoDate, LocalTime timeOn, String freq, String mode) {
		String sql = "SELECT 1 FROM qso WHERE call = ? AND qso_date = ? AND time_on = ? AND freq = ? AND mode = ?";
		
		try (Connection conn = Access.getConnection();
			PreparedStatement stmt = conn.prepareStatement(sql)) {
			
			stmt.setString(1, call);
			setDateOrNull(stmt, 2, qsoDate);
			setTimeOrNull(stmt, 3, timeOn);
			stmt.setString(4, freq);
			stmt.setString(5, mode);

			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next();
			}
			
		} catch (SQLException e) {
			LOGGER.error("Error checking if QSO exists", e);
			throw new AppException("Error checking if QSO exists", e);
		}
	}

    /**
     * Return distinct bands logged
     * 
     * @return a list of band designators
     * @throws AppException if a database error occurs
     */
    public List<String> getDistinctBands() {
        String sql = "SELECT DISTINCT band FROM qso WHERE band IS NOT NULL ORDER BY band";
        List<String> bands = new ArrayList<>();
        
        try (Connection conn = Access.getConnection();
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(sql)) {
            
            while (rs.next()) {
                bands.add(rs.getString("band"));
            }
            
        } catch (SQLException e) {
            LOGGER.error("Error getting distinct bands", e);
            throw new AppException("Error getting distinct bands", e);
        }
        
        return bands;
    }

    /**
     * Return distinct modes logged
     * 
     * @return a list of mode designators
     * @throws AppException if a database error occurs
     */
    public List<String> getDistinctModes() {
        String sql = "SELECT DISTINCT mode FROM qso WHERE mode IS NOT NULL ORDER BY mode";
        List<String> modes = new ArrayList<>();
        
        try (Connection conn = Access.getConnection();
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(sql)) {
            
            while (rs.next()) {
                modes.add(rs.getString("mode"));
            }
            
        } catch (SQLException e) {
            LOGGER.error("Error getting distinct modes", e);
            throw new AppException("Error getting distinct modes", e);
        }
        
        return modes;
    }

    /**
     * Return distinct countries logged
     * 
     * @return a list of countries (DXCC entity names)
     * @throws AppException if a database error occurs
     */
    public List<String> getDistinctCountries() {
        String sql = "SELECT DISTINCT country FROM qso WHERE country IS NOT NULL ORDER BY country";
        List<String> countries = new ArrayList<>();
        
        try (Connection conn = Access.getConnection();
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(sql)) {
            
            while (rs.next()) {
                countries.add(rs.getString("country"));
            }
            
        } catch (SQLException e) {
            LOGGER.error("Error getting distinct countries", e);
            throw new AppException("Error getting distinct countries", e);
        }
        
        return countries;
    }

    /**
     * Gets the number of contacts for the provided free XOTA reference.
     * 
     * @param myRef the XOTA reference
     * @return total contacts for this XOTA reference
     * @throws AppException if a database error occurs
     */
    public Integer lookupFreeXotaCount(String myRef) {
        // Counts across all dates. COUNT(*) with no GROUP BY always yields one row, so the null
        // return below is not reached.
        String sql = "SELECT COUNT(*) FROM qso WHERE my_xota_ref = ?";
        
        try (Connection conn = Access.getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, myRef);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
            
        } catch (SQLException e) {
            LOGGER.error("Error counting XOTAs for ref: {}", myRef, e);
            throw new AppException("Error counting XOTAs", e);
        }
        
        return null;
    }

    /**
     * Gets the number of contacts for the calendar (UTC) day and provided XOTA reference.
     * 
     * @param myRef the XOTA reference
     * @param utcDate the UTC date
     * @return total contacts for this XOTA reference and calendar day
     * @throws AppException if a database error occurs
     */
    public Integer lookupXotaCount(String myRef, LocalDate utcDate) {
        // Filters on created_at, the time the row was written, not on qso_date. The range is
        // half-open: for day D it covers D 00:00 inclusive up to D+1 00:00 exclusive, so a row
        // written at exactly midnight belongs to the new day.
        String sql = """
                SELECT COUNT(*)
                FROM qso
                WHERE my_xota_ref = ?
                  AND created_at >= ?
                  AND created_at < ?
                """;
        
        ZoneOffset utcOffset = ZoneOffset.UTC;
        // The UTC offset drops out in toLocalDateTime, which leaves utcDate at midnight. The
        // bounds match the UTC day only if created_at values are stored in UTC.
        LocalDateTime startOfDay = utcDate.atStartOfDay(utcOffset).toLocalDateTime();
        LocalDateTime startOfNextDay = utcDate.plusDays(1).atStartOfDay(utcOffset).toLocalDateTime();
        
        try (Connection conn = Access.getConnection();
                PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, myRef);
            setDateTimeOrNull(stmt, 2, startOfDay);
            setDateTimeOrNull(stmt, 3, startOfNextDay);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
            
        } catch (SQLException e) {
            LOGGER.error("Error counting XOTAs for ref {} on date {}", myRef, utcDate, e);
            throw new AppException("Error counting XOTAs", e);
        }
        
        return null;
    }

	public void updateQSOProfileActivity(int profileID, long activityId) {
		// Update in current logbook by default
		long logbookId = PreferUtils.getLong("CURRENT_LOGBOOK_ID", 1L);
		final String sql = "UPDATE qso SET profile_id = ?, activity_id = ? WHERE logbook_id = ?";
		try (Connection conn = Access.getConnection();
				PreparedStatement stmt = conn.prepareStatement(sql)) {
			setIntegerOrNull(stmt, 1, profileID);
			setLongOrNull(stmt, 2, activityId);
			stmt.setLong(3, logbookId);
			stmt.executeUpdate();
		} catch (SQLException e) {
			LOGGER.error("Error updating QSO profile/activity", e);
			throw new AppException("Error updating QSO", e);
		}
	}

	public void moveQSOsToLogbook(List<Long> qsoIds, long logbookId, long logbookProfile, Long logbookActivity) {
		if (qsoIds == null || qsoIds.isEmpty()) {
			// No rows to move
			return;
		}

		// Makes one placeholder per id, so three ids give "?,?,?". The empty check above is needed
		// because an empty IN () is not valid SQL.
		String placeholders = String.join(",", Collections.nCopies(qsoIds.size(), "?"));

		String sql = "UPDATE qso SET logbook_id = ?, profile_id = ?, activity_id = ? WHERE id IN (" + placeholders + ")";
		
		try (Connection conn = Access.getConnection();
			PreparedStatement stmt = conn.prepareStatement(sql)) {

			stmt.setLong(1, logbookId);
			stmt.setLong(2, logbookProfile);
			setLongOrNull(stmt, 3, logbookActivity);
			
			// Set the IDs into the placeholders
			for (int i = 0; i < qsoIds.size(); i++) {
				// The first three parameters are logbook, profile and activity, so ids start at
				// index 4. For example, ids [7, 9] bind to parameters 4 and 5.
				stmt.setLong(i + 4, qsoIds.get(i)); // Offset past the first three parameters
			}

			stmt.executeUpdate();
		} catch (SQLException e) {
			LOGGER.error("Error while moving QSOs to logbook: {}", logbookId, e);
			throw new AppException("Error while processing QSOs", e);
		}
	}

	/**
	 * Works like deleteByLogbookName, but the moved QSOs are also reset to profile 0 with no
	 * activity, so they stop counting toward the old contest. The same rules apply to unknown
	 * names and to the separate, ungrouped steps.
	 */
	public void moveAndDeleteLogbook(String logbookName) {
		// find the logbook by name
		Logbook logbook;
		try {
			logbook = Access.getLogbookAccess().findByName(logbookName).orElseThrow();
		} catch (SQLException e) {
			throw new AppException(e);
		}
		boolean checkDeleteContest = (logbook.getActivityId() != null && logbook.getProfileId() == Profile.CONTEST.ordinal());
		// move QSOs to the default logbook
		String sql = "UPDATE qso SET logbook_id = ?, profile_id = ?, activity_id = ? WHERE logbook_id IN (SELECT id FROM logbook WHERE name = ?)";
		try (Connection conn = Access.getConnection();
		PreparedStatement stmt = conn.prepareStatement(sql);) {
			stmt.setLong(1, 1L); // Default logbook
			stmt.setLong(2, 0L); // Default profile
			setLongOrNull(stmt, 3, null); // No activity
			stmt.setString(4, logbookName);
			stmt.executeUpdate();
		} catch (SQLException e) {
			LOGGER.error("Error while moving QSOs to default logbook", e);
			throw new AppException("Error while processing QSOs", e);
		}
		// delete logbook
		String sql2 = "DELETE FROM logbook WHERE name = ?";
		try (Connection conn = Access.getConnection();
		PreparedStatement stmt = conn.prepareStatement(sql2);) {
			stmt.setString(1, logbookName);
            int affectedRows = stmt.executeUpdate();
            if (affectedRows == 0) {
                throw new AppException("Deleting the logbook failed, no rows were affected");
            }
		} catch (SQLException e) {
			LOGGER.error("Error while deleting logbook", e);
			throw new AppException("Error while processing logbook", e);
		}
		// if this was a contest logbook check for orphaned contests 
		if (checkDeleteContest) {
			// Counted after the move, so only QSOs in other logbooks that are still tied to this
			// contest remain. The count query matches profile_id 1 while checkDeleteContest uses
			// Profile.CONTEST.ordinal(), and the two must name the same profile.
			int count = findQSOCountByContest(logbook.getActivityId());
			if (count == 0) {
				// no more QSOs for this contest, so remove it
				try {
					Access.getContestAccess().delete(logbook.getActivityId());
				} catch (SQLException e) {
					throw new AppException(e);
				}
			}
		}
	}

	/**
	 * Counts QSOs tied to a contest: activity_id equal to the given id and profile_id fixed at 1.
	 */
	public int findQSOCountByContest(long contestId) {
		final String sql = """
            SELECT
                COUNT(*) AS qso_count
            FROM
                qso q
            WHERE
                profile_id = 1 AND activity_id = ?;""";
		try (Connection conn = Access.getConnection();
			PreparedStatement stmt = conn.prepareStatement(sql);
		) {
			setLongOrNull(stmt, 1, contestId);
			try (ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					return rs.getInt("qso_count");
				} else {
					return 0;
				}
			} catch (SQLException e) {
				// Wraps failures while executing or reading. These leave as AppException and pass
				// through the outer catch, which only logs failures in connecting, preparing or
				// binding.
				throw new AppException(e.getMessage(), e);
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new AppException(e.getMessage(), e);
		}
	}
}
