package com.vivo.lift;

/**
 * Start and end of one lift, in wall-clock milliseconds.
 */
public class TimeRange {
    public long start;
    public long end;

    public TimeRange(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
