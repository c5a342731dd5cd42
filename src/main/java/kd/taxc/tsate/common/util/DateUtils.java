/*
 * Calendar-based date arithmetic for tax periods: adding days, months and years, finding the first
 * and last day of a month, season, half year or year, and splitting a range into whole periods.
 * Every period helper reduces to firstDateOfPeriod and lastDateOfPeriod with a month count, which
 * monthsOf supplies. Results use the JVM default time zone and are cut to midnight.
 */
package kd.taxc.tsate.common.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.taxc.tsate.common.enums.TaxPeriodType;

/**
 * 日期工具：月、季、半年、年的起止日，税期的拆分与比较
 */
public class DateUtils extends kd.taxc.bdtaxr.common.util.date.DateUtils {

    private static Calendar calendar(Date date) {
        // A new Calendar is created on each call, so the methods share no mutable state.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    /**
     * 去掉时分秒
     */
    private static Date day(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * A null date gives null instead of throwing.
     */
    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar c = calendar(date);
        c.add(field, amount);
        return c.getTime();
    }

    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    /**
     * 两个日期是否同一天
     */
    public static boolean compareDay(Date a, Date b) {
        if (a == null || b == null) {
            return false;
        }
        return format(a).equals(format(b));
    }

    public static String formatMonth(Date date) {
        return format(date, "yyyy-MM");
    }

    public static int getDayOfDate(Date date) {
        return calendar(date).get(Calendar.DAY_OF_MONTH);
    }

    public static Integer getMonthOfDate(Date date) {
        // Calendar months are zero-based, so one is added: March gives 3.
        return calendar(date).get(Calendar.MONTH) + 1;
    }

    /**
     * 以 months 个月为一期，date 所在期的第一天
     */
    private static Date firstDateOfPeriod(Date date, int months) {
        Calendar c = calendar(date);
        // Integer division snaps the zero-based month to the start of its block. With months 3,
        // August (7) gives 7/3*3 = 6, which is July.
        c.set(Calendar.MONTH, c.get(Calendar.MONTH) / months * months);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return day(c);
    }

    /**
     * 以 months 个月为一期，date 所在期的最后一天
     */
    private static Date lastDateOfPeriod(Date date, int months) {
        Calendar c = calendar(firstDateOfPeriod(date, months));
        // Adding the block length and then stepping back one day gives the last day. A season
        // starting 1 July moves to 1 October, minus one day gives 30 September, and this handles
        // short months and leap years.
        c.add(Calendar.MONTH, months);
        c.add(Calendar.DAY_OF_MONTH, -1);
        return day(c);
    }

    public static Date getFirstDateOfMonth(Date date) {
        return firstDateOfPeriod(date, 1);
    }

    public static Date getLastDateOfMonth(Date date) {
        return lastDateOfPeriod(date, 1);
    }

    public static Date getFirstDateOfSeason(Date date) {
        return firstDateOfPeriod(date, 3);
    }

    public static Date getLastDateOfSeason(Date date) {
        return lastDateOfPeriod(date, 3);
    }

    public static Date getFirstDateOfHalfYear(Date date) {
        return firstDateOfPeriod(date, 6);
    }

    public static Date getLastDateOfHalfYear(Date date) {
        return lastDateOfPeriod(date, 6);
    }

    public static Date getFirstDateOfYear(Date date) {
        return firstDateOfPeriod(date, 12);
    }

    public static Date getLastDateOfYear(Date date) {
        return lastDateOfPeriod(date, 12);
    }

    private static int monthsOf(TaxPeriodType type) {
        switch (type) {
            case SEASON:
                return 3;
            case HALFYEAR:
                return 6;
            case YEAR:
                return 12;
            default:
                return 1;
        }
    }

    /**
     * date 所在期向前（offset 为负）或向后移动 offset 期后的起止日；按次时为当天
     */
    public static Date[] getDateRangeFromPeriod(TaxPeriodType type, Date date, int offset) {
        if (type == TaxPeriodType.SINGLE) {
            // For single periods the offset counts days: offset -1 on 15 March gives 14 March as
            // both start and end.
            Date d = day(calendar(addDay(date, offset)));
            return new Date[]{d, d};
        }
        int months = monthsOf(type);
        // The move starts from the period's first day, so the day of the month cannot overflow.
        // For a season, 20 May gives 1 April; offset -1 moves back three months to 1 January, so
        // the range is 1 January to 31 March.
        Date moved = addMonth(firstDateOfPeriod(date, months), offset * months);
        return new Date[]{firstDateOfPeriod(moved, months), lastDateOfPeriod(moved, months)};
    }

    /**
     * start 至 end 之间完整落入的各期起止日，按时间先后；没有完整的一期时为空。按次时 start 至 end 即为一期
     */
    public static List<Date[]> getPeriodDate(Date start, Date end, TaxPeriodType type) {
        List<Date[]> periods = new ArrayList<>();
        if (start == null || end == null) {
            return periods;
        }
        if (type == TaxPeriodType.SINGLE) {
            periods.add(new Date[]{day(calendar(start)), day(calendar(end))});
            return periods;
        }
        int months = monthsOf(type);
        Date from = day(calendar(start));
        Date to = day(calendar(end));
        for (Date first = firstDateOfPeriod(from, months); !first.after(to); first = addMonth(first, months)) {
            Date last = lastDateOfPeriod(first, months);
            // Partial periods at either end are dropped: seasons from 15 January to 30 June yield
            // only 1 April to 30 June.
            if (!first.before(from) && !last.after(to)) {
                periods.add(new Date[]{first, last});
            }
        }
        return periods;
    }

    /**
     * start 至 end 之间每个月的第一天，按 pattern 格式化
     */
    public static List<String> getMonthBetween(Date start, Date end, String pattern) {
        List<String> months = new ArrayList<>();
        // The loop starts on the first day of start's month, so a start in mid-month still
        // includes its own month. The month containing end is also included, because its first day
        // does not come after end.
        for (Date month = getFirstDateOfMonth(start); !month.after(end); month = addMonth(month, 1)) {
            months.add(format(month, pattern));
        }
        return months;
    }
}
