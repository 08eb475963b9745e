package com.vivo.demovideo.store.model;

/**
 * Download progress of the video zip, which stays public and writable.
 */
public class VideoZipProgressEvent extends BaseEvent {
    public int progress = 0;

    public VideoZipProgressEvent(int progress) {
        this.progress = progress;
    }
}
