package com.brivirix.hd3.domain.utils;

import com.brivirix.hd3.LogTimber;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The date-times of ActiveSync, always UTC: the compact form of iCalendar (RFC 2445) used by
 * calendar data, {@code yyyyMMdd'T'HHmmss'Z'}, and the extended form of the Email class,
 * {@code yyyy-MM-dd'T'HH:mm:ss.SSS'Z'} (RFC 3339, which may also carry an offset).
 */
public final class DateTimeUtils {

    private static final String TAG = "DateTimeUtils";

    private static final DateTimeFormatter COMPACT =
            DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);

    /** Either form: date, optional time with optional fraction, optional Z or offset. */
    private static final Pattern DATE_TIME = Pattern.compile(
            "(\\d{4})-?(\\d{2})-?(\\d{2})(?:[T ](\\d{2}):?(\\d{2})(?::?(\\d{2})(?:[.,](\\d+))?)?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?",
            Pattern.CASE_INSENSITIVE);

    private DateTimeUtils() {
    }

    /** An RFC 3339 date-time as the compact RFC 2445 UTC form; null when there is none. */
    public static String convert3339to2445(String date) {
        Long millis = parse(date, false);
        // The compact form has no fraction, so milliseconds are dropped and the instant is written
        // in UTC.
        return millis == null ? null : COMPACT.format(Instant.ofEpochMilli(millis));
    }

    /** An extended Email date-time as the compact calendar form; null when there is none. */
    public static String convertEmailDateTimeToCalendarDateTime(String date) {
        return convert3339to2445(date);
    }

    /** An Email date-time as milliseconds since the epoch, to the second; 0 when there is none. */
    public static long parseEmailDateTimeToMillis(String date) {
        Long millis = parse(date, false);
        return millis == null ? 0L : millis;
    }

    /** An Email date-time as milliseconds since the epoch, keeping its milliseconds; 0 when there is none. */
    public static long parseEmailDateTimeMillisToMillis(String date) {
        Long millis = parse(date, true);
        return millis == null ? 0L : millis;
    }

    /**
     * Reads either form (a time without zone counts as UTC). Returns null for an empty or
     * malformed value.
     */
    private static Long parse(String date, boolean keepMillis) {
        if (date == null || date.trim().isEmpty()) {
            return null;
        }
        // The whole trimmed value must match; any trailing text makes it malformed.
        Matcher m = DATE_TIME.matcher(date.trim());
        if (!m.matches()) {
            LogTimber.tag(TAG).w("not a date-time: %s", date);
            return null;
        }
        // LocalDateTime.of and ZoneOffset.of throw for out-of-range fields, such as month 13 or
        // offset +19:00; these count as malformed.
        try {
            int nanos = 0;
            // Without keepMillis the fraction is ignored, so the result is whole seconds.
            if (keepMillis && m.group(7) != null) {
                // The fraction is padded or cut to three digits: .5 gives 500 ms, .123456 gives
                // 123 ms.
                nanos = Integer.parseInt((m.group(7) + "000").substring(0, 3)) * 1_000_000;
            }
            LocalDateTime local = LocalDateTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)), number(m.group(4)), number(m.group(5)), number(m.group(6)), nanos);
            String zone = m.group(8);
            // A bare hour offset is used as is; otherwise it is rewritten as +HH:MM, so +0530 and
            // +05:30 both become +05:30.
            ZoneOffset offset = (zone == null || zone.equalsIgnoreCase("Z")) ? ZoneOffset.UTC : ZoneOffset.of(
                    zone.length() == 3 ? zone : zone.substring(0, 3) + ":" + zone.substring(zone.length() - 2));
            return local.toInstant(offset).toEpochMilli();
        } catch (RuntimeException e) {
            LogTimber.tag(TAG).w("not a date-time: %s", date);
            return null;
        }
    }

    private static int number(String digits) {
        return digits == null ? 0 : Integer.parseInt(digits);
    }
}
