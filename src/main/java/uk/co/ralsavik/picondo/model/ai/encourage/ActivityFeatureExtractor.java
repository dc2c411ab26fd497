package uk.co.ralsavik.picondo.model.ai.encourage;

import uk.co.ralsavik.picondo.model.ai.core.FeatureExtractor;

/**
 * Extracts numerical features from ActivityContext for ML processing.
 *
 * <p>All features are normalized to 0.0-1.0 range.</p>
 */
public class ActivityFeatureExtractor implements FeatureExtractor<ActivityContext> {

    /**
     * Observations are persisted as these arrays. Changing the count or the index order changes
     * what stored rows mean.
     */
    private static final int FEATURE_COUNT = 9;

    /**
     * Extracts features from an ActivityContext into a normalized double array.
     *
     * Features:
     * 0: qsosInLastHour / 20 (normalized, capped at 1.0)
     * 1: qsosToday / 100 (normalized, capped at 1.0)
     * 2: hourOfDay / 24 (normalized)
     * 3: dayOfWeek / 7 (normalized)
     * 4: minutesSinceLastQSO / 60 (normalized, capped at 1.0)
     * 5: isContestMode (boolean as 0/1)
     * 6: log10(totalQSOs + 1) / 4 (log scale for large numbers, capped at 1.0)
     * 7: hasLongDistance (1 if notable distance, 0 otherwise)
     * 8: hasNewDxcc (1 if new DXCC worked, 0 otherwise)
     */
    @Override
    public double[] extract(ActivityContext context) {
        double[] features = new double[FEATURE_COUNT];

        // Recent activity features (normalized)
        features[0] = Math.min(context.getQsosInLastHour() / 20.0, 1.0);
        // Only the upper end is capped, so a negative count would give a negative feature.
        // Example: 50 QSOs today gives 0.5, and 250 gives 1.0.
        features[1] = Math.min(context.getQsosToday() / 100.0, 1.0);

        // Time of day and day of week (normalized 0-1)
        features[2] = context.getHourOfDay() / 24.0;
        // Hour 23 gives about 0.96, so feature 2 never reaches 1.0. Sunday (7) gives exactly 1.0.
        features[3] = context.getDayOfWeek() / 7.0;  // 1-7 -> 0-1

        // Gap since last QSO (normalized, capped at 60 minutes)
        features[4] = Math.min(context.getMinutesSinceLastQSO() / 60.0, 1.0);

        // Contest mode
        features[5] = context.isContestMode() ? 1.0 : 0.0;

        // Total log size (log scale, normalized)
        features[6] = Math.min(Math.log10(context.getTotalQSOs() + 1) / 4.0, 1.0);

        // Notable contacts
        features[7] = context.getLongDistance() > 0 ? 1.0 : 0.0;
        features[8] = context.getNewDxcc() != null ? 1.0 : 0.0;

        // Feature 6 example: 99 total QSOs gives log10(100)/4 = 0.5, and 9999 or more gives 1.0.
        return features;
    }

    @Override
    public int getFeatureCount() {
        return FEATURE_COUNT;
    }
}
