package uk.co.ralsavik.picondo.model.ai.encourage;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.ai.core.MLRepository;
import uk.co.ralsavik.picondo.model.ai.core.MLRepositoryAccess;
import uk.co.ralsavik.picondo.model.ai.core.PredictionModel;
import uk.co.ralsavik.picondo.model.ai.core.SimpleLogisticModel;

/**
 * Main controller for ham encouragement assistance.
 *
 * <p>Tracks activity patterns and learns when to show encouragement messages.
 * Shows messages based on heuristics until the model is ready,
 * then based on the model's predicted probability.</p>
 */
public class EncouragementTracker {

    private static final Logger LOGGER = LogManager.getLogger();

    // Configuration
    private static final double PROBABILITY_THRESHOLD = 0.6; // Show when probability >= 60%
    /**
     * The counter is incremented before this check. After a message, the fifth following call is
     * the first that can show another, because counter 5 is not < 5.
     */
    private static final int MIN_QSOS_BETWEEN_MESSAGES = 5;
    private static final String TRACKER_TYPE = "encouragement";
    /**
     * Caps both how many observations are loaded into the model and how many stay stored after
     * pruning.
     */
    private static final int MAX_STORED_OBSERVATIONS = 500;

    private final PredictionModel model;
    private final ActivityFeatureExtractor featureExtractor;
    private final MLRepository repository;

    private int qsosSinceLastMessage;
    /**
     * Null means no message has been shown yet, so only the QSO gap applies.
     */
    private LocalDateTime lastMessageTime;
    /**
     * Not persisted. Each new tracker starts counting toward the next periodic prune from zero.
     */
    private int recordedSincePrune;

    /**
     * Creates a new encouragement tracker with default settings.
     */
    public EncouragementTracker() {
        this(new MLRepositoryAccess());
    }

    /**
     * Creates a new encouragement tracker with custom repository.
     *
     * @param repository The repository for persistence.
     */
    public EncouragementTracker(MLRepository repository) {
        this.model = new SimpleLogisticModel(20);
        this.featureExtractor = new ActivityFeatureExtractor();
        this.repository = repository;
        this.qsosSinceLastMessage = 0;

        // Load persisted data
        loadFromDatabase();
        // Loading has already read at most MAX_STORED_OBSERVATIONS, so this prune only trims
        // storage and leaves the loaded model unchanged.
        pruneObservations();
    }

    /**
     * Checks if encouragement should be shown based on current context.
     *
     * @param context The current activity context.
     * @return List of encouragement messages to display (empty if none).
     */
    public List<String> checkForEncouragement(ActivityContext context) {
        // Counted on every call, including calls suppressed by the gaps below.
        qsosSinceLastMessage++;

        // Don't spam - enforce minimum gap between messages
        if (qsosSinceLastMessage < MIN_QSOS_BETWEEN_MESSAGES) {
            return List.of();
        }

        // Don't show more than once per 10 minutes
        if (lastMessageTime != null) {
            // Times are taken in UTC and compared as LocalDateTime, so the persisted value is
            // assumed to be UTC as well. toMinutes() truncates, so 9 min 59 s counts as 9 and is
            // still suppressed. A stored time in the future gives a negative gap and also
            // suppresses.
            long minutesSince = Duration.between(
                    lastMessageTime, LocalDateTime.now(ZoneOffset.UTC)).toMinutes();
            if (minutesSince < 10) {
                return List.of();
            }
        }

        // Extract features and get prediction
        double[] features = featureExtractor.extract(context);
        // The prediction is computed and logged even while the model is not ready and the result
        // goes unused.
        double probability = model.predict(features);

        LOGGER.debug("Encouragement probability: {}", probability);

        // Fall back to heuristics until the model is ready
        if (!model.isReady()) {
            if (shouldShowByHeuristic(context)) {
                lastMessageTime = LocalDateTime.now(ZoneOffset.UTC);
                qsosSinceLastMessage = 0;
                saveState();
                // Both paths reset and save the gap state before returning, whether or not
                // selectMessages finds any message for this context.
                return EncouragementMessage.selectMessages(context);
            }
            return List.of();
        }

        // The threshold is inclusive: a probability of exactly 0.6 shows messages.
        if (probability >= PROBABILITY_THRESHOLD) {
            lastMessageTime = LocalDateTime.now(ZoneOffset.UTC);
            qsosSinceLastMessage = 0;
            saveState();
            return EncouragementMessage.selectMessages(context);
        }

        return List.of();
    }

