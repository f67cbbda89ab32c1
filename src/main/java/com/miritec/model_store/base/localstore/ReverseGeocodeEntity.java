/*
 * An outer class that holds only the nested RGCState enum, which MemberLocation uses.
 */
package com.miritec.model_store.base.localstore;

/**
 * The address lookup of a location.
 */
public class ReverseGeocodeEntity {
    /** How far the lookup got. */
    public enum RGCState {
        IN_PROGRESS
    }
}
