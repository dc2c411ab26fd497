/*
 * Maps a subject to a numeric feature vector of a declared length.
 */
package uk.co.ralsavik.picondo.model.ai.core;

public interface FeatureExtractor<T> {
    
    double[] extract(T subject);
    
    int getFeatureCount();
}
