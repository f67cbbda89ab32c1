/*
 * Two-value start mode that is stored with a circle invite.
 */
package com.miritec.account;

/**
 * How the app was started when a Branch deep link arrives: signed in, or signed out to the intro.
 */
public enum BranchStartMode {
    NORMAL, START_INTRO
}
