/*
 * Reads and writes a relation group as a two-key object of lower-case enum names. Each part starts
 * as UNKNOWN and is replaced only by a case-insensitive name match, so missing, null or
 * unrecognised values stay UNKNOWN. The object is then built through
 * FamilyMemberRelationGroup.valueOf.
 */
package com.miritec.android.core.adapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.miritec.android.core.models.gson.FamilyMemberRelationGroup;

import java.io.IOException;
import java.util.Locale;

/**
 * A member's relation group: {"ageGroup": "adult", "gender": "female"}, names in any case;
 * unknown or missing values read as UNKNOWN.
 */
public class RelationGroupTypeAdapter extends TypeAdapter<FamilyMemberRelationGroup> {

    @Override
    public void write(JsonWriter out, FamilyMemberRelationGroup group) throws IOException {
        if (group == null) {
            out.nullValue();
            return;
        }
        out.beginObject();
        // Locale.US keeps the lower-casing independent of the device language; both parts must be
        // non-null here.
        out.name("ageGroup").value(group.ageGroup.name().toLowerCase(Locale.US));
        out.name("gender").value(group.gender.name().toLowerCase(Locale.US));
        out.endObject();
    }

    @Override
    public FamilyMemberRelationGroup read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // Defaults for keys that are absent, null or unmatched.
        FamilyMemberRelationGroup.AgeGroup ageGroup = FamilyMemberRelationGroup.AgeGroup.UNKNOWN;
        FamilyMemberRelationGroup.Gender gender = FamilyMemberRelationGroup.Gender.UNKNOWN;
        in.beginObject();
        while (in.hasNext()) {
            String name = in.nextName();
            // A null is only peeked here, so the branch below still has to consume it.
            String value = in.peek() == JsonToken.NULL ? null : in.nextString();
            if (value == null) {
                in.nextNull();
            } else if (name.equals("ageGroup")) {
                // Each constant name is compared ignoring case, so "Adult" and "ADULT" are treated
                // alike; with no match, ageGroup keeps its previous value.
                for (FamilyMemberRelationGroup.AgeGroup candidate : FamilyMemberRelationGroup.AgeGroup.values()) {
                    if (candidate.name().equalsIgnoreCase(value)) {
                        ageGroup = candidate;
                    }
                }
            } else if (name.equals("gender")) {
                for (FamilyMemberRelationGroup.Gender candidate : FamilyMemberRelationGroup.Gender.values()) {
                    if (candidate.name().equalsIgnoreCase(value)) {
                        gender = candidate;
                    }
                }
            }
        }
        in.endObject();
        // The two parsed parts are combined only after the whole object has been read, so the
        // order of keys does not matter.
        return FamilyMemberRelationGroup.valueOf(ageGroup, gender);
    }
}
