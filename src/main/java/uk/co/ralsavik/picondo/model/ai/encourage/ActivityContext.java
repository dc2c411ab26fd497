package uk.co.ralsavik.picondo.model.ai.encourage;

import java.time.LocalDateTime;

/**
 * Captures the current ham radio operating context for encouragement decisions.
 *
 * <p>This context aggregates information about current activity patterns,
 * time of day, and QSO characteristics that may warrant encouragement messages.</p>
 */
public class ActivityContext {

    /**
     * Immutable snapshot. Every value comes from the builder unchanged, with no range or
     * consistency checks.
     */
    private final int qsosInLastHour;
    private final int qsosToday;
    private final int hourOfDay;
    private final int dayOfWeek;
    private final int minutesSinceLastQSO;
    private final boolean isContestMode;
    private final int totalQSOs;
    /**
     * Zero means no notable contact. The message selector and the feature extractor both treat
     * only a positive value as notable.
     */
    private final int longDistance;
    /**
     * Null means no new entity has been worked. Any non-null value counts as a new DXCC.
     */
    private final String newDxcc;

    private ActivityContext(Builder builder) {
        this.qsosInLastHour = builder.qsosInLastHour;
        this.qsosToday = builder.qsosToday;
        this.hourOfDay = builder.hourOfDay;
        this.dayOfWeek = builder.dayOfWeek;
        this.minutesSinceLastQSO = builder.minutesSinceLastQSO;
        this.isContestMode = builder.isContestMode;
        this.totalQSOs = builder.totalQSOs;
        this.longDistance = builder.longDistance;
        this.newDxcc = builder.newDxcc;
    }

    /**
     * @return Number of QSOs logged in the last hour.
     */
    public int getQsosInLastHour() {
        return qsosInLastHour;
    }

    /**
     * @return Number of QSOs logged today.
     */
    public int getQsosToday() {
        return qsosToday;
    }

    /**
     * @return Current hour of day (0-23).
     */
    public int getHourOfDay() {
        return hourOfDay;
    }

    /**
     * @return Day of week (1=Monday, 7=Sunday).
     */
    public int getDayOfWeek() {
        return dayOfWeek;
    }

    /**
     * @return Minutes since the last QSO was logged.
     */
    public int getMinutesSinceLastQSO() {
        return minutesSinceLastQSO;
    }

    /**
     * @return Whether contest mode is currently active.
     */
    public boolean isContestMode() {
        return isContestMode;
    }

    /**
     * @return Total number of QSOs in the current log.
     */
    public int getTotalQSOs() {
        return totalQSOs;
    }

    /**
     * @return Distance of the last QSO if notable, 0 otherwise.
     */
    public int getLongDistance() {
        return longDistance;
    }

    /**
     * @return New DXCC entity worked (if applicable), null otherwise.
     */
    public String getNewDxcc() {
        return newDxcc;
    }

    /**
     * Creates a new builder for constructing ActivityContext instances.
     *
     * @return A new Builder instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for ActivityContext instances.
     */
    public static class Builder {
        /**
         * Unset fields keep Java defaults of 0, false and null, which downstream code reads as
         * nothing notable. An unset dayOfWeek stays 0, which is outside the documented 1-7 range.
         */
        private int qsosInLastHour;
        private int qsosToday;
        private int hourOfDay;
        private int dayOfWeek;
        private int minutesSinceLastQSO;
        private boolean isContestMode;
        private int totalQSOs;
        private int longDistance;
        private String newDxcc;

        public Builder qsosInLastHour(int qsosInLastHour) {
            this.qsosInLastHour = qsosInLastHour;
            return this;
        }

        public Builder qsosToday(int qsosToday) {
            this.qsosToday = qsosToday;
            return this;
        }

        public Builder hourOfDay(int hourOfDay) {
            this.hourOfDay = hourOfDay;
            return this;
        }

        public Builder dayOfWeek(int dayOfWeek) {
            this.dayOfWeek = dayOfWeek;
            return this;
        }

        public Builder minutesSinceLastQSO(int minutesSinceLastQSO) {
            this.minutesSinceLastQSO = minutesSinceLastQSO;
            return this;
        }

        public Builder isContestMode(boolean isContestMode) {
            this.isContestMode = isContestMode;
            return this;
        }

        public Builder totalQSOs(int totalQSOs) {
            this.totalQSOs = totalQSOs;
            return this;
        }

        public Builder longDistance(int longDistance) {
            this.longDistance = longDistance;
            return this;
        }

        public Builder newDxcc(String newDxcc) {
            this.newDxcc = newDxcc;
            return this;
        }

        /**
         * Sets time-based fields from the current time.
         *
         * @param now The current time.
         * @return This builder for chaining.
         */
        public Builder fromCurrentTime(LocalDateTime now) {
            // This overwrites any hourOfDay or dayOfWeek set earlier, so call order decides which
            // values win. The caller's LocalDateTime sets the zone, and getValue() gives Monday=1
            // through Sunday=7.
            this.hourOfDay = now.getHour();
            this.dayOfWeek = now.getDayOfWeek().getValue();
            return this;
        }

        /**
         * Builds the ActivityContext instance.
         *
         * @return A new ActivityContext instance.
         */
        public ActivityContext build() {
            // The builder is not reset, so it can build further instances with the same values.
            return new ActivityContext(this);
        }
    }
}
