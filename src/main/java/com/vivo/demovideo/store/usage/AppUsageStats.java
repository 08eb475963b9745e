/*
 * Holds one package's usage totals and per-interval buckets of foreground time and notification
 * counts, keyed 1 to intervalCount. The constructor creates every key up front, and the add and
 * increment methods change only existing keys, so out-of-range intervals are ignored.
 * TimeStatsHelper reads and writes the public scratch fields to pair a foreground event with its
 * later pause or stop.
 */
package com.vivo.demovideo.store.usage;

import android.app.usage.UsageEvents;

import java.util.HashMap;

public class AppUsageStats {
    public String pkgName;
    public long totalUsedTime;
    public int totalNotifications;

    /**
     * Negative means no foreground start has been seen yet, and a positive value is a pending
     * start timestamp. TimeStatsHelper sets it to 0 once that span is counted.
     */
    public long lastMoveToFTime = -1;
    public int lastEventType = UsageEvents.Event.MOVE_TO_FOREGROUND;
    public String className = "";

    public HashMap<Integer, Long> usageByInterval = new HashMap<>();
    public HashMap<Integer, Integer> notificationCountByInterval = new HashMap<>();

    public AppUsageStats(long intervalCount) {
        for (int i = 1; i <= intervalCount; i++) {
            usageByInterval.put(i, 0L);
            notificationCountByInterval.put(i, 0);
        }
    }

    public HashMap<Integer, Long> getUsageByInterval() {
        return usageByInterval;
    }

    /**
     * Unboxes the stored Long, so an interval outside 1..intervalCount gives null and throws
     * NullPointerException.
     */
    public long getIntervalUsageTime(int interval) {
        return usageByInterval.get(interval);
    }

    /**
     * Non-positive lengths are dropped, as are unknown intervals.
     */
    public void addIntervalUsageTime(int interval, long usedTime) {
        if (usedTime > 0 && usageByInterval.containsKey(interval)) {
            long originTime = usageByInterval.get(interval);
            usageByInterval.put(interval, originTime + usedTime);
        }
    }

    public void incrementIntervalNotifications(int interval) {
        if (notificationCountByInterval.containsKey(interval)) {
            int count = notificationCountByInterval.get(interval) + 1;
            notificationCountByInterval.put(interval, count);
        }
    }

    @Override
    public String toString() {
        return "pkgName=" + pkgName + " totalUsedTime=" + totalUsedTime +
                " totalNotifications=" + totalNotifications + " lastMoveToFTime=" + lastMoveToFTime;
    }
}
