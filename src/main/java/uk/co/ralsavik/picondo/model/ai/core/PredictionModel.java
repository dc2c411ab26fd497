/*
 * Contract for a binary-outcome predictor that learns one observation at a time, scores a feature
 * vector, reports whether it has enough data to do so, and can export and reload its observations
 * so they can be persisted.
 */
package uk.co.ralsavik.picondo.model.ai.core;

import java.util.List;

public interface PredictionModel {
    
        void learn(double[] features, double outcome);
        
        double predict(double[] features);
        
        boolean isReady();
        
        void reset();
        
        // State persistence
        void loadObservations(List<ObservationData> observations);
        List<ObservationData> getObservations();
        
        public class ObservationData {
            private final double[] features;
            private final double outcome;
            
            public ObservationData(double[] features, double outcome) {
                this.features = features;
                this.outcome = outcome;
            }
            
            public double[] getFeatures() { return features; }
            public double getOutcome() { return outcome; }
        }
    }
