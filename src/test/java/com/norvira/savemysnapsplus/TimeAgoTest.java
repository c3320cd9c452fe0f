/*
 * Checks TimeAgo.toDuration against the app's English strings, and isYears at its one-year edge.
 */
package com.norvira.savemysnapsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TimeAgoTest {

    @Test
    public void toDurationShowsLargestWholeUnitSingularOrPluralAndNowBelowASecond() {
        Context context = RuntimeEnvironment.getApplication();
        // Anything below 1000 ms reads now, and 1000 ms already reads 1 second.
        assertEquals("now", TimeAgo.toDuration(999, context));
        assertEquals("1 second ago", TimeAgo.toDuration(1000, context));
        // 90,000,000 ms is 25 hours; only the largest whole unit shows, rounded down, so 1 day.
        assertEquals("1 day ago", TimeAgo.toDuration(90000000L, context));
        // 150 minutes rounds down to 2 hours.
        assertEquals("2 hours ago", TimeAgo.toDuration(TimeUnit.MINUTES.toMillis(150), context));
        assertEquals("12 months ago", TimeAgo.toDuration(TimeUnit.DAYS.toMillis(364), context));
        assertEquals("3 years ago", TimeAgo.toDuration(TimeUnit.DAYS.toMillis(3 * 365), context));
        // isYears turns true at 365 days.
        assertTrue(TimeAgo.isYears(TimeUnit.DAYS.toMillis(365)));
        assertFalse(TimeAgo.isYears(TimeUnit.DAYS.toMillis(364)));
    }
}
