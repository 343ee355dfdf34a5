/*
 * Tests the day rules in Utilities on the plain JVM, with no Robolectric runner. getTodayTimestamp
 * should be local midnight, and hasDayChanged should be false for any moment of today and true for
 * any other day, earlier or later.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;

/** The calendar-day rules that the reward, call and sync jobs use for their daily markers. */
public class UtilitiesTest {

    /**
     * One day is 86,400,000 ms. The tests shift by two days, so the marker lands on another
     * calendar day even when a clock change makes a day 23 or 25 hours long.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void todayTimestampIsTodaysMidnight() {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        assertEquals(midnight.getTimeInMillis(), Utilities.getTodayTimestamp());
    }

    @Test
    public void anyMomentOfTodayIsTheSameDay() {
        assertFalse(Utilities.hasDayChanged(Utilities.getTodayTimestamp()));
        assertFalse(Utilities.hasDayChanged(System.currentTimeMillis()));
    }

    @Test
    public void earlierDayOrUnsetMarkerIsAChangedDay() {
        // One millisecond before today's midnight already belongs to yesterday, so this is the
        // boundary case.
        assertTrue(Utilities.hasDayChanged(Utilities.getTodayTimestamp() - 1));
        assertTrue(Utilities.hasDayChanged(System.currentTimeMillis() - 2 * DAY));
        // A zero marker, one never set, falls in 1970 and so counts as a changed day.
        assertTrue(Utilities.hasDayChanged(0));
    }

    @Test
    public void laterDayIsAChangedDayToo() {
        // A marker in the future also counts as changed, so the rule is "not today" rather than
        // "before today".
        assertTrue(Utilities.hasDayChanged(Utilities.getTodayTimestamp() + 2 * DAY));
    }
}
