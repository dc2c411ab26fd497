/*
 * Reads and writes rows of the sota table and converts them to and from Sota objects. Every method
 * opens its own connection with Access.getConnection inside try-with-resources, so connection,
 * statement and result set are closed before it returns. No state is shared between calls besides
 * the logger and the SQL constants. Queries pass each row through mapResultSetToSota, which reads
 * columns by name, so every SELECT must list all seventeen columns. An SQLException is logged and
 * never rethrown: writes then return false, lookups an empty Optional or a list, and count returns
 * 0.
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

import uk.co.ralsavik.picondo.model.entity.Sota;

/**
 * Data Access Object for Sota entity.
 * Provides CRUD operations for the sota table in the database.
 */
public class SotaAccess extends AbstractAccess {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * The seventeen placeholders are bound in create by position, so a column added or reordered
   * here needs the matching setter index changed too.
   */
  private static final String INSERT_SQL = "INSERT INTO sota (summit_code, association_name, region_name, summit_name, alt_m, alt_ft, grid_ref1, grid_ref2, longitude, latitude, points, bonus_points, valid_from, valid_to, activation_count, activation_date, activation_call) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

  private static final String SELECT_BY_SUMMIT_CODE_SQL = "SELECT summit_code, association_name, region_name, summit_name, alt_m, alt_ft, grid_ref1, grid_ref2, longitude, latitude, points, bonus_points, valid_from, valid_to, activation_count, activation_date, activation_call FROM sota WHERE summit_code = ?";

  private static final String SELECT_ALL_SQL = "SELECT summit_code, association_name, region_name, summit_name, alt_m, alt_ft, grid_ref1, grid_ref2, longitude, latitude, points, bonus_points, valid_from, valid_to, activation_count, activation_date, activation_call FROM sota";

  /**
   * summit_code is the last placeholder because it sits in the WHERE clause; every other index is
   * one lower than in INSERT_SQL, and update cannot change a row's summit code.
   */
  private static final String UPDATE_SQL = "UPDATE sota SET association_name = ?, region_name = ?, summit_name = ?, alt_m = ?, alt_ft = ?, grid_ref1 = ?, grid_ref2 = ?, longitude = ?, latitude = ?, points = ?, bonus_points = ?, valid_from = ?, valid_to = ?, activation_count = ?, activation_date = ?, activation_call = ? WHERE summit_code = ?";

  private static final String DELETE_SQL = "DELETE FROM sota WHERE summit_code = ?";

  private static final String DELETE_ALL_SQL = "DELETE FROM sota";

  /**
   * Exact equality on association_name, unlike the summit-name search, which uses LIKE.
   */
  private static final String SELECT_BY_ASSOCIATION_SQL    = "SELECT summit_code, association_name, region_name, summit_name, alt_m, alt_ft, grid_ref1, grid_ref2, longitude, latitude, points, bonus_points, valid_from, valid_to, activation_count, activation_date, activation_call FROM sota WHERE association_name = ?"  ;

  /**
   * The wildcards are not part of the SQL; findBySummitNameLike adds them around the bound value.
   */
  private static final String SELECT_BY_SUMMIT_NAME_LIKE_SQL = "SELECT summit_code, association_name, region_name, summit_name, alt_m, alt_ft, grid_ref1, grid_ref2, longitude, latitude, points, bonus_points, valid_from, valid_to, activation_count, activation_date, activation_call FROM sota WHERE summit_name LIKE ?";


  /**
   * Creates a new SOTA summit in the database.
   *
   * @param sota the Sota entity to create
   * @return true if the operation was successful, false otherwise
   */
  public boolean create(Sota sota) {
    try (Connection conn = Access.getConnection();
         PreparedStatement stmt = conn.prepareStatement(INSERT_SQL)
    )
    {

      // Indices 1 to 17 follow the column order in INSERT_SQL.
      stmt.setString(1, sota.getSummitCode());
      stmt.setString(2, sota.getAssociationName());
      stmt.setString(3, sota.getRegionName());
      stmt.setString(4, sota.getSummitName());
      stmt.setInt(5, sota.getAltM());
      stmt.setInt(6, sota.getAltFt());
      stmt.setDouble(7, sota.getGridRef1());
      stmt.setDouble(8, sota.getGridRef2());
      stmt.setDouble(9, sota.getLongitude());
      stmt.setDouble(10, sota.getLatitude());
      stmt.setInt(11, sota.getPoints());
      stmt.setInt(12, sota.getBonusPoints());
      stmt.setString(13, sota.getValidFrom());
      stmt.setString(14, sota.getValidTo());
      stmt.setInt(15, sota.getActivationCount());
      stmt.setString(16, sota.getActivationDate());
      stmt.setString(17, sota.getActivationCall());

      int affectedRows = stmt.executeUpdate();
      // executeUpdate gives the number of rows inserted; an insert that throws is logged and also
      // yields false, so callers cannot tell a refused row from a database error.
      return affectedRows > 0;

    }
    catch (SQLException e) {
      LOGGER.error(e.getMessage(), e);
      return false;
    }
  }


