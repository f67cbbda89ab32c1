/*
 * Adds a circle id beside the inherited value. toString joins them as circleId, a colon, then the
 * value: value m1 with circle c7 gives c7:m1, and a null circle gives null:m1.
 */
package com.miritec.model_store.base.entity;

/**
 * The id of something that belongs to a circle, such as a member: its own id with its circle's.
 * Its text, the store key, holds both, since one person is a member of several circles.
 */
public class CompoundCircleId extends Identifier<String> {
    private final String circleId;

    public CompoundCircleId(String value, String circleId) {
        super(value);
        this.circleId = circleId;
    }

    public String getCircleId() {
        return circleId;
    }

    @Override
    public String toString() {
        return circleId + ":" + getValue();
    }
}
