/*
 * Plain result holder filled by JoinCircleTask's code lookup; all flags false and a null circleId
 * means the code matched no circle.
 */
package com.miritec.android.invite.circle_codes;

/**
 * What a circle code led to: the circle it belongs to (success), a code past its time, a circle
 * the user is in already, or no circle with the reason to show (message; none for an unknown code).
 */
public class JoinCircleResult {
    public boolean success;
    public boolean expired;
    public boolean alreadyMember;
    public String message;
    public String circleId;
}
