/*
 * Plain mutable holder for one circle's code data; MemberInfo pairs a member's first name with an
 * avatar string.
 */
package com.miritec.circlecodes.models;

import java.util.List;

/**
 * A circle's invite code and when it expires, with the circle's first members for the join
 * screen.
 */
public class CircleCodeInfo {
    public String circleId;
    public String circleName;
    public String code;
    /** Seconds since the epoch. */
    public long expiry;
    /**
     * Null until filled; nothing here ensures a list is present.
     */
    public List<MemberInfo> membersInfoList;
    /** The code is the one the inviter sent (not guessed for the device), so it can be used at once. */
    public boolean matchGuaranteed;

    public static class MemberInfo {
        public String firstName;
        public String avatar;
    }
}
