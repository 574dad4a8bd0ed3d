/*
 * Date helpers: day and timestamp strings, parsing of yyyy-MM-dd HH:mm:ss into Date, elapsed
 * minutes, and calendar arithmetic delegated to commons-lang DateUtils. Conversions use the JVM's
 * default time zone.
 */
package cn.gallatec.ott.util;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

public class DateUtil {

    /**
     * DateTimeFormatter is immutable and thread-safe, so one shared instance serves all calls.
     */
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * 今天 yyyy-MM-dd
     */
    public static String getDateStr() {
        return LocalDate.now().toString();
    }

    public static String getDateStr(Date date) {
        // Converts through the system zone, so the same instant can give a different day under
        // another zone setting.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toString();
    }

    /**
     * day 00:00:00
     */
    public static String formatPreDayStartTime(String day) {
        // Plain concatenation with no validation; the result parses with StrToDate only if day is
        // yyyy-MM-dd.
        return day + " 00:00:00";
    }

    /**
     * day 23:59:59
     */
    public static String formatPreDayEndTime(String day) {
        return day + " 23:59:59";
    }

    /**
     * yyyy-MM-dd HH:mm:ss 转 Date
     */
    public static Date StrToDate(String time) {
        // Throws DateTimeParseException for any other layout, including one without seconds.
        return Date.from(LocalDateTime.parse(time, DATE_TIME).atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 从 time(yyyy-MM-dd HH:mm:ss) 到现在的分钟数, time 未到时为 0
     */
    public static int getDateDiffMinutes(String time) {
        // Both times are read in the system zone; toMinutes truncates, so 90 seconds counts as 1.
        long minutes = Duration.between(LocalDateTime.parse(time, DATE_TIME), LocalDateTime.now()).toMinutes();
        // A time still to come gives a negative duration, which is clamped to 0.
        return (int) Math.max(minutes, 0);
    }

    public static Date addYears(Date date, int years) {
        // DateUtils returns a new Date and leaves the argument unchanged. Month and year steps
        // clamp to the month's last day, so January 31 plus one month gives the last day of
        // February.
        return DateUtils.addYears(date, years);
    }

    public static Date addMonths(Date date, int months) {
        return DateUtils.addMonths(date, months);
    }

    public static Date addDays(Date date, int days) {
        return DateUtils.addDays(date, days);
    }
}
