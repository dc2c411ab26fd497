/*
 * Reads the rig table: the full list of rigs, one rig by source and model, the distinct sources,
 * and the models of one source. Each method opens and closes its own connection. SQLExceptions
 * raised while reading are logged and wrapped in AppException.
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

import uk.co.ralsavik.picondo.model.entity.Rig;
import uk.co.ralsavik.picondo.model.err.AppException;

public class RigAccess extends AbstractAccess {

    private static final Logger LOGGER = LogManager.getLogger();

    public List<Rig> getAllRigs() throws SQLException {

        final String sql = "SELECT id, number, source, model FROM rig";
        
        List<Rig> rigs = new ArrayList<>();

        try (Connection conn = Access.getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {

            while (rs.next()) {
                // Each row becomes a Rig built from id, number, source and model. The query has no
                // ORDER BY, so the list follows whatever order the database returns.
                rigs.add(new Rig(rs.getInt("id"), rs.getString("number"), rs.getString("source"), rs.getString("model")));
            }
            
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new AppException(e);
        }
        
        return rigs;
    }

    public Rig getRigBySourceAndModel(String source, String model) throws SQLException {

        final String sql = "SELECT id, number, source, model FROM rig where source = ? and model = ?";

        try (Connection conn = Access.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, source);
            stmt.setString(2, model);

            // Only the first matching row is returned, and null when none match. This catch covers
            // only running the query and reading rows. A failure while getting the connection or
            // preparing the statement leaves the method as a plain SQLException.
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    return new Rig(rs.getInt("id"), rs.getString("number"), rs.getString("source"), rs.getString("model"));
                }
            } catch (SQLException e) {
                LOGGER.error(e.getMessage(), e);
                throw new AppException(e);
            }
        }

        return null;
    }
    
    public List<String> getAllSources() throws SQLException 
    {
        
        // DISTINCT with ORDER BY gives each source once, in ascending order.
        final String sql = "SELECT DISTINCT source FROM rig ORDER BY source ASC";
        
        List<String> sources = new ArrayList<>();
        
        try (Connection conn = Access.getConnection(); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) 
        {
            while (rs.next()) 
            {
                sources.add(rs.getString("source"));
            }
            
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new AppException(e);
        }
        
        return sources;
    }

    public List<String> getModelsBySource(String source) throws SQLException
    {
        
        final String sql = "SELECT model FROM rig WHERE source = ? ORDER BY model";
        
        List<String> models = new ArrayList<>();
        
        try (Connection conn = Access.getConnection(); PreparedStatement pstmt = conn.prepareStatement(sql)) 
        {
            
            // Rows come back sorted by model, and a source with no rigs yields an empty list.
            pstmt.setString(1, source);
            try (ResultSet rs = pstmt.executeQuery()) 
            {
                while (rs.next()) 
                {
                    models.add(rs.getString("model"));
                }
            }
            
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new AppException(e);            
        }
        
        return models;
    }    
}
