package com.vivo.demovideo.store.model;

/**
 * Wraps a single int, which stays public and writable.
 */
public class ValueModel extends BaseModel {
    public int value = 0;

    public ValueModel(int value) {
        this.value = value;
    }
}
