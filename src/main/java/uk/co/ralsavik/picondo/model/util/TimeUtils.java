package uk.co.ralsavik.picondo.model.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.format.TextStyle;
import java.util.Locale;

import javafx.util.StringConverter;

import uk.co.ralsavik.picondo.view.util.I18NUtils;

public class TimeUtils {

    /**
     * DateTimeFormatter is immutable, so these shared static instances can be used from any
     * thread.
     */
    public static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    public static final DateTimeFormatter fullDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    public static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    public static final DateTimeFormatter customDateFormatter = DateTimeFormatter.ofPattern("yyyyMMdd");
    public static final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm");
    public static final DateTimeFormatter fullTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss");
    /**
     * There are no fractional seconds or offset, so text carrying them will not parse with this
     * formatter.
     */
    public static final DateTimeFormatter isoDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Checks if the given LocalDateTime falls within today's date interval
     * @param dt The LocalDateTime to check
     * @return true if the date/time is within today's date interval, false otherwise
     */
    public static boolean isTodayInterval(LocalDateTime dt) {
        // dt is read as system-zone local time. atStartOfDay(zone) gives the first valid instant
        // of the day even when midnight falls in a DST gap. The interval is half-open, so next
        // midnight counts as tomorrow. A null dt throws NullPointerException.
        ZoneId zone = ZoneId.systemDefault();
        ZonedDateTime zdt = dt.atZone(zone);
        ZonedDateTime start = LocalDate.now(zone).atStartOfDay(zone);
        ZonedDateTime end = start.plusDays(1);
        return !zdt.isBefore(start) && zdt.isBefore(end);
    }

    /**
     * Checks if the given LocalDateTime falls within yesterday's date interval
     * @param dt The LocalDateTime to check
     * @return true if the date/time is within yesterday's date interval, false otherwise
     */
    public static boolean isYesterdayInterval(LocalDateTime dt) {
        // Same rules as isTodayInterval, one day earlier.
        ZoneId zone = ZoneId.systemDefault();
        ZonedDateTime zdt = dt.atZone(zone);
        ZonedDateTime startToday = LocalDate.now(zone).atStartOfDay(zone);
        ZonedDateTime startYesterd = startToday.minusDays(1);
        // Interval is [startYesterd, startToday)
        return !zdt.isBefore(startYesterd) && zdt.isBefore(startToday);
    }

    /**
     * Checks if the given LocalDateTime falls within the current UTC day's date interval
     * @param dt The LocalDateTime to check (treated as UTC)
     * @return true if the date/time is within today's UTC date interval, false otherwise
     */
    public static boolean isUTCTodayInterval(LocalDateTime dt) {
        // Get current date in UTC zone
        LocalDate utcNow = LocalDate.now(ZoneOffset.UTC);

        // Start and end of today in UTC
        ZonedDateTime startOfTodayUtc = utcNow.atStartOfDay(ZoneOffset.UTC);
        // dt is read as UTC whatever the system zone is. The interval is half-open, so 00:00
        // tomorrow UTC is excluded. A null dt throws NullPointerException.
        ZonedDateTime startOfTomorrowUtc = utcNow.plusDays(1).atStartOfDay(ZoneOffset.UTC);

        // Convert input LocalDateTime to an Instant in UTC for comparison
        Instant instant = dt.toInstant(ZoneOffset.UTC);

        // Check if the date falls within the UTC day interval
        return !instant.isBefore(startOfTodayUtc.toInstant()) && instant.isBefore(startOfTomorrowUtc.toInstant());
    }

    /**
     * Checks if the given LocalDateTime falls within yesterday's UTC date interval
     * @param dt The LocalDateTime to check (treated as UTC)
     * @return true if the date/time is within yesterday's UTC date interval, false otherwise
     */
    public static boolean isUTCYesterdayInterval(LocalDateTime dt) {
        // Get current date in UTC zone
        LocalDate utcNow = LocalDate.now(ZoneOffset.UTC);

        // Start and end of yesterday in UTC
        ZonedDateTime startOfYesterdayUtc = utcNow.minusDays(1).atStartOfDay(ZoneOffset.UTC);
        // The upper bound is exclusive, so 00:00 today UTC counts as today, not yesterday.
        ZonedDateTime startOfTodayUtc = utcNow.atStartOfDay(ZoneOffset.UTC);

        // Convert input LocalDateTime to an Instant in UTC for comparison
        Instant instant = dt.toInstant(ZoneOffset.UTC);

        // Check if the date falls within yesterday's UTC interval
        return !instant.isBefore(startOfYesterdayUtc.toInstant()) && instant.isBefore(startOfTodayUtc.toInstant());
    }

    /**
     * Checks if the given LocalDateTime falls within the last n days (in UTC)
     *
     * @param dateTime The LocalDateTime to be checked (assumed to be in UTC)
     * @param daysBack The number of days to include, counting today (1 = today only, 2 = today and yesterday, etc.)
     * @return true if the date falls within the last daysBack days in UTC, false otherwise
     */
    public static boolean isWithinDaysBack(LocalDateTime dateTime, int daysBack) {
        // Negative counts are rejected. A daysBack of 0 passes this check, but the interval start
        // then lands after its end, so it always returns false.
        if (dateTime == null || daysBack < 0) {
            return false;
        }

        // Get current date in UTC
        LocalDate today = LocalDate.now(ZoneOffset.UTC);

        // Start of the interval (daysBack - 1 days ago at 00:00:00)
        LocalDateTime startOfToday = today.atStartOfDay();
        // For example, daysBack 3 on day D covers D-2 00:00 through D 23:59:59.999999999 UTC.
        LocalDateTime startOfInterval = startOfToday.minusDays(daysBack - 1);

        // End of the interval (today at 23:59:59.999999999)
        LocalDateTime endOfInterval = startOfToday.plusDays(1).minusNanos(1);

        // Check if the dateTime falls within the interval
        return !dateTime.isBefore(startOfInterval) && !dateTime.isAfter(endOfInterval);
    }