  /**
   * Pass-through to JDBC driver to create a new Sota.
   * @param sql raw SQL with values clause
   * @return execution result
   */
  public boolean createFromSql(String sql) {
    try (Connection conn = Access.getConnection();
         PreparedStatement stmt = conn.prepareStatement(sql)) {
      return stmt.executeUpdate() > 0;
    } catch (SQLException e) {
      LOGGER.error(e.getMessage(), e);
      return false;
    }
  }


  /**
   * Finds a SOTA summit by its summit code.
   *
   * @param summitCode the summit code (primary key)
   * @return Optional containing the Sota if found, empty otherwise
   */
  public Optional<Sota> findBySummitCode(String summitCode) {

    try (Connection conn = Access.getConnection();
         PreparedStatement stmt = conn.prepareStatement(SELECT_BY_SUMMIT_CODE_SQL)
    )
    {

      stmt.setString(1, summitCode);

      try (ResultSet rs = stmt.executeQuery()) {
        // Only the first row is mapped; any further rows with the same code are ignored.
        if (rs.next()) {
          return Optional.of(mapResultSetToSota(rs));
        }
      }

    } catch (SQLException e) {
      LOGGER.error(e.getMessage(), e);
    }
    // Reached both when no row matched and after a logged SQLException, so an empty result does
    // not show which of the two happened.
    return Optional.empty();
  }


  /**
   * Retrieves all SOTA summits from the database.
   *
   * @return list of all Sota entities
   */
  public List<Sota> findAll() {
    List<Sota> sotaList = new ArrayList<>();

    try (Connection conn = Access.getConnection();
         Statement stmt = conn.createStatement();
         ResultSet rs = stmt.executeQuery(SELECT_ALL_SQL)
    )
    {

      // If an exception is thrown part way through, rows mapped so far stay in sotaList and are
      // returned, so the list may be partial.
      while (rs.next()) {
        sotaList.add(mapResultSetToSota(rs));
      }

    }
    catch (SQLException e) {
      LOGGER.error(e.getMessage(), e);
    }
    return sotaList;
  }


  /**
   * Updates an existing SOTA summit in the database.
   *
   * @param sota the Sota entity to update
   * @return true if the operation was successful, false otherwise
   */
  public boolean update(Sota sota) {

    try (Connection conn = Access.getConnection();
         PreparedStatement stmt = conn.prepareStatement(UPDATE_SQL)
    )
    {

      // Binding order follows UPDATE_SQL: the sixteen SET values first, then the key.
      stmt.setString(1, sota.getAssociationName());
      stmt.setString(2, sota.getRegionName());
      stmt.setString(3, sota.getSummitName());
      stmt.setInt(4, sota.getAltM());
      stmt.setInt(5, sota.getAltFt());
      stmt.setDouble(6, sota.getGridRef1());
      stmt.setDouble(7, sota.getGridRef2());
      stmt.setDouble(8, sota.getLongitude());
      stmt.setDouble(9, sota.getLatitude());
      stmt.setInt(10, sota.getPoints());
      stmt.setInt(11, sota.getBonusPoints());
      stmt.setString(12, sota.getValidFrom());
      stmt.setString(13, sota.getValidTo());
      stmt.setInt(14, sota.getActivationCount());
      stmt.setString(15, sota.getActivationDate());
      stmt.setString(16, sota.getActivationCall());
      stmt.setString(17, sota.getSummitCode()); // WHERE clause

      int affectedRows = stmt.executeUpdate();
      // False when no row has the given summit code; no row is inserted in that case.
      return affectedRows > 0;

    }
    catch (SQLException e) {
      LOGGER.error(e.getMessage(), e);
      return false;
    }
  }


  /**
   * Deletes a SOTA summit from the database.
   *
   * @param summitCode the summit code of the summit to delete
   * @return true if the operation was successful, false otherwise
   */
  public boolean delete(String summitCode) {

    try (Connection conn = Access.getConnection();
         PreparedStatement stmt = conn.prepareStatement(DELETE_SQL)
    )
    {

      stmt.setString(1, summitCode);

      int affectedRows = stmt.executeUpdate();
      // False when no row matched, as well as on error.
      return affectedRows > 0;

    }
    catch (SQLException e) {
      LOGGER.error(e.getMessage(), e);
      return false;
    }
  }