    /**
     * Records that an encouragement message was shown to the user.
     *
     * <p><strong>Important:</strong> Call this method ONLY when user-facing messages are actually
     * displayed.</p>
     *
     * @param context The context when the message was shown.
     */
    public void recordMessageShown(ActivityContext context) {
        double[] features = featureExtractor.extract(context);
        // Only positive outcomes are recorded here, so every observation this method stores has
        // outcome 1.0.
        double outcome = 1.0; // Message was shown

        // Train the model
        model.learn(features, outcome);

        // Persist to database
        try {
            // The model has already learned from this observation. A failed save leaves memory and
            // storage out of step and does not advance the prune counter.
            repository.saveObservation(TRACKER_TYPE, features, outcome);

            // Prune periodically (every 50 observations)
            recordedSincePrune++;
            // Every 50 successful saves, storage is trimmed back to MAX_STORED_OBSERVATIONS.
            if (recordedSincePrune >= 50) {
                recordedSincePrune = 0;
                pruneObservations();
            }

            LOGGER.debug("Recorded message shown (total observations: {})",
                    model instanceof SimpleLogisticModel
                            ? ((SimpleLogisticModel) model).getObservationCount()
                            : "unknown");
        } catch (Exception e) {
            LOGGER.error("Failed to persist observation", e);
        }

        // Runs even when persisting the observation failed. saveState handles its own errors.
        saveState();
    }

    private boolean shouldShowByHeuristic(ActivityContext context) {
        // New DXCC - always show
        if (context.getNewDxcc() != null) {
            return true;
        }

        // Long distance contact - show
        if (context.getLongDistance() != 0) {
            return true;
        }

        // Daily milestones
        int qsos = context.getQsosToday();
        // Must stay in step with EncouragementMessage.isDailyMilestone.
        if (qsos == 10 || qsos == 25 || qsos == 50 || qsos == 75 || qsos == 100) {
            return true;
        }

        // High activity
        if (context.getQsosInLastHour() > 15) {
            // This is stricter than the >10 threshold used for the message text. Outside contest
            // mode, 11 to 15 QSOs in the last hour does not trigger on rate alone.
            return true;
        }

        // Contest mode with activity
        if (context.isContestMode() && context.getQsosInLastHour() > 10) {
            return true;
        }

        return false;
    }

    /**
     * Resets the tracker state and clears persisted data.
     */
    public void reset() {
        // In-memory state is cleared first, so it is reset even if the repository calls fail.
        // recordedSincePrune is left as is. If pruning throws, saveState is skipped and the stored
        // state keeps its old values.
        model.reset();
        qsosSinceLastMessage = 0;
        lastMessageTime = null;

        // Clear all persisted observations and state
        try {
            repository.pruneObservations(TRACKER_TYPE, 0);
            saveState();
            LOGGER.info("Encouragement tracker reset (including database)");
        } catch (Exception e) {
            LOGGER.error("Failed to clear persisted observations", e);
        }
    }

    /**
     * Returns whether the tracker has enough observations to make predictions.
     *
     * @return true if model is trained and ready.
     */
    public boolean isModelReady() {
        return model.isReady();
    }

    /**
     * Returns the number of QSOs since the last encouragement message.
     */
    public int getQsosSinceLastMessage() {
        return qsosSinceLastMessage;
    }

    private void loadFromDatabase() {
        try {
            // Load observations
            List<MLRepository.Observation> observations =
                    repository.loadObservations(TRACKER_TYPE, MAX_STORED_OBSERVATIONS);
            // An empty result leaves the model untouched.
            if (!observations.isEmpty()) {
                // Convert to ObservationData
                List<PredictionModel.ObservationData> modelObservations = new ArrayList<>();
                for (MLRepository.Observation obs : observations) {
                    modelObservations.add(
                            new PredictionModel.ObservationData(obs.getFeatures(), obs.getOutcome()));
                }

                // Reverse to get oldest first (training order)
                Collections.reverse(modelObservations);

                model.loadObservations(modelObservations);
                LOGGER.debug("Loaded {} observations from database", observations.size());
            }

            // Load state
            Map<String, Object> state = repository.loadState(TRACKER_TYPE);
            // State values are read by key: the counter as any Number, and the time as the ISO
            // text written by saveState. A wrong type or unparsable text throws into the catch
            // below, after observations are already loaded into the model.
            if (!state.isEmpty()) {
                Number qsosSince = (Number) state.get("qsos_since_last_message");
                if (qsosSince != null) {
                    this.qsosSinceLastMessage = qsosSince.intValue();
                }

                String lastMessageStr = (String) state.get("last_message_time");
                if (lastMessageStr != null) {
                    this.lastMessageTime = LocalDateTime.parse(lastMessageStr);
                }

                LOGGER.debug("Loaded tracker state from database");
            }
        } catch (Exception e) {
            LOGGER.error("Failed to load from database, starting fresh", e);
        }
    }

    private void pruneObservations() {
        try {
            repository.pruneObservations(TRACKER_TYPE, MAX_STORED_OBSERVATIONS);
        } catch (Exception e) {
            LOGGER.error("Failed to prune observations", e);
        }
    }

    private void saveState() {
        try {
            Map<String, Object> state = new HashMap<>();
            state.put("qsos_since_last_message", qsosSinceLastMessage);
            // With no message yet, the time key is omitted rather than stored as null. Loading
            // treats a missing key as no previous message.
            if (lastMessageTime != null) {
                state.put("last_message_time", lastMessageTime.toString());
            }
            repository.saveState(TRACKER_TYPE, state);
        } catch (Exception e) {
            LOGGER.error("Failed to save tracker state", e);
        }
    }
}
