/*
 * Turns the system usage event stream between a start and an end time into per-app foreground
 * time, notification counts and unlock counts, split into equal intervals. initAllAppsTimeStats
 * must run first. It sets intervalCount, rebuilds appStatsMap and walks the events in order,
 * pairing each package's foreground event with its next pause or stop. At the end it credits apps
 * still in front at endTime through fillLastIntervalUsage. getIntervalUsageTimes and
 * getTotalUsageTime then only sum the per-app buckets. A span crossing buckets is split so each
 * full bucket gets interval ms and the partial ends get the remainder.
 */
package com.vivo.demovideo.store.usage;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.vivo.demovideo.store.util.StoreLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TimeStatsHelper {
    private final static String LOG_TAG = "TimeStatsHelper";
    private UsageStatsManager usageStatsManager;

    //记录拉起的通知数
    private int notificationCount;

    /**
     * Number of buckets from the last initAllAppsTimeStats call. It is 0 before that, so
     * getIntervalUsageTimes returns an empty map.
     */
    private long intervalCount;
    /**
     * Keyed by package name. Cleared at the start of each initAllAppsTimeStats run.
     */
    private HashMap<String, AppUsageStats> appStatsMap = new HashMap<>();
    private List<String> allAppPackages = new ArrayList<>();
    /**
     * Keyguard-hidden event counts per bucket. Keys 1..intervalCount are set back to 0 by each
     * run.
     */
    private HashMap<Integer, Long> intervalUnlockCounts = new HashMap<>();

    public TimeStatsHelper(Context context) {
        usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
    }

    /**
     * Summed from the interval buckets rather than each app's totalUsedTime, so time that
     * addIntervalUsageTime dropped is not included.
     */
    public long getTotalUsageTime() {
        long usageTime = 0;
        for (Long time : getIntervalUsageTimes().values()) {
            usageTime += time;
        }
        return  usageTime;
    }

    /**
     * Builds a fresh map on each call. For example, app A with 3000 in bucket 1 and app B with
     * 2000 in bucket 1 and 500 in bucket 2 give {1=5000, 2=500}.
     */
    public HashMap<Integer, Long> getIntervalUsageTimes() {
        HashMap<Integer, Long> usageTimes = new HashMap<>();
        for (int i = 1; i <= intervalCount; i++) {
            usageTimes.put(i, 0L);
        }
        for (AppUsageStats appStats : appStatsMap.values()) {
            for (int interval : appStats.getUsageByInterval().keySet()) {
                long slot = appStats.getIntervalUsageTime(interval);
                if (slot > 0 && usageTimes.containsKey(interval)) {
                    long originTime = usageTimes.get(interval);
                    usageTimes.put(interval, originTime + slot);
                }
            }
        }
        return usageTimes;
    }

    private void initIntervalUnlockCounts(long intervalCount) {
        for (int i = 1; i <= intervalCount; i++) {
            intervalUnlockCounts.put(i, 0L);
        }
    }

    private void incrementIntervalUnlockCount(int intervalNum) {
        if (intervalUnlockCounts.containsKey(intervalNum)) {
            long count = intervalUnlockCounts.get(intervalNum);
            intervalUnlockCounts.put(intervalNum, count + 1);
        }
    }

    /**
     * interval must be positive, since it is used as a divisor, and all times are in the same
     * milliseconds as event timestamps.
     */
    public void initAllAppsTimeStats(long startTime, long endTime, long interval) {
        StoreLogger.logDebug(LOG_TAG, "initAllAppsTimeStatsByInterval");
        appStatsMap.clear();

        long currentTime = 0;
        int currentIntervalNum = 1;
        int resumeNum = 0;
        AppUsageStats currentAppStats = null;

        // For example, a range of 3,600,000 with interval 1,000,000 gives 3 with remainder
        // 600,000. That is over 1000, so the count becomes 4. A remainder of 1000 ms or less gets
        // no bucket of its own.
        intervalCount = (endTime - startTime) / interval;
        if ((endTime - startTime) % interval > 1000) {
            intervalCount++;
        }
        initIntervalUnlockCounts(intervalCount);
        StoreLogger.logWarn(LOG_TAG, "initTimeStatsByInterval startTime: " + startTime
                + " endTime: " + endTime + " interval: " + interval
                + " mIntervalNum: " + intervalCount
                + " mAllNeedStatAppList: " + allAppPackages.size());

        // Events come back in time order, and getNextEvent refills the same Event object on each
        // call.
        UsageEvents usageEvents = usageStatsManager.queryEvents(startTime, endTime);
        UsageEvents.Event event = new UsageEvents.Event();
        boolean isFirstPrint = true;
        // Zero means the end of bucket 1 has not been computed yet.
        long thisIntervalEndTime = 0;
        long thisIntervalStartTime = startTime;
        while (usageEvents.getNextEvent(event)) {
            int eventType = event.getEventType();
            // MOVE_TO_FOREGROUND and MOVE_TO_BACKGROUND share their values with ACTIVITY_RESUMED
            // and ACTIVITY_PAUSED. So paused events pass this filter and match the ACTIVITY_PAUSED
            // checks below.
            if (eventType != UsageEvents.Event.MOVE_TO_FOREGROUND && eventType != UsageEvents.Event.MOVE_TO_BACKGROUND &&
                    eventType != UsageEvents.Event.ACTIVITY_STOPPED && eventType != UsageEvents.Event.KEYGUARD_HIDDEN &&
                    eventType != UsageEvents.Event.NOTIFICATION_INTERRUPTION) {
                continue;
            }

            currentTime = event.getTimeStamp();
            //计算当前时间对应的是哪一段间隔
            if (thisIntervalEndTime == 0) {
                thisIntervalEndTime = startTime + interval * currentIntervalNum;
            }
            // Advances to the bucket holding the event and resets resumeNum for each new bucket. A
            // timestamp exactly on a boundary stays in the earlier bucket. With startTime 0 and
            // interval 1000, an event at 2500 moves past ends 1000 and 2000 and stops at bucket 3
            // (end 3000). An event in a short trailing remainder lands in bucket intervalCount+1,
            // which the add calls ignore.
            while (currentTime > thisIntervalEndTime) {
                currentIntervalNum++;
                thisIntervalEndTime = startTime + interval * currentIntervalNum;
                resumeNum = 0;
            }
            thisIntervalStartTime = thisIntervalEndTime - interval;
            if (thisIntervalStartTime < startTime) {
                thisIntervalStartTime = startTime;
            }

            if (isFirstPrint) {
                StoreLogger.logWarn(LOG_TAG, "initTimeStatsByInterval interval: "
                        + interval + " eventType: "+ event.getEventType()
                        + " TimeStamp: " + event.getTimeStamp()
                        + " event.getPackageName: " + event.getPackageName()
                        + ",thisIntervalEndTime= " + thisIntervalEndTime + ",thisIntervalStartTime= "
                        + thisIntervalStartTime + ",currentIntervalNum=" + currentIntervalNum);
                isFirstPrint = false;
            }

            // From API 28 an unlock is only counted. On older levels the event falls through and
            // is handled like any other event for its package.
            if (eventType == UsageEvents.Event.KEYGUARD_HIDDEN && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                incrementIntervalUnlockCount(currentIntervalNum);
                continue;
            }

            //android 10之前：前一个应用没有结束事件时，在下一次进入前台时补算它的使用时长
            if (null != currentAppStats && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    if (currentAppStats.lastMoveToFTime > 0) {
                        long usedTime = currentTime - currentAppStats.lastMoveToFTime;
                        AppUsageStats pre = appStatsMap.get(currentAppStats.pkgName);
                        pre.totalUsedTime += usedTime;
                        pre.addIntervalUsageTime(currentIntervalNum, usedTime);
                        pre.lastMoveToFTime = 0;
                        currentAppStats = null;
                    }
                }
            }

            // 记录当前间隔内的前后台切换事件数
            if (eventType == UsageEvents.Event.MOVE_TO_FOREGROUND || eventType == UsageEvents.Event.ACTIVITY_PAUSED ||
                    eventType == UsageEvents.Event.ACTIVITY_STOPPED) {
                // Counts switch events in this bucket. A pause or stop with resumeNum 1 and
                // lastMoveToFTime still negative marks an app that was already in front at
                // startTime.
                resumeNum++;
            }

            String pkgName = event.getPackageName();
            AppUsageStats appStats;
            if (appStatsMap.containsKey(pkgName)) {
                appStats = appStatsMap.get(pkgName);
            } else {
                // Created on a package's first kept event, with one bucket per interval.
                appStats = new AppUsageStats(intervalCount);
                appStats.pkgName = pkgName;
                appStatsMap.put(pkgName, appStats);
            }

            // From API 28 notifications only bump the counters and skip the timing logic below.
            if (eventType == UsageEvents.Event.NOTIFICATION_INTERRUPTION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                appStats.incrementIntervalNotifications(currentIntervalNum);
                appStats.totalNotifications++;
                notificationCount++;
                continue;
            }

            //查询开始前就已在前台的应用，从开始时间起算
            if (resumeNum == 1 &&
                    ((eventType == UsageEvents.Event.ACTIVITY_PAUSED || eventType == UsageEvents.Event.ACTIVITY_STOPPED)
                            && appStats.lastMoveToFTime < 0)) {
                // Counts from startTime. With startTime 0, interval 1000 and a pause at 2300 in
                // bucket 3, buckets 1 and 2 get 1000 each and bucket 3 gets 2300 − 2000 = 300.
                long useTime = currentTime - startTime;
                if (useTime > interval) {
                    //跨越多个间隔时，之前的每一段按整段间隔记录
                    for (int i=1;i<currentIntervalNum;i++) {
                        appStats.addIntervalUsageTime(i, interval);
                        appStats.totalUsedTime+=interval;
                    }
                    //最后一段
                    long time = useTime - ((currentIntervalNum - 1) * interval);
                    appStats.addIntervalUsageTime(currentIntervalNum, time);
                    appStats.totalUsedTime+=time;
                } else {
                    appStats.addIntervalUsageTime(currentIntervalNum, useTime);
                    appStats.totalUsedTime += useTime;
                }
                // Zero marks the span as counted, so this branch cannot fire again for the
                // package.
                appStats.lastMoveToFTime = 0;
            } else {
                if (eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    // Starts a pending span. currentAppStats keeps it for the pre-API-29 catch-up
                    // above.
                    appStats.lastMoveToFTime = currentTime;
                    appStats.lastEventType = UsageEvents.Event.MOVE_TO_FOREGROUND;
                    currentAppStats = appStats;
                }
            }

            // 记录暂停的Activity的ClassName.
            if (eventType == UsageEvents.Event.ACTIVITY_PAUSED) {
                // Remembered so that the stop of the same activity after this pause is not counted
                // a second time.
                appStats.className = event.getClassName();
            }

            // 如果stop的className和最近一次pause的相同，不记录
            if (eventType == UsageEvents.Event.ACTIVITY_STOPPED &&
                    TextUtils.equals(appStats.className, event.getClassName())) {
                // The pause before it already closed this span.
                continue;
            }

            // Only the first pause or stop after a foreground closes a span. Flipping
            // lastEventType makes later pause or stop events do nothing until the next foreground.
            if (appStats.lastEventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                if (eventType == UsageEvents.Event.ACTIVITY_PAUSED ||
                        eventType == UsageEvents.Event.ACTIVITY_STOPPED) {
                        appStats.lastEventType = eventType;
                        if (appStats.lastMoveToFTime > 0) {
                            // The start lies in the current bucket, so the whole span goes there.
                            if (appStats.lastMoveToFTime >= thisIntervalStartTime) {
                                // 完全处于同一个间隔内的统计
                                long useTime = currentTime - appStats.lastMoveToFTime;
                                appStats.totalUsedTime += useTime;
                                appStats.addIntervalUsageTime(currentIntervalNum, useTime);
                            } else {
                                // 开启时间在某个间隔内，关闭时间在多个间隔之后
                                int lastIntervalNumNotHave = 0;
                                // Walks back one bucket per pass while the start is before that
                                // bucket. With interval 1000, a foreground at 700 and a pause at
                                // 2400 in bucket 3 (start 2000), bucket 3 gets 400 and bucket 2
                                // gets 1000. The loop stops at bucket 1.
                                while (appStats.lastMoveToFTime < (thisIntervalStartTime - lastIntervalNumNotHave * interval)) {
                                    if (0 == lastIntervalNumNotHave) {
                                        long useTime = currentTime - thisIntervalStartTime;
                                        appStats.totalUsedTime += useTime;
                                        appStats.addIntervalUsageTime(currentIntervalNum, useTime);
                                    } else {
                                        appStats.totalUsedTime += interval;
                                        appStats.addIntervalUsageTime(currentIntervalNum - lastIntervalNumNotHave, interval);
                                    }
                                    lastIntervalNumNotHave += 1;
                                }
                                // The remainder runs from the start to the end of the bucket
                                // holding it. In the example that is 2000 − 2000 + 1000 − 700 =
                                // 300 into bucket 1, for a total of 1700 = 2400 − 700.
                                long useTime = thisIntervalStartTime - lastIntervalNumNotHave * interval + interval - appStats.lastMoveToFTime;
                                appStats.totalUsedTime+= useTime;
                                appStats.addIntervalUsageTime(currentIntervalNum - lastIntervalNumNotHave, useTime);
                            }
                            // Cleared so a later pause does not count the span again.
                            appStats.lastMoveToFTime = 0;
                        }
                }
            }

        }

        // Event still holds the last event read from the stream.
        StoreLogger.logWarn(LOG_TAG, "initTimeStatsByInterval interval: "
                + interval+",eventType: "+event.getEventType()
        + " TimeStamp: " +event.getTimeStamp()
        + " event.getPackageName: "+event.getPackageName());

        //补充最后一个没有被结束的Activity
        for (AppUsageStats value : appStatsMap.values()) {
            //结束时仍在前台的应用
            if (value.lastMoveToFTime > 0) {
                fillLastIntervalUsage(value, startTime, endTime, interval, (int) intervalCount);
            }
        }
        StoreLogger.logWarn(LOG_TAG, "All mAppUsageStats:mAppUsageStats= " + appStatsMap.values());
    }

    /**
     * Treats endTime as the end of the last bucket, so a short trailing remainder merges into it.
     * With startTime 0, interval 1000, endTime 3500 and 3 buckets, a foreground at 1200 gives
     * bucket 3 3500 − 2000 = 1500 and bucket 2 2000 − 1000 + 1000 − 1200 = 800, for a total of
     * 2300.
     */
    private void fillLastIntervalUsage(AppUsageStats value, long startTime, long endTime, long interval, int intervalNum) {
        long thisIntervalStartTime = startTime + (intervalNum - 1) * interval;
        long lastIntervalUsedTime = endTime - value.lastMoveToFTime;
        StoreLogger.logWarn(LOG_TAG, "getIntervalLastUsageTime pkg: " + value.pkgName
                + " lastIntervalUsedTime: "+lastIntervalUsedTime
                + " interval: " +interval + " totalIntervalNum: "+intervalNum
                + " lastIntervalStartTime: "+ thisIntervalStartTime);

        if (value.lastMoveToFTime < thisIntervalStartTime) {
            int lastIntervalNumNotHave = 0;
            while (value.lastMoveToFTime < (thisIntervalStartTime - lastIntervalNumNotHave * interval)) {
                long useTime;
                if (0 == lastIntervalNumNotHave) {
                    useTime = endTime - thisIntervalStartTime;
                } else {
                    useTime = interval;
                }
                value.addIntervalUsageTime(intervalNum - lastIntervalNumNotHave, useTime);
                value.totalUsedTime += useTime;
                lastIntervalNumNotHave += 1;
            }
            long useTime = thisIntervalStartTime - lastIntervalNumNotHave * interval + interval - value.lastMoveToFTime;
            value.addIntervalUsageTime(intervalNum - lastIntervalNumNotHave, useTime);
            value.totalUsedTime += useTime;
        } else {
            // The start is inside the last bucket, so the whole span from the start to endTime
            // goes there.
            value.addIntervalUsageTime(intervalNum, lastIntervalUsedTime);
            value.totalUsedTime += lastIntervalUsedTime;
        }
    }
}
