/*
 * Reads and writes contest type rows, each a text id and a description plus a user_defined flag in
 * the table. create always sets the flag to 1, and readAllUserDefined and deleteAllUserDefined
 * select on that flag, so they cover every row create adds. The mapper copies only id and
 * description, so the flag never reaches a ContestType object. create logs errors and returns
 * false, while the other methods throw SQLException.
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

import uk.co.ralsavik.picondo.model.entity.ContestType;

public class ContestTypeAccess extends AbstractAccess {

	private static final Logger LOGGER = LogManager.getLogger();
	
	/**
	 * Inserts the type with user_defined bound to 1. It returns false, after logging, when the
	 * insert throws or affects no row.
	 */
	public boolean create(ContestType ct) throws SQLException {
        String sql = """
            INSERT INTO contest_type (id, description, user_defined)
            VALUES (?, ?, ?)
            """;        
        try (Connection conn = Access.getConnection();
            PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, ct.getId());
            stmt.setString(2, ct.getDescription());
            setIntegerOrNull( stmt, 3, 1 );
            int affectedRows = stmt.executeUpdate();
            if (affectedRows > 0) {
                return true; 
            }
        } catch ( Exception e ) {
        	LOGGER.error(e);
        }
        return false; 
    }

    public Optional<ContestType> read(String id) throws SQLException {
        String sql = "SELECT * FROM contest_type WHERE id = ?";
        try (Connection conn = Access.getConnection();
            PreparedStatement stmt = conn.prepareStatement(sql)) {    
            stmt.setString(1, id);    
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(mapResultSetToContestType(rs));  
                }
            }
        }
        return Optional.empty();
    }
	
	/**
	 * Matches descriptions that begin with the given text, so "C" becomes the pattern "C%", sorted
	 * by description. A null argument becomes the literal "null%" through string concatenation,
	 * and any % or _ inside the text acts as a LIKE wildcard.
	 */
	public List<ContestType> readAllForLetter(String letter) throws SQLException {
        String sql = "SELECT * FROM contest_type WHERE description LIKE ? ORDER BY description ASC";
        List<ContestType> contestTypes = new ArrayList<>();        
        try (Connection conn = Access.getConnection();
            PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, letter + "%");
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {      
                    contestTypes.add( mapResultSetToContestType(rs));
                }
            }
        }
        return contestTypes;
    }
	
	/**
	 * Only rows whose flag is 1, ordered by id.
	 */
	public List<ContestType> readAllUserDefined() throws SQLException {
        String sql = "SELECT * FROM contest_type WHERE user_defined = 1 ORDER BY id ASC";
        List<ContestType> contestTypes = new ArrayList<>();
        try (Connection conn = Access.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
            	contestTypes.add( mapResultSetToContestType(rs));
            }
        }
        return contestTypes;
    }    
    
	/**
	 * Returns true whenever the delete completes, whether or not any row matched, so the result
	 * cannot tell a caller if anything was removed.
	 */
	public boolean deleteAllUserDefined() throws SQLException {
		String sql = "DELETE FROM contest_type WHERE user_defined = 1";
		boolean deleted = false;
		
		try (Connection conn = Access.getConnection();
		     PreparedStatement stmt = conn.prepareStatement(sql)) {
			
			// Deletes all rows where user_defined = 1
			stmt.executeUpdate();
			deleted = true; 
		}
		
		return deleted;
	}

    /**
     * Every type whatever its flag, ordered by id; an empty table gives an empty list.
     */
    public List<ContestType> readAll() throws SQLException {
        String sql = "SELECT * FROM contest_type ORDER BY id ASC";
        List<ContestType> contestTypes = new ArrayList<>();
        try (Connection conn = Access.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
            	contestTypes.add( mapResultSetToContestType(rs));
            }
        }
        return contestTypes;
    }    

    /**
     * COUNT always yields one row, so the answer is whether the count is above zero.
     */
    public boolean exists(String id) throws SQLException {
        String sql = "SELECT COUNT(*) FROM contest_type WHERE id = ?";
        try (Connection conn = Access.getConnection();
            PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, id);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }
    
    /**
     * user_defined is not read here, so a ContestType carries only id and description.
     */
    private ContestType mapResultSetToContestType(ResultSet rs) throws SQLException {
    	ContestType contestType = new ContestType();
    	contestType.setId(rs.getString("id"));
    	contestType.setDescription(rs.getString("description"));
        return contestType;
    }
}
