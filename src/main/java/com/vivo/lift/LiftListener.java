package com.vivo.lift;

public interface LiftListener {
    void onLiftDetected(TimeRange range);
}
