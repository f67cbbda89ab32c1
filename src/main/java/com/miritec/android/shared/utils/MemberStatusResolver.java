/*
 * Turns a family member's record into one status for the map and analytics, testing conditions in
 * a fixed priority order. It also prepares what an avatar draws: the non-null members of a list,
 * and either the first name or its capital initial, depending on how much room the text has. All
 * methods are static and keep no state.
 */
package com.miritec.android.shared.utils;

import android.text.TextPaint;
import android.text.TextUtils;

import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.models.gson.FamilyMemberIssues;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * What a member's status on the map is, and how their name fits on an avatar.
 */
public final class MemberStatusResolver {

    private MemberStatusResolver() {
    }

    /**
     * A member with location permissions off, or not sharing, says so first. Other members who
     * lost contact (never the user, userId) say why; the rest are at a place, at an address or
     * at neither.
     */
    public static Analytics.MemberStatus resolve(FamilyMember member, String userId) {
        // A member with no issues record counts as having no issue, so every issue test below
        // fails for them.
        FamilyMemberIssues.Type issue = member.issues != null ? member.issues.type : null;
        if (issue == FamilyMemberIssues.Type.LOCATION_PERMISSIONS) {
            return Analytics.MemberStatus.LOCATION_PERMISSIONS;
        }
        if (member.features == null || !member.features.shareLocation) {
            return Analytics.MemberStatus.LOCATION_PAUSED;
        }
        // The staleness branch is skipped for the signed-in user's own record (member.id equals
        // userId), so their stale record falls through to the place and address checks; for
        // example, the user's own stale record with a place name gives PLACE.
        if (!TextUtils.equals(member.id, userId) && member.getState() == FamilyMember.State.STALE) {
            if (issue == FamilyMemberIssues.Type.LOGGED_OUT) {
                return Analytics.MemberStatus.LOGGED_OUT;
            }
            // A stale member with no issue, or an issue of any other type, counts as
            // LOST_CONNECTION.
            return issue == FamilyMemberIssues.Type.OUT_OF_BATTERY ? Analytics.MemberStatus.OUT_OF_BATTERY
                    : Analytics.MemberStatus.LOST_CONNECTION;
        }
        if (!TextUtils.isEmpty(member.getPlaceName())) {
            return Analytics.MemberStatus.PLACE;
        }
        return member.isAddressSpecified() ? Analytics.MemberStatus.ADDRESS : Analytics.MemberStatus.NO_ADDRESS;
    }

    /** The members to draw on a group avatar: the given ones in order, without nulls. */
    public static List<FamilyMember> resolve(List<FamilyMember> members) {
        // Always a new list, empty for a null or all-null input, so callers can change it freely.
        List<FamilyMember> resolved = new ArrayList<>();
        if (members != null) {
            for (FamilyMember member : members) {
                if (member != null) {
                    resolved.add(member);
                }
            }
        }
        return resolved;
    }

    /**
     * The first name when it fits avatarSize at the paint's size and only the initial is not asked
     * for (initialOnly); else the initial, upper case.
     */
    public static String getNameText(FamilyMember member, boolean initialOnly, int minTextSize, TextPaint paint, float avatarSize) {
        String name = member.firstName;
        // initialOnly is tested first, and the name is measured only when the paint's size is at
        // least minTextSize; a size of 12 with a minimum of 14 gives the initial however short the
        // name is.
        if (!initialOnly && paint.getTextSize() >= minTextSize && paint.measureText(name) <= avatarSize) {
            return name;
        }
        // An empty first name comes back empty rather than failing in substring.
        return name.isEmpty() ? name : name.substring(0, 1).toUpperCase(Locale.getDefault());
    }
}
