/*
 * Abstract value base for UserAttributes, holding eight fields set once by the constructor, with
 * accessors and field-by-field equality and hashing. Its mutable Builder collects boxed values,
 * refuses to build while any value is unset, and constructs AutoValue_UserAttributes.
 * Builder(source) copies every field, so a caller can change only a few, as the attribute updater
 * does.
 */
package com.miritec.android.appboy.model;

/**
 * Value-class base of UserAttributes: the fields, accessors, equals, hashCode, toString and the
 * Builder (what AutoValue generates).
 */
abstract class $AutoValue_UserAttributes extends UserAttributes {
    /**
     * Primitive fields need no null checks; only the two strings are guarded in the constructor.
     */
    private final int updateCount;
    private final long lastUpdated;
    private final boolean isAdmin;
    private final String firstName;
    private final String email;
    private final int circleCount;
    private final int memberCount;
    private final int placeCount;

    $AutoValue_UserAttributes(int updateCount, long lastUpdated, boolean isAdmin, String firstName, String email,
            int circleCount, int memberCount, int placeCount) {
        this.updateCount = updateCount;
        this.lastUpdated = lastUpdated;
        this.isAdmin = isAdmin;
        // A null first name or email fails at construction, which lets equals and hashCode call
        // methods on them without null checks.
        if (firstName == null) {
            throw new NullPointerException("Null firstName");
        }
        this.firstName = firstName;
        if (email == null) {
            throw new NullPointerException("Null email");
        }
        this.email = email;
        this.circleCount = circleCount;
        this.memberCount = memberCount;
        this.placeCount = placeCount;
    }

    @Override
    public int updateCount() {
        return updateCount;
    }

    @Override
    public long lastUpdated() {
        return lastUpdated;
    }

    @Override
    public boolean isAdmin() {
        return isAdmin;
    }

    @Override
    public String firstName() {
        return firstName;
    }

    @Override
    public String email() {
        return email;
    }

    @Override
    public int circleCount() {
        return circleCount;
    }

    @Override
    public int memberCount() {
        return memberCount;
    }

    @Override
    public int placeCount() {
        return placeCount;
    }

    @Override
    public String toString() {
        // Fields are printed in the same order that equals compares them, not in declaration
        // order.
        return "UserAttributes{updateCount=" + updateCount + ", lastUpdated=" + lastUpdated + ", memberCount=" + memberCount
                + ", circleCount=" + circleCount + ", isAdmin=" + isAdmin + ", firstName=" + firstName + ", email=" + email
                + ", placeCount=" + placeCount + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Any UserAttributes can compare equal, not only this class, because the comparison goes
        // through the accessors.
        if (!(o instanceof UserAttributes)) {
            return false;
        }
        UserAttributes that = (UserAttributes) o;
        // Every field counts, updateCount and lastUpdated included, so two sets with the same
        // counts and names but different update counts are unequal.
        return updateCount == that.updateCount() && lastUpdated == that.lastUpdated() && memberCount == that.memberCount()
                && circleCount == that.circleCount() && isAdmin == that.isAdmin() && firstName.equals(that.firstName())
                && email.equals(that.email()) && placeCount == that.placeCount();
    }

    @Override
    public int hashCode() {
        // Each step multiplies by 1000003 and XORs in the next field, in the same order as equals,
        // so equal values give equal hashes.
        int h = 1000003 ^ updateCount;
        // Folds the 64-bit time into 32 bits by XORing the high and low halves, as Long.hashCode
        // does; for example 0x100000002 gives 3.
        h = h * 1000003 ^ (int) ((lastUpdated >>> 32) ^ lastUpdated);
        h = h * 1000003 ^ memberCount;
        h = h * 1000003 ^ circleCount;
        // Booleans map to 1231 and 1237, the same constants Boolean.hashCode uses.
        h = h * 1000003 ^ (isAdmin ? 1231 : 1237);
        h = h * 1000003 ^ firstName.hashCode();
        h = h * 1000003 ^ email.hashCode();
        // Overflow in the multiplications wraps around, as Java int arithmetic does; it only mixes
        // the bits.
        return h * 1000003 ^ placeCount;
    }

    static final class Builder extends UserAttributes.Builder {
        /**
         * Boxed types let null mean "not yet set", which build() checks for each field.
         */
        private Integer updateCount;
        private Long lastUpdated;
        private Integer memberCount;
        private Integer circleCount;
        private Boolean isAdmin;
        private String firstName;
        private String email;
        private Integer placeCount;

        Builder() {
        }

        /**
         * Copies all eight values, so build() succeeds unless a string setter is later given null.
         */
        Builder(UserAttributes source) {
            this.updateCount = source.updateCount();
            this.lastUpdated = source.lastUpdated();
            this.memberCount = source.memberCount();
            this.circleCount = source.circleCount();
            this.isAdmin = source.isAdmin();
            this.firstName = source.firstName();
            this.email = source.email();
            this.placeCount = source.placeCount();
        }

        @Override
        public UserAttributes.Builder setUpdateCount(int value) {
            updateCount = value;
            return this;
        }

        @Override
        public UserAttributes.Builder setLastUpdated(long value) {
            lastUpdated = value;
            return this;
        }

        @Override
        public UserAttributes.Builder setMemberCount(int value) {
            memberCount = value;
            return this;
        }

        @Override
        public UserAttributes.Builder setCircleCount(int value) {
            circleCount = value;
            return this;
        }

        @Override
        public UserAttributes.Builder setIsAdmin(boolean value) {
            isAdmin = value;
            return this;
        }

        @Override
        public UserAttributes.Builder setFirstName(String value) {
            firstName = value;
            return this;
        }

        @Override
        public UserAttributes.Builder setEmail(String value) {
            email = value;
            return this;
        }

        @Override
        public UserAttributes.Builder setPlaceCount(int value) {
            placeCount = value;
            return this;
        }

        @Override
        public UserAttributes build() {
            // Names of unset properties accumulate, each with a leading space; for example, both
            // strings unset give " firstName email".
            String missing = "";
            if (updateCount == null) {
                missing += " updateCount";
            }
            if (lastUpdated == null) {
                missing += " lastUpdated";
            }
            if (memberCount == null) {
                missing += " memberCount";
            }
            if (circleCount == null) {
                missing += " circleCount";
            }
            if (isAdmin == null) {
                missing += " isAdmin";
            }
            if (firstName == null) {
                missing += " firstName";
            }
            if (email == null) {
                missing += " email";
            }
            if (placeCount == null) {
                missing += " placeCount";
            }
            if (!missing.isEmpty()) {
                // The message lists every missing property at once, not just the first.
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            // Unboxing cannot throw here because every boxed field was checked above; the argument
            // order follows the constructor, not the field order.
            return new AutoValue_UserAttributes(updateCount, lastUpdated, isAdmin, firstName, email, circleCount, memberCount, placeCount);
        }
    }
}