  /**
   * Deletes all SOTA summits from the database.
   *
   * @return true if the operation was successful, false otherwise
   */
  public boolean deleteAll() {
    try (Connection conn = Access.getConnection();
         PreparedStatement stmt = conn.prepareStatement(DELETE_ALL_SQL)
    )
    {
      int affectedRows = stmt.executeUpdate();
      // This counts deleted rows, so an already empty table gives false even though the statement
      // ran without error.
      return affectedRows > 0;

    }
    catch (SQLException e) {
      LOGGER.error(e.getMessage(), e);
      return false;
    }
  }


  /**
   * Finds all summits in a specific association.
   *
   * @param associationName the name of the association
   * @return list of summits in the association
   */
  public List<Sota> findByAssociationName(String associationName) {
    List<Sota> sotaList = new ArrayList<>();

    try (Connection conn = Access.getConnection();
         PreparedStatement stmt = conn.prepareStatement(SELECT_BY_ASSOCIATION_SQL)
    )
    {

      stmt.setString(1, associationName);

      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          sotaList.add(mapResultSetToSota(rs));
        }

      }
    } catch (SQLException e) {
      LOGGER.error(e.getMessage(), e);
    }
    return sotaList;
  }


  /**
   * Finds summits by name pattern (LIKE search).
   *
   * @param namePattern the name pattern to search for (wrapped in % wildcards)
   * @return list of matching summits
   */
  public List<Sota> findBySummitNameLike(String namePattern) {
    List<Sota> sotaList = new ArrayList<>();

    try (Connection conn = Access.getConnection();
         PreparedStatement stmt = conn.prepareStatement(SELECT_BY_SUMMIT_NAME_LIKE_SQL)
    )
    {

      // The pattern is wrapped on both sides, so "Ben" becomes "%Ben%" and matches anywhere in the
      // name. A % or _ in the input acts as a wildcard, and a null pattern becomes the literal
      // "%null%" through string concatenation.
      stmt.setString(1, "%" + namePattern + "%");

      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          sotaList.add(mapResultSetToSota(rs));
        }

      }
    } catch (SQLException e) {
      LOGGER.error(e.getMessage(), e);
    }
    return sotaList;
  }


  /**
   * Finds summits at or above a certain altitude.
   *
   * @param minAltM minimum altitude in meters
   * @return list of matching summits
   */
  public List<Sota> findByMinAltitude(int minAltM) {
    List<Sota> sotaList = new ArrayList<>();
    // The bound is inclusive, so minAltM 1000 keeps a summit at exactly 1000 m; results come
    // highest first.
    String sql = "SELECT summit_code, association_name, region_name, summit_name, alt_m, alt_ft, "
               + "grid_ref1, grid_ref2, longitude, latitude, points, bonus_points, "
               + "valid_from, valid_to, activation_count, activation_date, activation_call "
               + "FROM sota WHERE alt_m >= ? ORDER BY alt_m DESC";

    try (Connection conn = Access.getConnection();
         PreparedStatement stmt = conn.prepareStatement(sql)
    )
    {

      stmt.setInt(1, minAltM);

      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          sotaList.add(mapResultSetToSota(rs));
        }

      }
    } catch (SQLException e) {
      LOGGER.error(e.getMessage(), e);
    }
    return sotaList;
  }


  /**
   * Finds summits with at least a certain number of points.
   *
   * @param minPoints minimum points
   * @return list of matching summits
   */
  public List<Sota> findByMinPoints(int minPoints) {
    List<Sota> sotaList = new ArrayList<>();
    // Inclusive like the altitude search; minPoints 0 returns every row whose points value is not
    // NULL, ordered highest first.
    String sql = "SELECT summit_code, association_name, region_name, summit_name, alt_m, alt_ft, "
               + "grid_ref1, grid_ref2, longitude, latitude, points, bonus_points, "
               + "valid_from, valid_to, activation_count, activation_date, activation_call "
               + "FROM sota WHERE points >= ? ORDER BY points DESC";

    try (Connection conn = Access.getConnection();
         PreparedStatement stmt = conn.prepareStatement(sql)
    )
    {
      stmt.setInt(1, minPoints);

      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          sotaList.add(mapResultSetToSota(rs));
        }
      }
    } catch (SQLException e) {
      LOGGER.error(e.getMessage(), e);
    }
    return sotaList;
  }


  /**
   * Finds all previously activated summits (activation_count > 0).
   *
   * @return list of activated summits
   */
  public List<Sota> findActivatedSummits() {
    List<Sota> sotaList = new ArrayList<>();
    // There are no parameters, so a plain Statement is used and the result set is opened in the
    // same try-with-resources header.
    String sql = "SELECT summit_code, association_name, region_name, summit_name, alt_m, alt_ft, "
               + "grid_ref1, grid_ref2, longitude, latitude, points, bonus_points, "
               + "valid_from, valid_to, activation_count, activation_date, activation_call "
               + "FROM sota WHERE activation_count > 0 ORDER BY activation_count DESC";
    try (Connection conn = Access.getConnection();
         Statement stmt = conn.createStatement();
         ResultSet rs = stmt.executeQuery(sql)
    )
    {
      while (rs.next()) {
        sotaList.add(mapResultSetToSota(rs));
      }
    }
    catch (SQLException e) {
      LOGGER.error(e.getMessage(), e);
    }
    return sotaList;
  }


  /**
   * Finds all unactivated summits (activation_count = 0).
   *
   * @return list of unactivated summits
   */
  public List<Sota> findUnactivatedSummits() {
    List<Sota> sotaList = new ArrayList<>();
    // Matches only a stored zero; under SQL comparison rules a row whose activation_count is NULL
    // is returned by neither this query nor findActivatedSummits.
    String sql = "SELECT summit_code, association_name, region_name, summit_name, alt_m, alt_ft, "
               + "grid_ref1, grid_ref2, longitude, latitude, points, bonus_points, "
               + "valid_from, valid_to, activation_count, activation_date, activation_call "
               + "FROM sota WHERE activation_count = 0";
    try (Connection conn = Access.getConnection();
         Statement stmt = conn.createStatement();
         ResultSet rs = stmt.executeQuery(sql)
    )
    {
      while (rs.next()) {
        sotaList.add(mapResultSetToSota(rs));
      }
    }
    catch (SQLException e) {
      LOGGER.error(e.getMessage(), e);
    }
    return sotaList;
  }


  /**
   * Counts the total number of SOTA summits in the database.
   *
   * @return the count of summits
   */
  public long count() {
    String sql = "SELECT COUNT(*) FROM sota";
    // The nested try closes statement and result set before the connection, and the catch on the
    // outer try covers errors from either.
    try (Connection conn = Access.getConnection()) {
       try (Statement stmt = conn.createStatement();
           ResultSet rs = stmt.executeQuery(sql)
      ) {
         if (rs.next()) {
            return rs.getLong(1);
          }
        }
      }
      catch (SQLException e) {
        LOGGER.error(e.getMessage(), e);
      }
      // Zero is returned for an empty table and after a logged error alike.
      return 0;
  }


  /**
   * Checks if a SOTA summit exists by its summit code.
   *
   * @param summitCode the summit code to check
   * @return true if the summit exists, false otherwise
   */
  public boolean exists(String summitCode) {
    // Selects a constant instead of columns because only the presence of a row matters.
    String sql = "SELECT 1 FROM sota WHERE summit_code = ?";
    try (Connection conn = Access.getConnection();
         PreparedStatement stmt = conn.prepareStatement(sql)
    )
    {
      stmt.setString(1, summitCode);
      try (ResultSet rs = stmt.executeQuery()) {
        // True when at least one row matches.
        return rs.next();
      }
    }
    catch (SQLException e) {
      LOGGER.error(e.getMessage(), e);
      // A database error is reported the same as a summit that does not exist.
      return false;
    }
  }


  /**
   * Maps a ResultSet row to a Sota entity.
   *
   * @param rs the ResultSet containing the row data
   * @return the mapped Sota entity
   * @throws SQLException if a database access error occurs
   */
  private Sota mapResultSetToSota(ResultSet rs) throws SQLException {

    // Setters follow the column order of the SELECT statements. getInt and getDouble return 0 for
    // SQL NULL, so a missing altitude, coordinate or points value arrives as 0, while string
    // columns arrive as null.
    Sota sota = new Sota();

    sota.setSummitCode(rs.getString("summit_code"));
    sota.setAssociationName(rs.getString("association_name"));
    sota.setRegionName(rs.getString("region_name"));
    sota.setSummitName(rs.getString("summit_name"));
    sota.setAltM(rs.getInt("alt_m"));
    sota.setAltFt(rs.getInt("alt_ft"));
    sota.setGridRef1(rs.getDouble("grid_ref1"));
    sota.setGridRef2(rs.getDouble("grid_ref2"));
    sota.setLongitude(rs.getDouble("longitude"));
    sota.setLatitude(rs.getDouble("latitude"));
    sota.setPoints(rs.getInt("points"));
    sota.setBonusPoints(rs.getInt("bonus_points"));
    sota.setValidFrom(rs.getString("valid_from"));
    sota.setValidTo(rs.getString("valid_to"));
    sota.setActivationCount(rs.getInt("activation_count"));
    sota.setActivationDate(rs.getString("activation_date"));
    sota.setActivationCall(rs.getString("activation_call"));

    return sota;
  }
}
