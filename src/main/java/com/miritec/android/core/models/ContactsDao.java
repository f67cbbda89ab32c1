package com.miritec.android.core.models;

import java.util.HashMap;

/**
 * The device's contacts, ranked by how likely they are family, to recommend inviting them.
 */
public interface ContactsDao {

    /** The contacts by lookup key; null when the contacts cannot be read. */
    HashMap<String, RecommenderContactInfo> getContacts(boolean onlyWithPhoneNumber);

    /** Adds the ranks of the contacts' relations, nicknames, groups, emails and addresses. */
    void calculateRecommendations(HashMap<String, RecommenderContactInfo> contacts);
}
