/*
 * Reads and writes rows of the pota table with one connection per call, mapping each row to a Pota
 * through mapResultSetToPota. Failures are logged and become a neutral result rather than an
 * exception: false for writes and existence checks, an empty Optional or list for lookups, and 0
 * for count. The column list repeated in the select statements matches the columns the mapper
 * reads, so adding a column means changing both.
 */
package uk.co.ralsavik.picondo.model.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.entity.Pota;

public class PotaAccess extends AbstractAccess {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The insert supplies reference explicitly and reads no generated key back; update, delete and
	 * the lookups all address rows by this column.
	 */
	private static final String INSERT_SQL = "INSERT INTO pota (reference, name, active, entity_id, location_desc, latitude, longitude, grid) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

	private static final String SELECT_BY_REFERENCE_SQL = "SELECT reference, name, active, entity_id, location_desc, latitude, longitude, grid FROM pota WHERE reference = ?";

	private static final String SELECT_ALL_SQL = "SELECT reference, name, active, entity_id, location_desc, latitude, longitude, grid FROM pota";

	private static final String UPDATE_SQL = "UPDATE pota SET name = ?, active = ?, entity_id = ?, location_desc = ?, latitude = ?, longitude = ?, grid = ? WHERE reference = ?";

	private static final String DELETE_SQL = "DELETE FROM pota WHERE reference = ?";

	private static final String DELETE_ALL_SQL = "DELETE FROM pota";

	private static final String SELECT_BY_GRID_SQL = "SELECT reference, name, active, entity_id, location_desc, latitude, longitude, grid FROM pota WHERE grid = ?";

	private static final String SELECT_BY_NAME_LIKE_SQL = "SELECT reference, name, active, entity_id, location_desc, latitude, longitude, grid FROM pota WHERE name LIKE ?";
	
	private static final String SELECT_ACTIVE_SQL = "SELECT reference, name, active, entity_id, location_desc, latitude, longitude, grid FROM pota WHERE active = 1";

