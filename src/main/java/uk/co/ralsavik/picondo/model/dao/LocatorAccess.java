/*
 * Keeps callsign and gridsquare pairs in the locator table, each row keyed by an integer id.
 * Lookups by id or by callsign build a Locator from the three columns, or return null when no row
 * matches. getAllLocators returns rows in whatever order the database gives. insertLocator logs
 * SQL failures and rethrows them wrapped in AppException, while the other methods pass
 * SQLException straight to the caller.
 */
package uk.co.ralsavik.picondo.model.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.entity.Locator;
import uk.co.ralsavik.picondo.model.err.AppException;

public class LocatorAccess extends AbstractAccess {

	private static final Logger LOGGER = LogManager.getLogger();	
	
    /**
     * Returns true when the insert adds a row. The id is not bound, so its value comes from the
     * database.
     */
    public boolean insertLocator(Locator locator) throws SQLException {
        String sql = "INSERT INTO locator (callsign, gridsquare) VALUES (?, ?)";
        try (Connection conn = Access.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, locator.getCallsign());
            stmt.setString(2, locator.getGridsquare());
            int rowsInserted = stmt.executeUpdate();
            return rowsInserted > 0;
        } catch( SQLException e ) {
        	LOGGER.error(e.getMessage(), e);
        	throw new AppException(e);
        }
    }

    /**
     * Returns null, not an empty Optional, when no row has this id, so callers must check for
     * null.
     */
    public Locator getLocatorById(int id) throws SQLException {
        String sql = "SELECT * FROM locator WHERE id = ?";
        try (Connection conn = Access.getConnection()) {
            try( PreparedStatement stmt = conn.prepareStatement(sql) ) {
	            stmt.setInt(1, id);
	            try (ResultSet rs = stmt.executeQuery()) {
	            	if (rs.next()) {
	            	    return new Locator(rs.getInt("id"), rs.getString("callsign"), rs.getString("gridsquare"));
	            	}
	            }
            }
        }
        return null;
    }

    /**
     * If several rows share the callsign, only the first row the query returns is used.
     */
    public Locator getLocatorByCallsign(String callsign) throws SQLException {
        String sql = "SELECT * FROM locator WHERE callsign = ?";
        try (Connection conn = Access.getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
	            stmt.setString(1, callsign);
	            try (ResultSet rs = stmt.executeQuery()) {
	            	if (rs.next()) {
	            		return new Locator(rs.getInt("id"), rs.getString("callsign"), rs.getString("gridsquare"));
	            	}
	            }
            }
        }
        return null;
    }

    /**
     * The query has no ORDER BY, so callers must not rely on list order; an empty table gives an
     * empty list.
     */
    public List<Locator> getAllLocators() throws SQLException {
        List<Locator> locators = new ArrayList<>();
        String sql = "SELECT * FROM locator";
        try (Connection conn = Access.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
            	locators.add(new Locator(rs.getInt("id"), rs.getString("callsign"), rs.getString("gridsquare")));
            }
        }
        return locators;
    }

    /**
     * Finds the row by the locator's id and replaces both text columns; it returns false when no
     * row has that id.
     */
    public boolean updateLocator(Locator locator) throws SQLException {
        String sql = "UPDATE locator SET callsign = ?, gridsquare = ? WHERE id = ?";
        try (Connection conn = Access.getConnection();
            PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, locator.getCallsign());
            stmt.setString(2, locator.getGridsquare());
            stmt.setInt(3, locator.getId());
            int rowsUpdated = stmt.executeUpdate();
            return rowsUpdated > 0;
        }
    }

    /**
     * True only when a row with this id was deleted.
     */
    public boolean deleteLocator(int id) throws SQLException {
        String sql = "DELETE FROM locator WHERE id = ?";
        try (Connection conn = Access.getConnection();
            PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, id);
            int rowsDeleted = stmt.executeUpdate();
            return rowsDeleted > 0;
        }
    }
}
