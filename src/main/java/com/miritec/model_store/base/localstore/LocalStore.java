package com.miritec.model_store.base.localstore;

import android.content.Context;

import com.miritec.model_store.base.entity.Entity;
import com.miritec.model_store.base.entity.Identifier;
import com.miritec.model_store.base.result.EntityResult;

import io.reactivex.Flowable;
import io.reactivex.Observable;

import java.util.List;

/**
 * A store of entities on the device: streams of what it holds, and writes that answer with their
 * result. activate opens it, deactivate closes it.
 */
public abstract class LocalStore<I extends Identifier<?>, E extends Entity<I>> {

    public abstract void activate(Context context);

    public abstract void deactivate();

    public abstract Flowable<List<E>> getAllObservable();

    public abstract Flowable<List<E>> getAllObservable(String id);

    public abstract Flowable<E> getObservable(I id);

    public abstract Observable<EntityResult<E>> create(E entity);

    public abstract Observable<EntityResult<E>> update(E entity);

    /**
     * The batch update answers with one list of results, not one emission per entity.
     */
    public abstract Observable<List<EntityResult<E>>> update(List<E> entities);

    public abstract Observable<EntityResult<E>> updateNonNullFields(E entity);

    public abstract Observable<EntityResult<E>> delete(E entity);

    /**
     * An entity can be removed either from the whole entity or from its id alone.
     */
    public abstract Observable<EntityResult<E>> delete(I id);
}
