package com.vivo.demovideo.store.model;

/**
 * Common parent for events; declares nothing, so subclasses carry all state.
 */
public abstract class BaseEvent {
}
