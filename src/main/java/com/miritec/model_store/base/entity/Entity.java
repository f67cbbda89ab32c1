/*
 * Keeps the id given at construction for the entity's whole life; subclasses pass it in through
 * super.
 */
package com.miritec.model_store.base.entity;

/**
 * Something a store keeps, known by its id.
 */
public abstract class Entity<I extends Identifier<?>> {
    private final I id;

    protected Entity(I id) {
        this.id = id;
    }

    public I getId() {
        return id;
    }
}
