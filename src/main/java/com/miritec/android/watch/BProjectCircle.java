/*
 * Holds one circle's settings (id, name, CircleType, color, counts, member list, feature flags and
 * two prices) and converts them between Gson JSON trees, Android Parcels and plain setter calls.
 * parseCircles walks a JSON array and hands each non-null object to parseCircle. parseCircle
 * starts from a default-constructed circle and overwrites only the fields whose keys are present
 * and not JSON null, so absent keys keep the field initializers. toJson writes the same key names
 * back, nesting the four feature fields under "features". Member entries are delegated to
 * BProjectFamilyMember for JSON and Parcel conversion, and the Parcel read order must stay
 * identical to the write order.
 */
package com.miritec.android.watch;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.miritec.android.core.models.gson.CircleType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Mutable value object: every field has a setter, and equals/hashCode cover all instance fields,
 * so changing a circle after putting it in a HashSet or using it as a map key changes its hash.
 */
public class BProjectCircle implements Parcelable {
    private static final String TAG = BProjectCircle.class.getSimpleName();

    /**
     * Starts as an empty list, so addMember and the Parcel constructor's readTypedList can append
     * without a null check; setMembers may replace it with any list, including null.
     */
    private List<BProjectFamilyMember> members = new ArrayList<BProjectFamilyMember>();

    private String id = null;
    private String name = null;
    /**
     * Field initializers are the fallback values parseCircle keeps when a key is missing: BASIC
     * type, color "ffffff", memberCount 1, zero unread messages, inactive, not premium, prices 5.0
     * and 50.
     */
    private CircleType type = CircleType.BASIC;
    private String color = "ffffff";
    /**
     * Stored independently of members.size(); nothing here keeps the two in step, so a circle
     * parsed with three members and no "memberCount" key still reports 1.
     */
    private int memberCount = 1;
    private int unreadMessages = 0;

    private boolean active = false;
    // Is the premium feature enabled
    private boolean premium = false;
    private double priceMonth = 5.0d;
    private double priceYear = 50d;

    public BProjectCircle() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field on one side without the other shifts every later read.
     */
    public BProjectCircle(Parcel in) {
        id = in.readString();
        name = in.readString();
        // Restores the enum from the constant name written by type.name(); an unknown name throws
        // IllegalArgumentException.
        type = CircleType.valueOf(in.readString());
        color = in.readString();
        memberCount = in.readInt();
        unreadMessages = in.readInt();
        // Appends the members into the list created by the field initializer, using
        // BProjectFamilyMember.CREATOR for each entry.
        in.readTypedList(members, BProjectFamilyMember.CREATOR);
        // Booleans travel as ints, written as 1 or 0; any positive value reads back as true.
        active = in.readInt() > 0 ? true : false;
        premium = in.readInt() > 0 ? true : false;
        priceMonth = in.readDouble();
        priceYear = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(name);
        out.writeString(type.name());
        out.writeString(color);
        out.writeInt(memberCount);
        out.writeInt(unreadMessages);
        // Each member is written through BProjectFamilyMember.writeToParcel, matching the
        // readTypedList call in the constructor.
        out.writeTypedList(members);
        out.writeInt(active ? 1 : 0);
        out.writeInt(premium ? 1 : 0);
        out.writeDouble(priceMonth);
        out.writeDouble(priceYear);
    }

