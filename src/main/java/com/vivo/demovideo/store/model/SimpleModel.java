package com.vivo.demovideo.store.model;

/**
 * BaseModel subtype with no state of its own.
 */
public class SimpleModel extends BaseModel {
}
