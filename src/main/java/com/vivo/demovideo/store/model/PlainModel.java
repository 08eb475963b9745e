package com.vivo.demovideo.store.model;

/**
 * Has no fields and does not extend BaseModel.
 */
public class PlainModel {
}
