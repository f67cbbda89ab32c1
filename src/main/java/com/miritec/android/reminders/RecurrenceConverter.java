/*
 * Converts between a reminder's stored repeat option and the recurrence string the server uses,
 * through one table indexed by the option number.
 */
package com.miritec.android.reminders;

/**
 * A reminder's repeat option (0: once; 1 daily, 2 weekly, 3 weekdays, 4 monthly, 5 yearly) and
 * the recurrence the server names it by.
 */
public final class RecurrenceConverter {
    private static final String[] RECURRENCES = {null, "daily", "weekly", "weekdays", "monthly", "yearly"};

    private RecurrenceConverter() {
    }

    /** 0 for a recurrence not known. */
    public static int parseRecurrence(String recurrence) {
        // Starting at 1 skips the null slot: "weekly" returns 2, while null or an unknown string
        // falls through to 0.
        for (int option = 1; option < RECURRENCES.length; option++) {
            if (RECURRENCES[option].equals(recurrence)) {
                return option;
            }
        }
        return 0;
    }

    /** Null for a reminder that does not repeat (or an option not known). */
    public static Object formatRecurrence(int repeatOption) {
        // Options outside 1 to 5, such as 0 or 9, give null rather than an index error.
        return repeatOption > 0 && repeatOption < RECURRENCES.length ? RECURRENCES[repeatOption] : null;
    }
}
