/*
 * Keyed by CompoundCircleId, so the same person in two circles is kept as two entities, one per
 * circle id. Lombok's @Getter generates a getter per field; the boolean admin gets an is-prefixed
 * getter.
 */
package com.miritec.model_store.base.localstore;

import com.miritec.model_store.base.entity.CompoundCircleId;
import com.miritec.model_store.base.entity.Entity;

import java.util.List;

import lombok.Getter;

/**
 * A member of one circle as the store keeps it. Each part (features, issues, location,
 * communications) may be missing.
 */
@Getter
public class MemberEntity extends Entity<CompoundCircleId> {
    private final String firstName;
    private final String lastName;
    private final String loginEmail;
    private final String loginPhone;
    private final String avatar;
    private final boolean admin;
    private final MemberFeatures features;
    private final List<MemberCommunication> communications;
    private final MemberIssues issues;
    private final MemberLocation location;
    /**
     * admin, position and createdAt are primitives and always hold a value. Nothing here rejects
     * null for the strings or the object parts.
     */
    private final int position;
    private final long createdAt;

    public MemberEntity(CompoundCircleId id, String firstName, String lastName, String loginEmail, String loginPhone,
            String avatar, boolean admin, MemberFeatures features, List<MemberCommunication> communications,
            MemberIssues issues, MemberLocation location, int position, long createdAt) {
        super(id);
        this.firstName = firstName;
        this.lastName = lastName;
        this.loginEmail = loginEmail;
        this.loginPhone = loginPhone;
        this.avatar = avatar;
        this.admin = admin;
        this.features = features;
        // communications is stored as the reference passed in; an empty list and null are both
        // kept as given.
        this.communications = communications;
        this.issues = issues;
        this.location = location;
        this.position = position;
        this.createdAt = createdAt;
    }
}
