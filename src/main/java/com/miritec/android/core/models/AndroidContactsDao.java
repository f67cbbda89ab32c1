/*
 * Reads the device contacts through ContactsContract and scores them as people to recommend.
 * getContacts builds a map keyed by lookup key from name, phone and photo data rows. It adds small
 * boosts for extra phones and a photo, and matches each phone against the user's own number.
 * calculateRecommendations then runs nine queries over that same map, each adding a fixed weight
 * and setting a flag for the contacts it finds. The scoring queries only touch contacts already in
 * the map, so getContacts must run first and its result be passed in. Weights are 50 for family
 * group, nickname, starred and relation; 40 for top-5 contacted; 20 for ringtone; 15 for last
 * name; 10 for top-20 contacted; 5 for email; and 2 for address.
 */
package com.miritec.android.core.models;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.belroria.android.c.R;
import com.miritec.android.first_user_experience.recommender.RecommenderPhoneMatcher;
import com.miritec.android.shared.utils.CountryCodeUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

public class AndroidContactsDao
  implements ContactsDao
{
  /**
   * The same limits, 20 and 5, appear as literals in addMostContactedRank.
   */
  public static final int HIGHLY_CONTACTED_AMOUNT = 20;
  public static final int MOST_CONTACTED_AMOUNT = 5;
  /**
   * Raw Data column names; on name rows data1, data2 and data3 are display, given and family name,
   * and on phone rows data1 is the number.
   */
  private static final String[] sMinimumProjection = { "data3", "data2", "data1", "lookup", "has_phone_number", "data1", "is_primary", "photo_uri", "mimetype" };
  private Context mContext;
  String mPhoneNumber;
  String mUserLastName;
  
  public AndroidContactsDao(Context context, String userLastName, String phoneNumber)
  {
    // The application context is kept so this object does not hold on to an activity.
    this.mContext = context.getApplicationContext();
    this.mUserLastName = userLastName;
    // Normalized once here; getContacts slices this value for phone matching.
    this.mPhoneNumber = CountryCodeUtils.normalize(phoneNumber);
  }
  
  private void addAddressRank(HashMap<String, RecommenderContactInfo> map, ContentResolver resolver)
  {
    // Every matching address row adds 2, so a mapped contact with two addresses gains 4.
    Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, new String[] { "lookup", "data1" }, "data1 NOT NULL AND data1 <> '' AND has_phone_number > 0", null, null);
    if (cursor != null)
    {
      while (cursor.moveToNext())
      {
        RecommenderContactInfo info = map.get(cursor.getString(0));
        if (info != null)
        {
          info.addToRank(2);
          info.hasAddress = true;
        }
      }
      cursor.close();
    }
  }
  
  private void addEmailRank(HashMap<String, RecommenderContactInfo> map, ContentResolver resolver)
  {
    // Every matching email row adds 5, so a contact with three email addresses gains 15.
    Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[] { "lookup", "data1" }, "data1 NOT NULL AND data1 <> '' AND has_phone_number > 0", null, null);
    if (cursor != null)
    {
      while (cursor.moveToNext())
      {
        RecommenderContactInfo info = map.get(cursor.getString(0));
        if (info != null)
        {
          info.addToRank(5);
          info.hasEmail = true;
        }
      }
      cursor.close();
    }
  }
  
  private void addFamilyGroupRank(HashMap<String, RecommenderContactInfo> map, ContentResolver resolver)
  {
    // Visible, undeleted groups whose title contains the localized "family" string.
    Cursor groupCursor = resolver.query(ContactsContract.Groups.CONTENT_URI, new String[] { "_id", "sourceid" }, "title like ? AND group_visible > 0 AND deleted = 0", new String[] { "%" + this.mContext.getString(R.string.family) + "%" }, null);
    if (groupCursor != null)
    {
      if (groupCursor.moveToFirst()) {
        do
        {
          String groupId = groupCursor.getString(0);
          String groupSourceId = groupCursor.getString(1);
          // Both ids are bound in the membership query below, so a group missing either is
          // skipped.
          if ((groupId != null) && (groupSourceId != null))
          {
            // members of the group, matched either by row id or by source id
            Cursor memberCursor = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] { "lookup" }, "mimetype = ? AND (data1 = ? OR group_sourceid = ?)", new String[] { "vnd.android.cursor.item/group_membership", groupId, groupSourceId }, null);
            if (memberCursor != null)
            {
              if (memberCursor.moveToFirst()) {
                do
                {
                  RecommenderContactInfo info = map.get(memberCursor.getString(0));
                  if (info != null)
                  {
                    // Added once per membership row, so a contact in two matching groups gains
                    // 100.
                    info.addToRank(50);
                    info.isPartOfFamilyGroup = true;
                  }
                } while (memberCursor.moveToNext());
              }
              memberCursor.close();
            }
          }
        } while (groupCursor.moveToNext());
      }
      groupCursor.close();
    }
  }
  
  private void addFamilyNamesRank(HashMap<String, RecommenderContactInfo> map, ContentResolver resolver)
  {
    // For each nickname N the clause matches display names equal to N, starting with "N " or
    // ending with " N"; sqlEscapeString quotes each pattern.
    String[] projection = { "lookup", "display_name" };
    StringBuilder selection = new StringBuilder();
    selection.append("(");
    String[] nicknames = this.mContext.getResources().getStringArray(R.array.family_nicknames);
    int i = 0;
    // match each nickname as the whole name, as the first word or as the last word
    while (i < nicknames.length)
    {
      if (i > 0) {
        selection.append(" OR ");
      }
      selection.append("display_name LIKE ").append(DatabaseUtils.sqlEscapeString(nicknames[i])).append(" OR ").append("display_name LIKE ").append(DatabaseUtils.sqlEscapeString(nicknames[i] + " %")).append(" OR ").append("display_name LIKE ").append(DatabaseUtils.sqlEscapeString("% " + nicknames[i]));
      i += 1;
    }
    selection.append(") AND has_phone_number > 0");
    Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, projection, selection.toString(), null, null);
    if (cursor != null)
    {
      while (cursor.moveToNext())
      {
        RecommenderContactInfo info = map.get(cursor.getString(0));
        if (info != null)
        {
          info.addToRank(50);
          info.hasRelationalNickname = true;
        }
      }
      cursor.close();
    }
  }
  
  private void addLastNameMatchRank(HashMap<String, RecommenderContactInfo> map, String lastName, ContentResolver resolver)
  {
    if (!TextUtils.isEmpty(lastName))
    {
      // data3 on a name row is the family name; the pattern has no wildcards, so the whole last
      // name must match.
      Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] { "lookup" }, "mimetype = ? AND data3 like ?", new String[] { "vnd.android.cursor.item/name", lastName }, null);
      if (cursor != null)
      {
        while (cursor.moveToNext())
        {
          RecommenderContactInfo info = map.get(cursor.getString(0));
          if (info != null)
          {
            info.addToRank(15);
            info.hasMatchingLastName = true;
          }
        }
        cursor.close();
      }
    }
  }
  
  private void addMostContactedRank(HashMap<String, RecommenderContactInfo> map, ContentResolver resolver)
  {
    // Only contacts reached more than five times, most contacted first.
    Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[] { "lookup" }, "times_contacted > 5 AND has_phone_number > 0", null, "times_contacted DESC");
    if (cursor != null)
    {
      // only contacts found in the map count towards the top 5 and top 20
      int count = 0;
      // Example: the first five mapped contacts gain 40 each and the next fifteen gain 10;
      // unmapped rows are skipped without using a slot.
      while ((cursor.moveToNext()) && (count < 20))
      {
        RecommenderContactInfo info = map.get(cursor.getString(0));
        if (info != null)
        {
          int rank;
          if (count < 5)
          {
            rank = 40;
            info.isTop5Contacted = true;
          }
          else
          {
            rank = 10;
            info.isTop20Contacted = true;
          }
          info.addToRank(rank);
          count += 1;
        }
      }
      cursor.close();
    }
  }
  
  private void addRelationRank(HashMap<String, RecommenderContactInfo> map, ContentResolver resolver)
  {
    String[] projection = { "lookup", "data2", "mimetype" };
    // Every relation row adds 50, so a contact with two relation entries gains 100.
    Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, projection, "mimetype = 'vnd.android.cursor.item/relation' AND has_phone_number > 0", null, null);
    if (cursor != null)
    {
      while (cursor.moveToNext())
      {
        RecommenderContactInfo info = map.get(cursor.getString(0));
        if (info != null)
        {
          info.addToRank(50);
          info.hasRelation = true;
        }
      }
      cursor.close();
    }
  }
  
  private void addRingtoneRank(HashMap<String, RecommenderContactInfo> map, ContentResolver resolver)
  {
    // Contacts with any custom ringtone set gain 20.
    Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[] { "lookup", "custom_ringtone" }, "custom_ringtone NOT NULL AND has_phone_number > 0", null, null);
    if (cursor != null)
    {
      while (cursor.moveToNext())
      {
        RecommenderContactInfo info = map.get(cursor.getString(0));
        if (info != null)
        {
          info.addToRank(20);
          info.hasCustomRingtone = true;
        }
      }
      cursor.close();
    }
  }
  
  private void addStarredRank(HashMap<String, RecommenderContactInfo> map, ContentResolver resolver)
  {
    // Starred contacts gain 50.
    Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[] { "lookup" }, "starred > 0 AND has_phone_number > 0", null, null);
    if (cursor != null)
    {
      while (cursor.moveToNext())
      {
        RecommenderContactInfo info = map.get(cursor.getString(0));
        if (info != null)
        {
          info.addToRank(50);
          info.isFavoriteContact = true;
        }
      }
      cursor.close();
    }
  }
  
  @Override
  public void calculateRecommendations(HashMap<String, RecommenderContactInfo> map)
  {
    // Each step only adds to entries already in the map, so the order of these calls does not
    // change the final ranks.
    ContentResolver resolver = this.mContext.getContentResolver();
    addFamilyGroupRank(map, resolver);
    addFamilyNamesRank(map, resolver);
    addLastNameMatchRank(map, this.mUserLastName, resolver);
    addStarredRank(map, resolver);
    addMostContactedRank(map, resolver);
    addRingtoneRank(map, resolver);
    addRelationRank(map, resolver);
    addEmailRank(map, resolver);
    addAddressRank(map, resolver);
  }
  
  @Override
  public HashMap<String, RecommenderContactInfo> getContacts(boolean onlyWithPhoneNumber)
  {
    // Stays null when the query returns no cursor, so callers can receive null.
    LinkedHashMap<String, RecommenderContactInfo> result = null;
    String phonePrefix = null;
    LinkedHashMap<String, RecommenderContactInfo> contacts = new LinkedHashMap<>();
    // Name, phone and photo rows; onlyWithPhoneNumber further limits them to contacts that have a
    // number.
    StringBuilder selection = new StringBuilder().append("(").append("mimetype").append(" = ? OR ").append("mimetype").append(" = ? OR ").append("mimetype").append(" = ? )");
    if (onlyWithPhoneNumber) {
      selection.append(" AND ").append("has_phone_number").append(" > 0");
    }
    String[] selectionArgs = { "vnd.android.cursor.item/name", "vnd.android.cursor.item/phone_v2", "vnd.android.cursor.item/photo" };
    // Rows arrive sorted by display name, and the LinkedHashMap keeps contacts in that order.
    Cursor cursor = this.mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, sMinimumProjection, selection.toString(), selectionArgs, "display_name ASC");
    if (cursor != null)
    {
      boolean matchPhones;
      String phoneMiddle;
      // parts of the user's own number that contact numbers are matched against
      if ((!TextUtils.isEmpty(this.mPhoneNumber)) && (this.mPhoneNumber.length() > 8))
      {
        // Example: a normalized number of nine characters "123456789" gives prefix "123456" and
        // middle "78"; numbers of eight or fewer characters turn matching off.
        phonePrefix = this.mPhoneNumber.substring(0, 6);
        phoneMiddle = this.mPhoneNumber.substring(6, 8);
        matchPhones = true;
      }
      else
      {
        matchPhones = false;
        phoneMiddle = null;
      }
      // contacts dropped for having no display name
      Set<String> skippedKeys = new HashSet<>();
      while (cursor.moveToNext())
      {
        String mimeType = cursor.getString(cursor.getColumnIndex("mimetype"));
        String lookupKey = cursor.getString(cursor.getColumnIndex("lookup"));
        // Once a contact is dropped for having no name, its later rows are ignored; rows seen
        // before its name row have already been discarded with it.
        if (!skippedKeys.contains(lookupKey))
        {
          RecommenderContactInfo info = contacts.get(lookupKey);
          if (info == null)
          {
            info = new RecommenderContactInfo();
            info.lookupKey = lookupKey;
            contacts.put(lookupKey, info);
          }
          switch (mimeType)
          {
          case "vnd.android.cursor.item/name":
            info.firstName = cursor.getString(cursor.getColumnIndex("data2"));
            info.lastName = cursor.getString(cursor.getColumnIndex("data3"));
            info.name = cursor.getString(cursor.getColumnIndex("data1"));
            if (TextUtils.isEmpty(info.name))
            {
              contacts.remove(lookupKey);
              skippedKeys.add(lookupKey);
            }
            break;
          case "vnd.android.cursor.item/phone_v2":
            String phone = cursor.getString(cursor.getColumnIndex("data1"));
            // The primary number is placed first in phones.
            if (cursor.getInt(cursor.getColumnIndex("is_primary")) > 0) {
              info.phones.add(0, phone);
            } else {
              info.phones.add(phone);
            }
            // Each phone after the first adds 7, so a contact with three numbers gains 14.
            if (info.phones.size() > 1)
            {
              info.addToRank(7);
              info.hasMultiplePhones = true;
            }
            if (matchPhones) {
              RecommenderPhoneMatcher.match(phonePrefix, phoneMiddle, info, phone);
            }
            break;
          case "vnd.android.cursor.item/photo":
            info.imageUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
            // A photo URI adds 4.
            if (!TextUtils.isEmpty(info.imageUri))
            {
              info.addToRank(4);
              info.hasImage = true;
            }
            break;
          default:
            break;
          }
        }
      }
      cursor.close();
      result = contacts;
    }
    return result;
  }
}
