/*
 * LOW or HIGH; AccidentInfo parcels the value by its constant name.
 */
package com.gallevo.sdk;

/**
 * How sure the SDK is that an accident happened.
 */
public enum GallevoAccidentConfidence {
    LOW,
    HIGH
}
