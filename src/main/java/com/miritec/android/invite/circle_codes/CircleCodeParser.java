/*
 * Turns a code template into the cell positions after which a divider is drawn.
 */
package com.miritec.android.invite.circle_codes;

import java.util.HashSet;

/**
 * Circle code templates: "XXX-XXX" is a code of six characters shown in two groups of three.
 */
public final class CircleCodeParser {

    private CircleCodeParser() {
    }

    /**
     * The cells after which the template has a divider, e.g. {2} for "XXX-XXX"; none without a
     * template.
     */
    public static HashSet<Integer> getDividerPositions(String template) {
        HashSet<Integer> positions = new HashSet<>();
        // Starts at -1 so the first non-dash character is cell 0. "XX-XX-XX" gives {1, 3}, and a
        // leading dash gives -1.
        int cell = -1;
        // A null template ends the loop at once and returns an empty set.
        for (int i = 0; template != null && i < template.length(); i++) {
            if (template.charAt(i) == '-') {
                positions.add(cell);
            } else {
                cell++;
            }
        }
        return positions;
    }
}