	/**
	 * Binds all eight fields in the column order of INSERT_SQL; any failure, including a rejected
	 * duplicate reference, is logged and reported as false.
	 */
	public boolean create(Pota pota) {
		String sql = INSERT_SQL;

		try (Connection conn = Access.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {

			stmt.setString(1, pota.getReference());
			stmt.setString(2, pota.getName());
			stmt.setInt(3, pota.getActive());
			stmt.setInt(4, pota.getEntityId());
			stmt.setString(5, pota.getLocationDesc());
			stmt.setDouble(6, pota.getLatitude());
			stmt.setDouble(7, pota.getLongitude());
			stmt.setString(8, pota.getGrid());

			return stmt.executeUpdate() > 0;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Executes the given statement text as it is, with no parameters bound, and returns true only
	 * when at least one row changed; a statement that affects no rows also yields false.
	 */
	public boolean createFromSql(String sql) {
		try (Connection conn = Access.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
			return stmt.executeUpdate() > 0;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * An empty result means either no match or a logged failure; callers cannot tell the two
	 * apart.
	 */
	public Optional<Pota> findByReference(String reference) {
		String sql = SELECT_BY_REFERENCE_SQL;
		try (Connection conn = Access.getConnection();
			 PreparedStatement stmt = conn.prepareStatement(sql)) {

			stmt.setString(1, reference);
			try (ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					return Optional.of(mapResultSetToPota(rs));
				}
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return Optional.empty();
	}

	public List<Pota> findAll() {
		List<Pota> potaList = new ArrayList<>();
		String sql = SELECT_ALL_SQL;

		try (Connection conn = Access.getConnection();
			 Statement stmt = conn.createStatement();
			 ResultSet rs = stmt.executeQuery(sql)) {

			while (rs.next()) {
				potaList.add(mapResultSetToPota(rs));
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return potaList;
	}

	/**
	 * Matches the row by reference, bound last at index 8, and overwrites every other column;
	 * returns false when no row has that reference or on failure.
	 */
	public boolean update(Pota pota) {
		String sql = UPDATE_SQL;

		try (Connection conn = Access.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {

			stmt.setString(1, pota.getName());
			stmt.setInt(2, pota.getActive());
			stmt.setInt(3, pota.getEntityId());
			stmt.setString(4, pota.getLocationDesc());
			stmt.setDouble(5, pota.getLatitude());
			stmt.setDouble(6, pota.getLongitude());
			stmt.setString(7, pota.getGrid());
			stmt.setString(8, pota.getReference());

			return stmt.executeUpdate() > 0;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return false;
		}
	}

	public boolean delete(String reference) {
		String sql = DELETE_SQL;

		try (Connection conn = Access.getConnection();
			 PreparedStatement stmt = conn.prepareStatement(sql)) {

			stmt.setString(1, reference);
			return stmt.executeUpdate() > 0;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Returns false both on failure and when the table was already empty, since zero deleted rows
	 * counts as no success. This method and those after it catch only SQLException, so other
	 * unchecked exceptions reach the caller.
	 */
	public boolean deleteAll() {
		String sql = DELETE_ALL_SQL;
		try (Connection conn = Access.getConnection();
			 PreparedStatement stmt = conn.prepareStatement(sql)) {

			return stmt.executeUpdate() > 0;
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		}
		return false;
	}

	public List<Pota> findByGrid(String grid) {
		List<Pota> potaList = new ArrayList<>();
		String sql = SELECT_BY_GRID_SQL;

		try (Connection conn = Access.getConnection();
			 PreparedStatement stmt = conn.prepareStatement(sql)) {

			stmt.setString(1, grid);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					potaList.add(mapResultSetToPota(rs));
				}
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		}
		return potaList;
	}

	public List<Pota> findByNameLike(String namePattern) {
		List<Pota> potaList = new ArrayList<>();
		String sql = SELECT_BY_NAME_LIKE_SQL;

		try (Connection conn = Access.getConnection();
			 PreparedStatement stmt = conn.prepareStatement(sql)) {

			// The pattern is wrapped in % on both sides, so 'Lake' becomes '%Lake%' and matches
			// names containing it anywhere; any % or _ inside the argument still acts as a
			// wildcard.
			stmt.setString(1, "%" + namePattern + "%");
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					potaList.add(mapResultSetToPota(rs));
				}
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		}
		return potaList;
	}

	/**
	 * Only rows whose active column equals 1 are returned.
	 */
	public List<Pota> findActive() {
		List<Pota> potaList = new ArrayList<>();
		String sql = SELECT_ACTIVE_SQL;

		try (Connection conn = Access.getConnection();
			 Statement stmt = conn.createStatement();
			 ResultSet rs = stmt.executeQuery(sql)) {

			while (rs.next()) {
				potaList.add(mapResultSetToPota(rs));
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		}
		return potaList;
	}

	public long count() {
		String sql = "SELECT COUNT(*) FROM pota";

		try(Connection conn = Access.getConnection()) {
			try (Statement stmt = conn.createStatement();
				 ResultSet rs = stmt.executeQuery(sql)) {

				if (rs.next()) {
					return rs.getLong(1);
				}
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
		}
		return 0;
	}

	public boolean exists(String reference) {
		String sql = "SELECT 1 FROM pota WHERE reference = ?";

		try (Connection conn = Access.getConnection();
			 PreparedStatement stmt = conn.prepareStatement(sql)) {

			stmt.setString(1, reference);
			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next();
			}
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * getInt and getDouble yield 0 and 0.0 for SQL NULL, so a missing active value, entity_id or
	 * coordinate arrives as zero rather than null.
	 */
	private Pota mapResultSetToPota(ResultSet rs) throws SQLException {
		Pota pota = new Pota();
		pota.setReference(rs.getString("reference"));
		pota.setName(rs.getString("name"));
		pota.setActive(rs.getInt("active"));
		pota.setEntityId(rs.getInt("entity_id"));
		pota.setLocationDesc(rs.getString("location_desc"));
		pota.setLatitude(rs.getDouble("latitude"));
		pota.setLongitude(rs.getDouble("longitude"));
		pota.setGrid(rs.getString("grid"));
		return pota;
	}
}
