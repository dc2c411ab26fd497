/*
 * Turns an ActivityContext into zero to four encouragement strings. selectMessages tests the
 * triggers in a fixed order (new DXCC, long distance, daily milestone, contest rate) and adds one
 * message for each trigger that applies. The general high-activity message is only a fallback when
 * nothing else was added. Each trigger calls a private selector that formats five localized
 * templates with the triggering value and returns one of them, picked by the shared static Random.
 */
package uk.co.ralsavik.picondo.model.ai.encourage;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import uk.co.ralsavik.picondo.view.util.I18NUtils;

/**
 * Generates encouragement messages for ham radio operators.
 *
 * <p>Messages are context-aware and chosen at random from localized variants.</p>
 */
public class EncouragementMessage {

    /**
     * Created without a seed, so the chosen variant differs from run to run; the same instance is
     * used by every selector.
     */
    private static final Random RANDOM = new Random();

    /**
     * Selects appropriate encouragement messages based on context.
     *
     * @param context The current activity context.
     * @return A list of relevant encouragement messages (may be empty).
     */
    public static List<String> selectMessages(ActivityContext context) {
        // The order of the adds below sets the order in which callers receive the messages.
        List<String> messages = new ArrayList<>();

        // New DXCC entity - highest priority
        if (context.getNewDxcc() != null) {
            // The DXCC string is only checked for null, so an empty string still triggers this
            // message.
            messages.add(selectNewDxccMessage(context.getNewDxcc()));
        }

        // Long distance contact - high priority
        if (context.getLongDistance() > 0) {
            // Any positive distance triggers this message; zero or a negative value skips it.
            messages.add(selectLongDistanceMessage(context.getLongDistance()));
        }

        // Daily milestones
        if (isDailyMilestone(context.getQsosToday())) {
            // Matches exact counts only: 25 QSOs today adds a message, but 26 does not.
            messages.add(selectMilestoneMessage(context.getQsosToday()));
        }

        // Contest mode activity
        if (context.isContestMode() && context.getQsosInLastHour() > 10) {
            // The check is strictly greater than 10: eleven QSOs in the last hour qualify, and ten
            // do not.
            messages.add(selectContestMessage(context.getQsosInLastHour()));
        }

        // High activity general
        if (messages.isEmpty() && context.getQsosInLastHour() > 10) {
            // With contest mode on and 12 QSOs in the hour, the contest message is added and this
            // fallback is skipped; with contest mode off and nothing else added, the same 12 QSOs
            // produce this message.
            messages.add(selectHighActivityMessage(context.getQsosInLastHour()));
        }

        return messages;
    }

    private static boolean isDailyMilestone(int qsosToday) {
        // Past 100 QSOs in a day no further milestone fires.
        return qsosToday == 10 || qsosToday == 25 || qsosToday == 50
            || qsosToday == 75 || qsosToday == 100;
    }

    private static String selectNewDxccMessage(String dxcc) {
        List<String> messages = new ArrayList<>();
        // All five templates are fetched and formatted before one is chosen, so each template must
        // accept a single string argument.
        messages.add(String.format(I18NUtils.get(
                "ai.encourage.new_dxcc.1"), dxcc));
        messages.add(String.format(I18NUtils.get(
                "ai.encourage.new_dxcc.2"), dxcc));
        messages.add(String.format(I18NUtils.get(
                "ai.encourage.new_dxcc.3"), dxcc));
        messages.add(String.format(I18NUtils.get(
                "ai.encourage.new_dxcc.4"), dxcc));
        messages.add(String.format(I18NUtils.get(
                "ai.encourage.new_dxcc.5"), dxcc));
        // nextInt(5) yields 0 to 4 with equal chance, so each variant is returned about a fifth of
        // the time.
        return messages.get(RANDOM.nextInt(messages.size()));
    }

    private static String selectLongDistanceMessage(int distance) {
        List<String> messages = new ArrayList<>();
        // The distance is passed as an int, so a template with a floating-point specifier would
        // make String.format throw.
        messages.add(String.format(I18NUtils.get(
                "ai.encourage.long_dx.1"), distance));
        messages.add(String.format(I18NUtils.get(
                "ai.encourage.long_dx.2"), distance));
        messages.add(String.format(I18NUtils.get(
                "ai.encourage.long_dx.3"), distance));
        messages.add(String.format(I18NUtils.get(
                "ai.encourage.long_dx.4"), distance));
        messages.add(String.format(I18NUtils.get(
                "ai.encourage.long_dx.5"), distance));
        return messages.get(RANDOM.nextInt(messages.size()));
    }

    private static String selectContestMessage(int qsosLastHour) {
        List<String> messages = new ArrayList<>();
        // The hourly count is the only format argument here and in the pileup templates below.
        messages.add(String.format(I18NUtils.get(
                "ai.encourage.contest_rate.1"), qsosLastHour));
        messages.add(String.format(I18NUtils.get(
                "ai.encourage.contest_rate.2"), qsosLastHour));
        messages.add(String.format(I18NUtils.get(
                "ai.encourage.contest_rate.3"), qsosLastHour));
        messages.add(String.format(I18NUtils.get(
                "ai.encourage.contest_rate.4"), qsosLastHour));
        messages.add(String.format(I18NUtils.get(
                "ai.encourage.contest_rate.5"), qsosLastHour));
        return messages.get(RANDOM.nextInt(messages.size()));
    }

    private static String selectHighActivityMessage(int qsosLastHour) {
        List<String> messages = new ArrayList<>();
        messages.add(String.format(I18NUtils.get(
                "ai.encourage.pileup.1"), qsosLastHour));
        messages.add(String.format(I18NUtils.get(
                "ai.encourage.pileup.2"), qsosLastHour));
        messages.add(String.format(I18NUtils.get(
                "ai.encourage.pileup.3"), qsosLastHour));
        messages.add(String.format(I18NUtils.get(
                "ai.encourage.pileup.4"), qsosLastHour));
        messages.add(String.format(I18NUtils.get(
                "ai.encourage.pileup.5"), qsosLastHour));
        return messages.get(RANDOM.nextInt(messages.size()));
    }

    private static String selectMilestoneMessage(int qsos) {
        List<String> messages = new ArrayList<>();
        // The count is always one of the five milestone values, because this is called only after
        // isDailyMilestone passes.
        messages.add(String.format(I18NUtils.get(
                "ai.encourage.qsos_today.1"), qsos));
        messages.add(String.format(I18NUtils.get(
                "ai.encourage.qsos_today.2"), qsos));
        messages.add(String.format(I18NUtils.get(
                "ai.encourage.qsos_today.3"), qsos));
        messages.add(String.format(I18NUtils.get(
                "ai.encourage.qsos_today.4"), qsos));
        messages.add(String.format(I18NUtils.get(
                "ai.encourage.qsos_today.5"), qsos));
        return messages.get(RANDOM.nextInt(messages.size()));
    }
}
