/*
 * Stores learning observations and tracker state in the ml_observation and ml_tracker_state
 * tables, both keyed by a tracker type string. A shared Jackson ObjectMapper turns feature vectors
 * and state maps into JSON text on the way in and parses them back on the way out. Each method
 * opens its own connection from Access.getConnection and closes it before returning, so calls
 * share no connection or transaction. Failures are logged and rethrown as AppException, except in
 * getObservationCount, which logs and returns 0.
 */
package uk.co.ralsavik.picondo.model.ai.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.dao.AbstractAccess;
import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.err.AppException;

public class MLRepositoryAccess extends AbstractAccess implements MLRepository {
    
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * One static mapper, never reconfigured, handles every conversion to and from JSON.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    
    @Override
    public void saveObservation(String trackerType, double[] features, double outcome) {
        var sql = """
                INSERT INTO ml_observation (tracker_type, feature_vector, outcome)
                VALUES (?, ?, ?)
                """;
        
        try (Connection conn = Access.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, trackerType);
            // A vector such as {1.0, 2.5} is stored as the text [1.0,2.5].
            stmt.setString(2, MAPPER.writeValueAsString(features));
            // The outcome is stored as 0 or 1: 0.7 becomes 1, while exactly 0.5 becomes 0 because
            // the test is strictly greater.
            stmt.setInt(3, outcome > 0.5 ? 1 : 0); // Convert to binary
            
            stmt.executeUpdate();
            LOGGER.debug("Saved observation for tracker: {}", trackerType);
            
        } catch (SQLException | JsonProcessingException e) {
            LOGGER.error("Error saving observation for tracker: {}", trackerType, e);
            throw new AppException("Error saving ML observation", e);
        }
    }
    
    @Override
    public List<Observation> loadObservations(String trackerType, int limit) {
        // Newest rows come first, so the limit drops the oldest observations and the returned list
        // runs from newest to oldest.
        var sql = """
                SELECT feature_vector, outcome
                FROM ml_observation
                WHERE tracker_type = ?
                ORDER BY created_at DESC
                LIMIT ?
                """;
        
        List<Observation> observations = new ArrayList<>();
        
        try (Connection conn = Access.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, trackerType);
            stmt.setInt(2, limit);
            
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String featureJson = rs.getString("feature_vector");
                    // A row whose JSON cannot be parsed aborts the whole load with AppException
                    // instead of being skipped.
                    double[] features = MAPPER.readValue(featureJson, double[].class);
                    // Outcomes come back as 0.0 or 1.0, since only the binary value was stored.
                    double outcome = rs.getInt("outcome");
                    
                    observations.add(new Observation(features, outcome));
                }
            }
            
            LOGGER.debug("Loaded {} observations for tracker: {}", observations.size(), trackerType);
            
        } catch (SQLException | JsonProcessingException e) {
            LOGGER.error("Error loading observations for tracker: {}", trackerType, e);
            throw new AppException("Error loading ML observations", e);
        }
        
        return observations;
    }
    
    @Override
    public void saveState(String trackerType, Map<String, Object> state) {
        // INSERT OR REPLACE deletes and re-inserts a row that clashes on a unique key, so the
        // table keeps one row per tracker only when tracker_type is unique; updated_at comes from
        // the database clock.
        String sql = """
                INSERT OR REPLACE INTO ml_tracker_state (tracker_type, state_data, updated_at)
                VALUES (?, ?, CURRENT_TIMESTAMP)
                """;
        
        try (Connection conn = Access.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, trackerType);
            // The whole map becomes one JSON object, and a value Jackson cannot serialise makes
            // the call fail with AppException.
            stmt.setString(2, MAPPER.writeValueAsString(state));
            stmt.executeUpdate();
            LOGGER.debug("Saved state for tracker: {}", trackerType);
            
        } catch (SQLException | JsonProcessingException e) {
            LOGGER.error("Error saving state for tracker: {}", trackerType, e);
            throw new AppException("Error saving ML tracker state", e);
        }
    }
    
    @Override
    public Map<String, Object> loadState(String trackerType) {
        String sql = """
                SELECT state_data
                FROM ml_tracker_state
                WHERE tracker_type = ?
                """;
        
        try (Connection conn = Access.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, trackerType);
            
            try (ResultSet rs = stmt.executeQuery()) {
                // Only the first matching row is read.
                if (rs.next()) {
                    String stateJson = rs.getString("state_data");
                    // Jackson parses into its default types, so numbers come back as Integer, Long
                    // or Double and arrays as lists, not necessarily the types that were saved.
                    Map<String, Object> state = MAPPER.readValue(stateJson,
                            new TypeReference<Map<String, Object>>() {});
                    LOGGER.debug("Loaded state for tracker: {}", trackerType);
                    return state;
                }
            }
            
        } catch (SQLException | JsonProcessingException e) {
            LOGGER.error("Error loading state for tracker: {}", trackerType, e);
            throw new AppException("Error loading ML tracker state", e);
        }
        
        // A tracker with no saved state gets an empty, modifiable map, not null.
        return new HashMap<>(); // Return empty map if no state found
    }
    
    @Override
    public void pruneObservations(String trackerType, int keepCount) {
        // The subquery picks the keepCount newest ids for the tracker, and every other row for
        // that tracker is deleted; a keepCount of 0 deletes all of its rows.
        var sql = """
                DELETE FROM ml_observation
                WHERE tracker_type = ?
                AND id NOT IN (
                    SELECT id FROM ml_observation
                    WHERE tracker_type = ?
                    ORDER BY created_at DESC
                    LIMIT ?
                )
                """;
        
        try (Connection conn = Access.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setString(1, trackerType);
            // The tracker type is bound twice because it filters both the outer delete and the
            // subquery.
            stmt.setString(2, trackerType); // Same value for subquery
            stmt.setInt(3, keepCount);
            
            int deleted = stmt.executeUpdate();
            LOGGER.debug("Pruned {} old observations for tracker: {}", deleted, trackerType);
            
        } catch (SQLException e) {
            LOGGER.error("Error pruning observations for tracker: {}", trackerType, e);
            throw new AppException("Error pruning ML observations", e);
        }
    }
    
    /**
     * Get count of observations for a tracker
     */
    public int getObservationCount(String trackerType) {
        var sql = """
                SELECT COUNT(*) as count
                FROM ml_observation
                WHERE tracker_type = ?
                """;
        
        try (Connection conn = Access.getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, trackerType);
                
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt("count");
                    }
                }
            }
        } catch (SQLException e) {
            // A database error is logged and reported as 0, which looks the same as a tracker with
            // no observations.
            LOGGER.error("Error counting observations for tracker: {}", trackerType, e);
        }
        
        return 0;
    }
}
