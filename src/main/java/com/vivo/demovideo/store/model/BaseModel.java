package com.vivo.demovideo.store.model;

/**
 * Common parent for models; declares nothing, so subclasses carry all state.
 */
public abstract class BaseModel {
}
