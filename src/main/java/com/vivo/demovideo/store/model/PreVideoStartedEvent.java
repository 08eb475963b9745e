package com.vivo.demovideo.store.model;

/**
 * Has no fields and does not extend BaseEvent.
 */
public class PreVideoStartedEvent {
}
