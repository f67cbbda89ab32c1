/*
 * Defines the immutable user-attributes value: counts, timestamps, an admin flag, a name and an
 * email. It offers a fresh builder, a builder copied from an existing value, and Gson hooks.
 * Construction is delegated to $AutoValue_UserAttributes, and JSON conversion to
 * AutoValue_UserAttributes.GsonTypeAdapter.
 */
package com.miritec.android.appboy.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.miritec.android.core.models.gson.Life360AdapterFactory;

public abstract class UserAttributes {

    public abstract int updateCount();
    public abstract long lastUpdated();
    public abstract int memberCount();
    public abstract int circleCount();
    public abstract boolean isAdmin();
    public abstract String firstName();
    public abstract String email();
    public abstract int placeCount();

    public abstract static class Builder {
        public abstract Builder setUpdateCount(int value);
        public abstract Builder setLastUpdated(long value);
        public abstract Builder setMemberCount(int value);
        public abstract Builder setCircleCount(int value);
        public abstract Builder setIsAdmin(boolean value);
        public abstract Builder setFirstName(String value);
        public abstract Builder setEmail(String value);
        public abstract Builder setPlaceCount(int value);
        public abstract UserAttributes build();
    }

    /**
     * Presets every numeric field to 0 and isAdmin to false, leaving firstName and email for the
     * caller to set.
     */
    public static Builder builder() {
        return new $AutoValue_UserAttributes.Builder()
                .setUpdateCount(0)
                .setLastUpdated(0L)
                .setIsAdmin(false)
                .setCircleCount(0)
                .setMemberCount(0)
                .setPlaceCount(0);
    }

    /**
     * The returned builder starts from the given value's fields, so callers can change a few
     * properties and build a modified copy.
     */
    public static Builder from(UserAttributes userAttribute) {
        return new $AutoValue_UserAttributes.Builder(userAttribute);
    }

    /**
     * Gives Gson the adapter that reads and writes this type under its JSON field names.
     */
    public static TypeAdapter<UserAttributes> typeAdapter(Gson gson) {
        return new AutoValue_UserAttributes.GsonTypeAdapter(gson);
    }

    /**
     * A new Gson is built on each call. Gson cannot construct the abstract UserAttributes on its
     * own, so parsing depends on the registered factory supplying an adapter for it.
     */
    public static UserAttributes fromJson(String json) {
        Gson gson =  new GsonBuilder()
                .registerTypeAdapterFactory(Life360AdapterFactory.create())
                .create();

        return gson.fromJson(json, UserAttributes.class);
    }
}
