/*
 * Date helpers of the cadre app: day comparisons, and the union and total length of time periods
 * (a cadre's management-post service length is the total of the merged post periods).
 */
package kd.tdc.cadm.bussiness.infrastructure.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tdc.cadm.common.bo.TimePeriodBo;

public final class DateUtil {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private DateUtil() {
    }

    /** Whether the day of the first date is after the day of the second. */
    public static boolean dayAfter(Date date, Date other) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
            .isAfter(other.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
    }

    /** Whether the date falls on today. */
    public static boolean isToday(Date date) {
        return date != null && LocalDate.now().equals(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
    }

    /**
     * Merges the periods into their union: begin time to end time, in begin order. Overlapping
     * periods are joined; with joinNextDay, a period that begins the day after another ends is
     * joined to it too. Periods without a begin or end time are left out.
     */
    public static Map<Date, Date> getTimePeriodsUnion(boolean joinNextDay, List<TimePeriodBo> periods) {
        List<TimePeriodBo> sorted = periods.stream()
            .filter(p -> p.getBeginTime() != null && p.getEndTime() != null && !p.getEndTime().before(p.getBeginTime()))
            .sorted((a, b) -> a.getBeginTime().compareTo(b.getBeginTime())).collect(Collectors.toList());
        Map<Date, Date> union = new LinkedHashMap<>();
        Date begin = null;
        Date end = null;
        for (TimePeriodBo period : sorted) {
            long gap = joinNextDay ? DAY_MILLIS : 0L;
            if (begin != null && period.getBeginTime().getTime() <= end.getTime() + gap) {
                end = period.getEndTime().after(end) ? period.getEndTime() : end;
                continue;
            }
            if (begin != null) {
                union.put(begin, end);
            }
            begin = period.getBeginTime();
            end = period.getEndTime();
        }
        if (begin != null) {
            union.put(begin, end);
        }
        return union;
    }

    /** The days from start to end, to one decimal (zero without a start): the time a coop took. */
    public static BigDecimal daysBetween(Date start, Date end) {
        return start == null ? BigDecimal.ZERO
            : BigDecimal.valueOf(end.getTime() - start.getTime()).divide(BigDecimal.valueOf(DAY_MILLIS), 1, RoundingMode.HALF_UP);
    }

    /** The total length of the periods in years of 365 days, to two decimals. */
    public static BigDecimal getTotalYear(Map<Date, Date> periods) {
        long millis = periods.entrySet().stream().filter(e -> Objects.nonNull(e.getKey()) && Objects.nonNull(e.getValue()))
            .mapToLong(e -> e.getValue().getTime() - e.getKey().getTime()).sum();
        return BigDecimal.valueOf(millis).divide(BigDecimal.valueOf(DAY_MILLIS * 365), 2, RoundingMode.HALF_UP);
    }
}
