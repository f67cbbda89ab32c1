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
    public List<MemberInfo> membersInfoList;

    public static class MemberInfo {
        public String firstName;
        public String avatar;
    }
}
