/*
 * Checks how TimeStatsHelper splits foreground time into intervals of length I. Each case adds
 * usage events to Robolectric's UsageStatsManager, runs initAllAppsTimeStats over a window, and
 * compares the per-interval map and the total, printed together as one string.
 */
package com.vivo.demovideo.store.usage;

import static android.app.usage.UsageEvents.Event.ACTIVITY_PAUSED;
import static android.app.usage.UsageEvents.Event.ACTIVITY_STOPPED;
import static android.app.usage.UsageEvents.Event.MOVE_TO_FOREGROUND;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder;

@RunWith(RobolectricTestRunner.class)
public class TimeStatsHelperTest {
    /**
     * Each window starts at a different multiple of S. Events added by earlier calls stay in the
     * shadow, and the large gap keeps them outside later windows.
     */
    private static final long S = 1_000_000_000L;
    private static final long I = 100_000L;

    /**
     * Events come as triples of package, timestamp and event type; the timestamp must be a Long
     * and the type an Integer, or the casts throw.
     */
    private String slots(long start, long end, Object... events) {
        Application app = RuntimeEnvironment.getApplication();
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        for (int i = 0; i < events.length; i += 3) {
            shadowOf(usm).addEvent(EventBuilder.buildEvent().setPackage((String) events[i])
                    .setClass("A").setTimeStamp((Long) events[i + 1]).setEventType((Integer) events[i + 2]).build());
        }
        TimeStatsHelper helper = new TimeStatsHelper(app);
        helper.initAllAppsTimeStats(start, end, I);
        return helper.getIntervalUsageTimes() + " " + helper.getTotalUsageTime();
    }

    /**
     * With I = 100000, the first window has keys 1 to 4, and key 1 covers its first I. Foreground
     * from 130000 to 350000 gives key 2 70000 (up to 200000), all 100000 of key 3 and key 4 50000
     * (300000 to 350000), 220000 in all.
     */
    @Test
    public void intervalTotals() {
        // a span over several intervals is split at their ends; one still open at the end runs to it
        assertEquals("{1=0, 2=70000, 3=100000, 4=50000} 220000",
                slots(S, S + 400_000, "a", S + 130_000, MOVE_TO_FOREGROUND, "a", S + 350_000, ACTIVITY_PAUSED));
        // There is no pause here, so the span still open is closed at the window's end of 350000
        // and the totals match the first case.
        assertEquals("{1=0, 2=70000, 3=100000, 4=50000} 220000",
                slots(2 * S, 2 * S + 350_000, "a", 2 * S + 130_000, MOVE_TO_FOREGROUND));
        // a start exactly on an interval end counts from there
        assertEquals("{1=0, 2=50000} 50000",
                slots(3 * S, 3 * S + 200_000, "a", 3 * S + 100_000, MOVE_TO_FOREGROUND, "a", 3 * S + 150_000, ACTIVITY_PAUSED));
        // in the foreground before the start: counted once from the start, even if the stop
        // after the pause falls in the next interval
        assertEquals("{1=100000, 2=50000, 3=0} 150000",
                slots(4 * S, 4 * S + 300_000, "a", 4 * S + 150_000, ACTIVITY_PAUSED, "a", 4 * S + 210_000, ACTIVITY_STOPPED));
    }
}
