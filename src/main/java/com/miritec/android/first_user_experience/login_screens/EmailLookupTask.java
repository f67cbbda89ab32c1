/*
 * The class cannot be instantiated; it only namespaces the mutable Result, whose public fields are
 * filled in directly.
 */
package com.miritec.android.first_user_experience.login_screens;

import com.miritec.android.core.models.gson.User;

/**
 * The lookup of an email on the email screen. Only its result is written: nothing in the app
 * starts a lookup, the screen's sign-up and sign-in go on without it.
 */
public final class EmailLookupTask {

    private EmailLookupTask() {
    }

    /** The email looked up, and the account that has it (null for none). */
    public static class Result {
        public String email;
        public User user;
    }
}
