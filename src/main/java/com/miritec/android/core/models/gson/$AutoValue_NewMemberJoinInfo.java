/*
 * Immutable value base that rejects null ids at construction and defines equality and hashing over
 * circleId and memberId alone.
 */
package com.miritec.android.core.models.gson;

/**
 * Value-class base of NewMemberJoinInfo: the fields, accessors, equals, hashCode and toString
 * (what AutoValue generates).
 */
abstract class $AutoValue_NewMemberJoinInfo extends NewMemberJoinInfo {
    private final String circleId;
    private final String memberId;

    $AutoValue_NewMemberJoinInfo(String circleId, String memberId) {
        // These checks make non-null fields a rule of the class, which equals and hashCode rely on
        // without null guards of their own.
        if (circleId == null) {
            throw new NullPointerException("Null circleId");
        }
        this.circleId = circleId;
        if (memberId == null) {
            throw new NullPointerException("Null memberId");
        }
        this.memberId = memberId;
    }

    @Override
    public String circleId() {
        return circleId;
    }

    @Override
    public String memberId() {
        return memberId;
    }

    @Override
    public String toString() {
        return "NewMemberJoinInfo{circleId=" + circleId + ", memberId=" + memberId + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Compares through the accessors against any NewMemberJoinInfo, so different subclasses
        // are equal when their two ids match.
        if (!(o instanceof NewMemberJoinInfo)) {
            return false;
        }
        NewMemberJoinInfo that = (NewMemberJoinInfo) o;
        return circleId.equals(that.circleId()) && memberId.equals(that.memberId());
    }

    @Override
    public int hashCode() {
        // Mixes the two string hashes with the constant 1000003 by multiplying and XOR, so equal
        // ids always give equal hashes.
        return (1000003 ^ circleId.hashCode()) * 1000003 ^ memberId.hashCode();
    }
}
