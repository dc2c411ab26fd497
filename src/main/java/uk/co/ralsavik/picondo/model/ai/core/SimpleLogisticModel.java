/*
 * Logistic-regression classifier that holds up to 500 recent observations and, once it has at
 * least minObservations, refits from scratch on each new one. learn and loadObservations fill the
 * parallel observations and outcomes lists, trim the oldest entries and call retrain. retrain
 * standardises the features, runs batch gradient descent and then sets mean, scale and weights
 * together, which predict reads.
 */
package uk.co.ralsavik.picondo.model.ai.core;

import java.util.ArrayList;
import java.util.List;

public class SimpleLogisticModel implements PredictionModel {

	private static final int MAX_OBSERVATIONS = 500;
    private static final int MAX_ITERATIONS = 300;
    private static final double L2 = 0.001;

    /**
     * Parallel lists: index i in each describes the same sample, oldest first, and every change
     * keeps their sizes equal.
     */
    private final List<double[]> observations = new ArrayList<>();
    private final List<Integer> outcomes = new ArrayList<>();

    private final int minObservations;

    private double[] weights;
    private double[] mean;
    private double[] scale;

    public SimpleLogisticModel(int minObservations) {
        this.minObservations = minObservations;
    }

    @Override
    public void learn(double[] features, double outcome) {
        observations.add(features.clone());
        // Outcomes are kept as 0 or 1, and only values strictly above 0.5 count as 1.
        outcomes.add(outcome > 0.5 ? 1 : 0);
        
        trimToLimit();
        
        if (observations.size() >= minObservations) {
            retrain();
        }
    }

    @Override
    public double predict(double[] features) {
        // Returns 0.5 until a fit exists; a vector shorter than the fitted mean throws inside the
        // try and also yields 0.5.
        if (!isReady()) {
            return 0.5;
        }

        try {
            double z = weights[0];
            for (int j = 0; j < mean.length; j++) {
                z += weights[j + 1] * ((features[j] - mean[j]) / scale[j]);
            }
            double p = 1.0 / (1.0 + Math.exp(-z));
            // The probability is reduced to two levels: 0.7 at or above 0.5, otherwise 0.3.
            return p >= 0.5 ? 0.7 : 0.3;
        } catch (Exception e) {
            return 0.5;
        }
    }

    @Override
    public boolean isReady() {
        return weights != null && observations.size() >= minObservations;
    }

    @Override
    public void reset() {
        observations.clear();
        outcomes.clear();
        weights = null;
        mean = null;
        scale = null;
    }

    @Override
    public void loadObservations(List<ObservationData> observationData) {
        observations.clear();
        outcomes.clear();
        
        for (ObservationData data : observationData) {
            observations.add(data.getFeatures().clone());
            outcomes.add(data.getOutcome() > 0.5 ? 1 : 0);
        }
        
        trimToLimit();
        
        if (observations.size() >= minObservations) {
            retrain();
        }
    }

    @Override
    public List<ObservationData> getObservations() {
        List<ObservationData> result = new ArrayList<>();
        for (int i = 0; i < observations.size(); i++) {
            result.add(new ObservationData(observations.get(i).clone(), outcomes.get(i)));
        }
        return result;
    }

    /**
     * Removes the oldest entries from the front of both lists: with 503 held, excess is 3 and
     * entries 0 to 2 go.
     */
    private void trimToLimit() {
        final int excess = observations.size() - MAX_OBSERVATIONS;
        
        if (excess > 0) {
            observations.subList(0, excess).clear();
            outcomes.subList(0, excess).clear();
        }
    }

    private void retrain() {
        try {
            final int n = observations.size();

            int positives = 0;
            for (final int y : outcomes) positives += y;
            // With only one class present the fit is skipped and any earlier weights stay in
            // place.
            if (positives == 0 || positives == n) return;

            final int d = observations.get(0).length;

            // Mean / scale
            double[] m = new double[d];
            double[] s = new double[d];

            for (double[] row : observations) {
                for (int j = 0; j < d; j++) m[j] += row[j];
            }
            for (int j = 0; j < d; j++) m[j] /= n;

            for (double[] row : observations) {
                for (int j = 0; j < d; j++) {
                    final double diff = row[j] - m[j];
                    s[j] += diff * diff;
                }
            }

            for (int j = 0; j < d; j++) {
                // Uses the population standard deviation, and a constant feature gets scale 1.0 so
                // the division stays finite.
                final double std = Math.sqrt(s[j] / n);
                s[j] = std > 1e-12 ? std : 1.0;
            }

            // Standardised matrix
            double[][] x = new double[n][d];
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < d; j++) {
                    x[i][j] = (observations.get(i)[j] - m[j]) / s[j];
                }
            }

            // Weights
            double[] w = new double[d + 1];
            // The step size shrinks as features are added: with 3 features it is 4 / 4 = 1.0.
            final double learningRate = 4.0 / (d + 1);

            for (int iter = 0; iter < MAX_ITERATIONS; iter++) {
                double[] grad = new double[d + 1];

                for (int i = 0; i < n; i++) {
                    double z = w[0];
                    for (int j = 0; j < d; j++) z += w[j + 1] * x[i][j];

                    final double p = 1.0 / (1.0 + Math.exp(-z));
                    final double err = p - outcomes.get(i);

                    grad[0] += err;
                    for (int j = 0; j < d; j++) {
                        grad[j + 1] += err * x[i][j];
                    }
                }

                // Intercept (no L2)
                w[0] -= learningRate * grad[0] / n;

                // Coefficients (L2)
                for (int j = 1; j <= d; j++) {
                    w[j] -= learningRate * (
                            (grad[j] / n) + (L2 * w[j])
                    );
                }
            }

            // A fit with any NaN or infinite weight is dropped, so predict keeps the last finite
            // model.
            for (double v : w) {
                if (!Double.isFinite(v)) return;
            }

            // All three are set only after a complete finite fit, so they always come from the
            // same fit.
            mean = m;
            scale = s;
            weights = w;

        } catch (Exception e) {
            // Keep previous weights
        }
    }

    public int getObservationCount() { return observations.size(); }
}