    /**
     * Required by the Parcelable contract; the framework uses it to rebuild circles and circle
     * arrays from a Parcel.
     */
    public static final Parcelable.Creator<BProjectCircle> CREATOR = new Parcelable.Creator<BProjectCircle>() {
        @Override
        public BProjectCircle createFromParcel(Parcel in) {
            return new BProjectCircle(in);
        }

        @Override
        public BProjectCircle[] newArray(int size) {
            return new BProjectCircle[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means no file descriptors are written into the Parcel.
        return 0;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(CircleType _type) {
        type = _type;
    }

    /**
     * Trims the text and uppercases it with Locale.ENGLISH before matching, so the result does not
     * depend on the device locale (for example the Turkish dotless i). valueOf needs an exact
     * constant name; anything else throws IllegalArgumentException, which propagates out of
     * parseCircle and parseCircles.
     */
    public void setTypeFromString(String stringType) {
        // Example: " basic " is trimmed and uppercased to "BASIC", which resolves to
        // CircleType.BASIC; a null argument throws NullPointerException from trim().
        CircleType type2Set = CircleType.valueOf(stringType.trim().toUpperCase(Locale.ENGLISH));
        setType(type2Set);
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setMemberCount(int mCount) {
        memberCount = mCount;
    }

    public void setUnreadMessages(int unreadMsgns) {
        unreadMessages = unreadMsgns;
    }

    public void setPremium(boolean _premium) {
        premium = _premium;
    }

    public void setActive(boolean _active) {
        active = _active;
    }

    public void setPriceMonth(double _price) {
        priceMonth = _price;
    }

    public void setPriceYear(double _price) {
        priceYear = _price;
    }

    public void setMembers(List<BProjectFamilyMember> _members) {
        // Stores the caller's list itself, so later addMember calls change that list and changes
        // the caller makes show up in this circle.
        members = _members;
    }

    public void clearMembers() {
        // Assigns a fresh list instead of clearing in place, so a list earlier handed to
        // setMembers is left untouched.
        members = new ArrayList<BProjectFamilyMember>();
    }

    public void addMember(BProjectFamilyMember m) {
        // Appends without checking for duplicates; it throws if members was set to null.
        members.add(m);
    }

    /**
     * Returns null for a null array and an empty list for an empty array; JSON-null elements are
     * skipped, while a non-object element makes getAsJsonObject throw IllegalStateException and
     * aborts the whole call.
     */
    public static List<BProjectCircle> parseCircles(JsonArray jsonArray) {
        List<BProjectCircle> parsedCircles = null;
        if (null != jsonArray) {
            parsedCircles = new ArrayList<BProjectCircle>();
            for (JsonElement element : jsonArray) {
                /**
                 * For json parsing only if the element is not null
                 */
                if (!element.isJsonNull()) {
                    BProjectCircle circle = parseCircle(element.getAsJsonObject());
                    if (null != circle) {
                        parsedCircles.add(circle);
                    }
                }

            }

        }
        return parsedCircles;
    }

    /**
     * Every key is handled on its own: a missing or JSON-null value leaves the default, while a
     * value of the wrong shape makes the matching Gson getAs call throw. Example:
     * {"id":"7","memberCount":3} yields id "7", memberCount 3, type BASIC, color "ffffff", no
     * members and default prices.
     */
    private static BProjectCircle parseCircle(JsonObject jsonObject) {
        BProjectCircle parsedCircle = null;
        if (null != jsonObject) {

            /**
             * For json parsing only if the json object is not null
             */
            if (!jsonObject.isJsonNull()) {
                BProjectCircle circle = new BProjectCircle();

                if (jsonObject.has("id")) {
                    final JsonElement jsonElement = jsonObject.get("id");
                    if (!jsonElement.isJsonNull()) {
                        final String parsedId = jsonElement.getAsString();
                        Log.i(TAG, "parsedId:" + parsedId);
                        circle.setId(parsedId);
                    }
                }

                if (jsonObject.has("name")) {
                    final JsonElement jsonElement = jsonObject.get("name");
                    if (!jsonElement.isJsonNull()) {
                        final String parsedName = jsonElement.getAsString();
                        Log.i(TAG, "parsedName:" + parsedName);
                        circle.setName(parsedName);
                    }
                }

                if (jsonObject.has("type")) {
                    final JsonElement jsonElement = jsonObject.get("type");
                    if (!jsonElement.isJsonNull()) {
                        // get from json file
                        final String parsedType = jsonElement.getAsString();
                        Log.i(TAG, "parsedType:" + parsedType);
                        // A type string that matches no CircleType constant throws here, which
                        // aborts the enclosing parseCircles call rather than skipping this circle.
                        circle.setTypeFromString(parsedType);
                    }
                }

                if (jsonObject.has("color")) {
                    final JsonElement jsonElement = jsonObject.get("color");
                    if (!jsonElement.isJsonNull()) {
                        final String parsedColor = jsonElement.getAsString();
                        if (null != parsedColor) {
                            circle.setColor(parsedColor);
                        }
                    }
                }

                // Counts are taken as sent and not checked against the size of the "members"
                // array.
                if (jsonObject.has("memberCount")) {
                    final JsonElement jsonElement = jsonObject.get("memberCount");
                    if (!jsonElement.isJsonNull()) {
                        final int parsedMemberCount = jsonElement.getAsInt();
                        Log.i(TAG, "parsedMemberCount:" + parsedMemberCount);
                        circle.setMemberCount(parsedMemberCount);
                    }
                }

                if (jsonObject.has("unreadMessages")) {
                    final JsonElement jsonElement = jsonObject.get("unreadMessages");
                    if (!jsonElement.isJsonNull()) {
                        final int parsedUnreadMessageCount = jsonElement.getAsInt();
                        Log.i(TAG, "parsedUnreadMessages:" + parsedUnreadMessageCount);
                        circle.setUnreadMessages(parsedUnreadMessageCount);
                    }
                }

                // Circle members
                if (jsonObject.has("members")) {
                    final JsonElement jsonElement = jsonObject.get("members");
                    if (!jsonElement.isJsonNull()) {
                        // clear array
                        circle.clearMembers();
                        final JsonArray jsonArrayOfFamilyMembers = jsonElement.getAsJsonArray();
                        final int numFamilyMembers = jsonArrayOfFamilyMembers.size();
                        for (int familyMemberIndex = 0; familyMemberIndex < numFamilyMembers; familyMemberIndex++) {
                            JsonElement e = jsonArrayOfFamilyMembers.get(familyMemberIndex);
                            JsonObject jsonFamilyMember = e.getAsJsonObject();
                            BProjectFamilyMember parsedFamilyMember = BProjectFamilyMember
                                    .parseMember(jsonFamilyMember);
                            Log.i(TAG, "circle family member:" + parsedFamilyMember);
                            if (null != parsedFamilyMember) {
                                // Add to family member
                                circle.addMember(parsedFamilyMember);
                            }
                        }
                    }
                }

                // Premium Features
                if (jsonObject.has("features")) {
                    final JsonElement jsonElement = jsonObject.get("features");
                    if (!jsonElement.isJsonNull()) {
                        final JsonObject jsonFeatures = jsonElement.getAsJsonObject();
                        // ===============
                        // ACTIVE
                        if (jsonFeatures.has("active")) {
                            Log.i(TAG, "has: active");
                            if (!jsonFeatures.get("active").isJsonNull()) {
                                final boolean parsedIsActive = jsonFeatures.get("active").getAsBoolean();
                                Log.i(TAG, "parsedIsActive:" + parsedIsActive);
                                circle.setActive(parsedIsActive);
                            }
                        }
                        // ===============
                        // PREMIUM
                        if (jsonFeatures.has("premium")) {
                            Log.i(TAG, "has: premium");
                            if (!jsonFeatures.get("premium").isJsonNull()) {
                                final boolean parsedPremium = jsonFeatures.get("premium").getAsBoolean();
                                Log.i(TAG, "parsedPremium:" + parsedPremium);
                                circle.setPremium(parsedPremium);
                            }
                        }
                        // =============
                        // PRICE MONTH
                        if (jsonFeatures.has("priceMonth")) {
                            Log.i(TAG, "has: priceMonth");
                            if (!jsonFeatures.get("priceMonth").isJsonNull()) {
                                final double parsedPriceMonth = jsonFeatures.get("priceMonth").getAsDouble();
                                Log.i(TAG, "parsedPriceMonth:" + parsedPriceMonth);
                                circle.setPriceMonth(parsedPriceMonth);
                            }
                        }
                        // =============
                        // PRICE YEAR
                        if (jsonFeatures.has("priceYear")) {
                            Log.i(TAG, "has: priceYear");
                            if (!jsonFeatures.get("priceYear").isJsonNull()) {
                                final double parsedPriceYear = jsonFeatures.get("priceYear").getAsDouble();
                                Log.i(TAG, "parsedPriceYear:" + parsedPriceYear);
                                circle.setPriceYear(parsedPriceYear);
                            }
                        }
                    } else {
                        Log.e(TAG, "features is JsonNull");
                    }
                }

                // The circle is returned even if no known key matched, so {} gives a circle with
                // null id and name and all other defaults.
                parsedCircle = circle;
                Log.e(TAG, "PARSED CIRCLE: " + parsedCircle);
            } else {
                Log.e(TAG, "jsonObject is JsonNull");
            }

        } else {
            Log.e(TAG, "jsonObject == null");
        }

        return parsedCircle;
    }

    /**
     * Returns null for a null circle. Uses the same key names and nesting that parseCircle reads,
     * so the output can be parsed back; null id, name or color are written as JSON null.
     */
    public static JsonObject toJson(BProjectCircle circle) {
        JsonObject jsonObject = null;

        if (circle != null) {
            jsonObject = new JsonObject();
            jsonObject.addProperty("id", circle.id);
            jsonObject.addProperty("name", circle.name);
            // The enum's constant name is written, which setTypeFromString accepts again because
            // it only trims and uppercases; a null type throws NullPointerException here.
            jsonObject.addProperty("type", circle.type.name());
            jsonObject.addProperty("color", circle.color);
            jsonObject.addProperty("memberCount", circle.memberCount);
            jsonObject.addProperty("unreadMessages", circle.unreadMessages);

            // Circle members
            JsonArray jsonArrayOfMembers = new JsonArray();
            // A null members list still produces an empty "members" array, so readers always find
            // the key.
            if (circle.members != null) {
                for (BProjectFamilyMember bProjectFamilyMember : circle.members) {
                    // Member conversion returns null only for a null element, and such elements
                    // are left out of the array.
                    JsonObject jsonMember = BProjectFamilyMember.toJson(bProjectFamilyMember);
                    if (jsonMember != null) {
                        jsonArrayOfMembers.add(jsonMember);
                    }
                }
            }
            jsonObject.add("members", jsonArrayOfMembers);
            //
            // FEATURES
            //
            JsonObject jsonFeatures = new JsonObject();
            jsonFeatures.addProperty("premium", circle.premium);
            jsonFeatures.addProperty("priceMonth", circle.priceMonth);
            jsonFeatures.addProperty("priceYear", circle.priceYear);
            jsonFeatures.addProperty("active", circle.active);
            jsonObject.add("features", jsonFeatures);
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        // Labels carry "m"-prefixed names that differ from the field names; the members list
        // prints through each BProjectFamilyMember.toString.
        return "BProjectCircle [mFamilyMembers=" + members + ", mId=" + id + ", mName=" + name + ", mType=" + type
                + ", mColor=" + color + ", mMemberCount=" + memberCount + ", mUnreadMessages=" + unreadMessages
                + ", mIsActive=" + active + ", mPremium=" + premium + ", mPriceMonth=" + priceMonth + ", mPriceYear="
                + priceYear + "]";
    }

    @Override
    public int hashCode() {
        // Combines the same eleven fields that equals compares, so equal circles always hash
        // alike; 1231/1237 match Boolean.hashCode and the folded long bits match Double.hashCode.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((color == null) ? 0 : color.hashCode());
        result = prime * result + ((members == null) ? 0 : members.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + (active ? 1231 : 1237);
        result = prime * result + memberCount;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + (premium ? 1231 : 1237);
        long temp;
        temp = Double.doubleToLongBits(priceMonth);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(priceYear);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + unreadMessages;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Requires the exact same class, so a subclass instance never equals a BProjectCircle.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BProjectCircle other = (BProjectCircle) obj;
        if (color == null) {
            if (other.color != null)
                return false;
        } else if (!color.equals(other.color))
            return false;
        // List equality compares members pairwise in order, so the same members in a different
        // order make circles unequal.
        if (members == null) {
            if (other.members != null)
                return false;
        } else if (!members.equals(other.members))
            return false;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (active != other.active)
            return false;
        if (memberCount != other.memberCount)
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (premium != other.premium)
            return false;
        // Comparing raw bits treats NaN as equal to NaN and 0.0 as different from -0.0, consistent
        // with the hash computation.
        if (Double.doubleToLongBits(priceMonth) != Double.doubleToLongBits(other.priceMonth))
            return false;
        if (Double.doubleToLongBits(priceYear) != Double.doubleToLongBits(other.priceYear))
            return false;
        if (type != other.type)
            return false;
        if (unreadMessages != other.unreadMessages)
            return false;
        return true;
    }

}
