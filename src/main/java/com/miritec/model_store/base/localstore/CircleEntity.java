/*
 * Every field is final and set once in the constructor, and Lombok's @Getter adds one getter per
 * field. The id is a plain Identifier of String, unlike members, which use CompoundCircleId.
 */
package com.miritec.model_store.base.localstore;

import com.miritec.android.core.models.gson.CircleType;
import com.miritec.model_store.base.entity.Entity;
import com.miritec.model_store.base.entity.Identifier;

import java.util.List;

import lombok.Getter;

/**
 * A circle as the store keeps it: its name and type, counts, its subscription and its members.
 */
@Getter
public class CircleEntity extends Entity<Identifier<String>> {
    private final String name;
    private final CircleType type;
    /**
     * The unread counts are plain ints with no range check, so zero or negative values are stored
     * as given.
     */
    private final int unreadMessages;
    private final int unreadNotifications;
    private final long createdAt;
    /**
     * The constructor stores this list reference as passed, so later changes to that list show
     * through this entity.
     */
    private final List<MemberEntity> members;
    private final double priceMonth;
    private final double priceYear;
    private final String ownerId;
    private final String skuId;

    public CircleEntity(Identifier<String> id, String name, CircleType type, int unreadMessages, int unreadNotifications,
            long createdAt, List<MemberEntity> members, double priceMonth, double priceYear, String ownerId, String skuId) {
        super(id);
        this.name = name;
        this.type = type;
        this.unreadMessages = unreadMessages;
        this.unreadNotifications = unreadNotifications;
        this.createdAt = createdAt;
        this.members = members;
        this.priceMonth = priceMonth;
        this.priceYear = priceYear;
        this.ownerId = ownerId;
        this.skuId = skuId;
    }
}
