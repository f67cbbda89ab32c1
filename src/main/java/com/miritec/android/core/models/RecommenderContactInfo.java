/*
 * Holds one contact's identity, phone and email lists, a set of boolean signals and a private
 * integer score. Callers build the score up with addToRank and read it back with
 * getRecommendedRank. The instance initializer gives every object a zero score and empty lists
 * before either constructor body runs, so getEmail and getPhone can hand back the first entry or
 * an empty string without extra setup.
 */
package com.miritec.android.core.models;

import com.miritec.android.first_user_experience.Contact;

import java.util.LinkedList;
import java.util.List;

public class RecommenderContactInfo {
    /**
     * These are plain int weights, and nothing in this class links them to the boolean flags; a
     * caller can sum them, e.g. PHONE_MATCH_8 50 + TOP_5_CONTACTED 40 + HAS_EMAIL 5 passed to
     * addToRank gives a rank of 95.
     */
    public static final  int REC_RANK_PHONE_MATCH_8      = 50;
    public static final  int REC_RANK_TOP_5_CONTACTED    = 40;
    public static final  int REC_RANK_FAMILY_GROUP       = 50;
    public static final  int REC_RANK_RELATIONAL_NICKNAME= 50;
    public static final  int REC_RANK_HAS_RELATION       = 50;
    public static final  int COLOR_UNDEFINED             = -1;
    public static final  int REC_RANK_FAVORITE_CONTACT   = 50;
    public static final  int REC_RANK_TOP_20_CONTACTED   = 10;
    public static final  int REC_RANK_LAST_NAME_MATCH    = 15;
    public static final  int REC_RANK_PHONE_MATCH_6      = 10;
    public static final  int REC_RANK_CUSTOM_RINGTONE    = 20;
    public static final  int REC_RANK_HAS_EMAIL          = 5;
    public static final  int REC_RANK_HAS_IMAGE          = 4;
    public static final  int REC_RANK_HAS_ADDRESS        = 2;
    public static final  int REC_RANK_MULTIPLE_PHONES    = 7;

    public RecommenderContactInfo() {
    }

    public RecommenderContactInfo(Contact contact) {
        this();
        lookupKey = contact.getLookupKey();
        name = contact.getName();
        firstName = contact.getFirstName();
        lastName = contact.getLastName();
        // These assignments replace the empty lists made by the initializer, so the lists end up
        // as whatever the Contact returns, including null.
        emails = contact.getEmails();
        phones = contact.getPhones();
    }

    public String lookupKey;
    public String imageUri;
    public String name;
    public String firstName;
    public String lastName;
    public List<String> phones;
    public List<String> emails;
    public int colorIndex = COLOR_UNDEFINED;
    public boolean hasEmail;
    public boolean hasImage;
    public boolean hasAddress;
    public boolean hasRelation;
    public boolean hasRelationalNickname;
    public boolean isRecommendedContact;
    public boolean hasMultiplePhones;
    public boolean isTop20Contacted;
    public boolean hasMatchingLastName;
    public boolean hasMatching6Digits;
    public boolean isFavoriteContact;
    private int mRecommendationRank;
    public boolean hasCustomRingtone;
    public boolean hasMatching8Digits;
    public boolean isTop5Contacted;
    public boolean isPartOfFamilyGroup;
    public boolean isSelected;

    {
        mRecommendationRank = 0;
        phones = new LinkedList<String>();
        emails = new LinkedList<String>();
    }

    /**
     * The score accumulates with no bound, so calling this twice for the same signal counts it
     * twice until resetRecommendationRank sets it back to zero.
     */
    public void addToRank(int rank) {
        mRecommendationRank += rank;
    }

    public int getRecommendedRank() {
        return mRecommendationRank;
    }

    public void resetRecommendationRank() {
        mRecommendationRank = 0;
    }

    /**
     * A null list and an empty list both yield "" rather than null, so callers never have to
     * null-check the result.
     */
    public String getEmail(){
        return (emails != null && emails.isEmpty()==false) ? emails.get(0) : "";
    }

    public String getPhone(){
        return (phones != null && phones.isEmpty()==false) ? phones.get(0) : "";
    }

}
