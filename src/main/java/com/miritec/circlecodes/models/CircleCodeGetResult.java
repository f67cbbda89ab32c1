/*
 * Plain holder of public, mutable fields with no checks; any field may be left at its default of
 * null, 0 or false.
 */
package com.miritec.circlecodes.models;

/**
 * The outcome of getting a circle's invite code: the code, when it expires (s since the epoch),
 * the text to share it with and whether it was just made; or the error to show.
 */
public class CircleCodeGetResult {
    public String code;
    public long expiry;
    public String message;
    public boolean isNewCode;
    public String error;
}