    /**
     * Formats a LocalDateTime in UTC, using "Today" or "Yesterday" for respective dates
     * @param dateTime The LocalDateTime to format (treated as UTC)
     * @return A formatted string with "Today", "Yesterday", or the full date time
     */
    public static String getFormattedRecentDates(LocalDateTime dateTime) {
        // The time is shown as stored (UTC), not converted to local. A null dateTime throws
        // NullPointerException. Each check reads the clock separately.
        boolean today = isUTCTodayInterval(dateTime);
        boolean yesterday = isUTCYesterdayInterval(dateTime);

        if (today) {
            return I18NUtils.get("list.today") + " " + timeFormatter.format(dateTime.toLocalTime());
        } else if (yesterday) {
            return I18NUtils.get("list.yesterday") + " " + timeFormatter.format(dateTime.toLocalTime());
        } else {
            return dateTimeFormatter.format(dateTime);
        }
    }

    /**
     * Formats a LocalDate in UTC, prefixing "Today" or "Yesterday" for respective dates
     * @param date The LocalDate to format (treated as UTC date)
     * @return The date in the current locale's long format, prefixed with "Today" or "Yesterday" where applicable
     */
    public static String getFormattedRecentDates(LocalDate date) {
        // Only the date's start of day is tested, so any date other than today or yesterday in
        // UTC, including future ones, gets the plain long format.
        boolean today = isUTCTodayInterval(date.atStartOfDay());
        boolean yesterday = isUTCYesterdayInterval(date.atStartOfDay());

        if (today) {
            return I18NUtils.get("list.today") + ", " + formatDateToCurrentLocale(date); // For a date-only value, we can't add time
        } else if (yesterday) {
            return I18NUtils.get("list.yesterday") + ", " + formatDateToCurrentLocale(date); // For a date-only value, we can't add time
        } else {
            return formatDateToCurrentLocale(date);
        }
    }

    /**
     * Get the day of week for a LocalDate (e.g., "Monday")
     */
    public static String getDayOfWeek(LocalDate date) {
        // The day name follows the JVM default locale at call time.
        return date.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.getDefault());
    }

    /**
     * Format LocalDate according to current locale
     */
    public static String formatDateToCurrentLocale(LocalDate date) {
        Locale currentLocale = Locale.getDefault();
        // The formatter is rebuilt on each call so that a change to the default locale takes
        // effect. The LONG style text varies by locale.
        DateTimeFormatter formatter = DateTimeFormatter
                .ofLocalizedDate(FormatStyle.LONG)
                .withLocale(currentLocale);

        return date.format(formatter);
    }

    /**
     * Converts a UTC LocalDateTime to local time for display purposes
     *
     * @param utcDateTime LocalDateTime in UTC timezone
     * @return LocalDateTime converted to system's default timezone
     */
    public static LocalDateTime getLocalDateTimeFromUTC(LocalDateTime utcDateTime) {
        // First mark the input as belonging to UTC
        ZonedDateTime utcZoned = utcDateTime.atZone(ZoneOffset.UTC);

        // Then convert to system default timezone
        ZonedDateTime localZoned = utcZoned.withZoneSameInstant(ZoneId.systemDefault());

        // Return just the local LocalDateTime portion
        return localZoned.toLocalDateTime();
    }

    /**
     * Returns the current date and time in UTC
     *
     * @return ZonedDateTime for now in the UTC timezone
     */
    public static ZonedDateTime getUTCZonedDateTime() {
        // Get current date and time using your local system clock (which may be in a non-UTC timezone)
        LocalDate localDate = LocalDate.now();
        LocalTime localTime = LocalTime.now();

        // Combine date and time into a LocalDateTime object
        LocalDateTime localDateTime = LocalDateTime.of(localDate, localTime);

        // Assign it the system's default timezone (whatever your host timezone is set to)
        ZoneId systemZone = ZoneId.systemDefault();
        // In a DST overlap atZone takes the earlier offset, and in a gap it shifts forward by the
        // gap length.
        ZonedDateTime zonedDateTime = localDateTime.atZone(systemZone);

        // Convert to UTC timezone
        return zonedDateTime.withZoneSameInstant(ZoneOffset.UTC);
    }

    /**
     * Custom converter for LocalDate and ISO format (YYYY-MM-DD)
     */
    public static class IsoDateConverter extends StringConverter<LocalDate> {
        /**
         * ISO_LOCAL_DATE expects yyyy-MM-dd, with an optional leading sign for years beyond four
         * digits.
         */
        private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE;

        @Override
        public String toString(LocalDate date) {
            return date != null ? FORMATTER.format(date) : "";
        }

        @Override
        public LocalDate fromString(String string) {
            // Null and "" both map to null, matching toString's "" for null. Any other text that
            // does not parse, including whitespace only, throws DateTimeParseException.
            return string != null && !string.isEmpty() ? LocalDate.parse(string, FORMATTER) : null;
        }
    }

}
