/*
 * Two constants, with no data of their own.
 */
package com.gallevo.sdk.thrift;

/**
 * Why recording of a trip started: the app asked, or the SDK detected it.
 */
public enum ZDRTripStartReason {
    Manual,
    Detected
}
