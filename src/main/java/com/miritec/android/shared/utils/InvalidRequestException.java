package com.miritec.android.shared.utils;

/**
 * A request that was not sent because something it needs is missing.
 */
public class InvalidRequestException extends Exception {
}
