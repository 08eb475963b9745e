package com.vivo.demovideo.store.model;

/**
 * Three read-only flags; the one-argument constructor leaves selected and expanded false.
 */
public class ToggleModel extends BaseModel {
    private boolean enabled = false;
    private boolean selected = false;
    private boolean expanded = false;
    public ToggleModel(boolean enabled) {
        this.enabled = enabled;
    }

    public ToggleModel(boolean enabled, boolean selected, boolean expanded) {
        this.enabled = enabled;
        this.selected = selected;
        this.expanded = expanded;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public boolean getSelected() {
        return selected;
    }

    public boolean getExpanded() {
        return expanded;
    }
}
