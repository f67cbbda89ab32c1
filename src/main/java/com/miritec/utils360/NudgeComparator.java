/*
 * Compares getPriority() first; equal priorities fall back to NudgeCategory order (ACTIVATION,
 * RETENTION, PREMIUM), so nudges that tie on both compare as equal.
 */
package com.miritec.utils360;

import android.content.Context;

import java.util.Comparator;

/**
 * Orders nudges by priority, lower first, then by category.
 */
public class NudgeComparator implements Comparator<Nudge> {

    public NudgeComparator(Context context) {
    }

    @Override
    public int compare(Nudge first, Nudge second) {
        int byPriority = Integer.compare(first.getPriority(), second.getPriority());
        return byPriority != 0 ? byPriority : first.getCategory().compareTo(second.getCategory());
    }
}
