package com.vivo.demovideo.store.model;

/**
 * Three read-only flags; the one-argument constructor leaves lowBattery and highTemperature false.
 */
public class StopVideoEvent extends BaseEvent {
    private boolean launchDemo = false;
    private boolean lowBattery = false;
    private boolean highTemperature = false;
    public StopVideoEvent(boolean launchDemo) {
        this.launchDemo = launchDemo;
    }

    public StopVideoEvent(boolean launchDemo, boolean lowBattery, boolean highTemperature) {
        this.launchDemo = launchDemo;
        this.lowBattery = lowBattery;
        this.highTemperature = highTemperature;
    }

    public boolean shouldLaunchDemo() {
        return launchDemo;
    }

    public boolean isLowBattery() {
        return lowBattery;
    }

    public boolean isHighTemperature() {
        return highTemperature;
    }
}
