/*
 * Sorts instants and ranges into five buckets around a reference day: before yesterday, yesterday,
 * today, tomorrow and later. Each constant keeps mutable boundaries shared by all callers, filled
 * by setRange from the day Utils.cutTime yields. getIntervals resets all five, then collects every
 * constant whose range meets the query; getInterval takes one of them for a single instant.
 */
package octopus.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import octopus.common.I18NProvider;

public enum DateInterval implements I18NProvider {
    BEFORE {
        public void setRange (Date today) {
            // With no lower bound, BEFORE overrides intersects to test the start only.
            intervalStart = null;
            intervalEnd = Utils.addToDate(today, Calendar.DAY_OF_MONTH, -1);
        }

        @Override
        public String getLocalizedStringParam() {
            // Labels the bucket with its end boundary, one day before the reference day.
            return dc.format(intervalEnd, DateConverter.SMART_DATE);
        }

        @Override
        public boolean intersects (Date start, Date end) {
            return start.before(intervalEnd);
        }
    },
    YESTERDAY {
        public void setRange (Date today) {
            intervalStart = Utils.addToDate(today, Calendar.DAY_OF_MONTH, -1);
            intervalEnd   = today;
        }
    },

    TODAY {
        public void setRange (Date today) {
            intervalStart = today;
            intervalEnd   = Utils.addToDate(today, Calendar.DAY_OF_MONTH, 1);
        }
    },
    TOMORROW {
        public void setRange (Date today) {
            intervalStart = Utils.addToDate(today, Calendar.DAY_OF_MONTH, 1);
            intervalEnd   = Utils.addToDate(today, Calendar.DAY_OF_MONTH, 2);
        }
    },
    AFTER {
        public void setRange (Date today) {
            intervalStart = Utils.addToDate (today, Calendar.DAY_OF_MONTH, 2);
            intervalEnd   = null;
        }

        @Override
        public String getLocalizedStringParam() {
            // Labels the bucket with the day before its start, i.e. the reference day plus one.
            return dc.format(Utils.addToDate (intervalStart, Calendar.DAY_OF_MONTH, -1), DateConverter.SMART_DATE);
        }

        @Override
        public boolean intersects (Date start, Date end) {
            // With no upper bound, only the query end is tested.
            return !end.before (intervalStart);
        }

    };

    /**
     * Per-constant boundaries, overwritten by setRange on each getIntervals call.
     */
    protected Date intervalStart;
    protected Date intervalEnd;

    private static Date today;

    /**
     * Each constant holds its own converter, built with the default locale.
     */
    protected DateConverter dc = new DateConverter();

    /** Returns true if the intersection of {start, end} and this object non-empty.
     */
    public boolean intersects (Date start, Date end) {
        // The range is half-open: a query touching intervalStart counts, one starting exactly at
        // intervalEnd does not; e.g. start=end=reference day matches TODAY, not YESTERDAY.
        return start.before(intervalEnd) && !end.before(intervalStart);
    }



    public String getLocalizedStringParam () {
        // When the reference day is the current day, TODAY's label is empty, because the smart
        // date pattern is empty for today.
        return dc.format(intervalStart, DateConverter.SMART_DATE);
    }

    public abstract void setRange (Date today);

    public String getLongNameKey () {
        // E.g. TODAY gives dateInterval.TODAY.
        return "dateInterval." + name();
    }

    public String getShortNameKey () {
        return getLongNameKey();
    }

    // Returns the interval containing the given date
    public static DateInterval getInterval (Date date, Date today) {
        // Adjacent constants share boundary expressions, so with ordered boundaries a single
        // instant matches exactly one constant, which next() returns.
        return getIntervals (date, date, today).iterator().next();
    }

    /** A shorthand for finding all that apply
     */
    public static Set<DateInterval> getIntervals (Date start, Date end, Date today) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(today);
        Utils.cutTime (cal);
        today = cal.getTime();
        // Recomputes every constant's range for this day before testing; the ranges keep these
        // values after the call returns.
        if (DateInterval.today == null || !DateInterval.today.equals(cal.getTime())) {
            for (DateInterval interv: DateInterval.values()) {
                interv.setRange (today);
            }
        }

        Set<DateInterval> intervals = new HashSet<DateInterval>();
        // The HashSet has no defined order.
        for (DateInterval interv: DateInterval.values()) {
            if (interv.intersects(start, end)) {
                intervals.add (interv);
            }
        }

        return intervals;
    }

}
