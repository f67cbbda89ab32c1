/*
 * Adds to a contact's rank when one of its numbers, once normalized, starts with the user's own
 * first digits. It is called once per number of a contact, and flags on the contact keep each kind
 * of match from being counted twice.
 */
package com.miritec.android.first_user_experience.recommender;

import com.miritec.android.core.models.RecommenderContactInfo;
import com.miritec.android.shared.utils.CountryCodeUtils;

/**
 * Ranks a contact whose number shares the start of the user's own number, as family members'
 * numbers often do: the same first 8 digits rank higher than the same first 6.
 */
public final class RecommenderPhoneMatcher {

    private RecommenderPhoneMatcher() {
    }

    /**
     * prefix is the first 6 digits of the user's number and middle the 7th and 8th; phone is one
     * of the contact's numbers.
     */
    public static void match(String prefix, String middle, RecommenderContactInfo info, String phone) {
        String digits = CountryCodeUtils.normalize(phone);
        // Numbers that normalize to null, or that miss the first six digits, change nothing.
        if (digits == null || !digits.startsWith(prefix)) {
            return;
        }
        // With prefix "415555" and middle "01", "4155550177" takes the 8-digit branch and
        // "4155559900" takes the 6-digit one. Each rank is added at most once per contact, but a
        // contact whose numbers match both ways gets both.
        if (digits.startsWith(prefix + middle)) {
            if (!info.hasMatching8Digits) {
                info.hasMatching8Digits = true;
                info.addToRank(RecommenderContactInfo.REC_RANK_PHONE_MATCH_8);
            }
        } else if (!info.hasMatching6Digits) {
            info.hasMatching6Digits = true;
            info.addToRank(RecommenderContactInfo.REC_RANK_PHONE_MATCH_6);
        }
    }
}
