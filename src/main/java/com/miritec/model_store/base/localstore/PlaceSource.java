/*
 * Two constants, with USER at ordinal 0 and PARTNER at ordinal 1.
 */
package com.miritec.model_store.base.localstore;

/**
 * Where a place came from: made by a user, or from a partner service.
 */
public enum PlaceSource {
    USER,
    PARTNER
}
