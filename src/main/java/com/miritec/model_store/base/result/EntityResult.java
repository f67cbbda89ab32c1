/*
 * All three fields are final and set in the one constructor. Nothing here requires either entity
 * to be non-null.
 */
package com.miritec.model_store.base.result;

/**
 * What a store write gave: its status, with the entity it removed or the one it saved.
 */
public class EntityResult<E> {
    public enum Status {
        SUCCESS,
        ERROR
    }

    private final Status status;
    private final E removed;
    private final E saved;

    public EntityResult(Status status, E removed, E saved) {
        this.status = status;
        this.removed = removed;
        this.saved = saved;
    }
}
