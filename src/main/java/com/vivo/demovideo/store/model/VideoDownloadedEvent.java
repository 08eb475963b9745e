package com.vivo.demovideo.store.model;

/**
 * BaseEvent subtype with no state of its own.
 */
public class VideoDownloadedEvent extends BaseEvent {
}
