/*
 * Wraps a value of any type. toString uses String.valueOf, so a null value prints as null instead
 * of throwing.
 */
package com.miritec.model_store.base.entity;

/**
 * The id of a stored entity: a value whose text is the entity's key in a local store.
 */
public class Identifier<T> {
    private final T value;

    public Identifier(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
