package com.vivo.demovideo.store.model;

/**
 * Holds no state and does not extend BaseEvent.
 */
public class ApkInstalledEvent {

}
