/*
 * Storage contract for learning data, keyed by a tracker type string: observations are saved,
 * loaded up to a limit and pruned to a kept count, and each tracker's state is saved and loaded as
 * one map.
 */
package uk.co.ralsavik.picondo.model.ai.core;

import java.util.List;
import java.util.Map;

public interface MLRepository {
    
    public void saveObservation(String trackerType, double[] features, double outcome);
    
    public List<Observation> loadObservations(String trackerType, int limit);
    
    public void saveState(String trackerType, Map<String, Object> state);
    
    public Map<String, Object> loadState(String trackerType);
    
    public void pruneObservations(String trackerType, int keepCount);
    
    /**
     * Pairs one feature vector with its outcome, holding the array as given without copying it.
     */
    class Observation {
        private final double[] features;
        private final double outcome;
        
        public Observation(double[] features, double outcome) {
            this.features = features;
            this.outcome = outcome;
        }
        
        public double[] getFeatures() { return features; }
        public double getOutcome() { return outcome; }
    }
}
