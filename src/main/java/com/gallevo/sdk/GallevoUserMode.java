/*
 * A user's role on a drive: DRIVER or PASSENGER.
 */
package com.gallevo.sdk;

/**
 * Who the user was on a drive.
 */
public enum GallevoUserMode {
    DRIVER,
    PASSENGER
}
