package com.vivo.demovideo.store.model;

/**
 * Holds no state and does not extend BaseModel.
 */
public class EmptyModel {

}
