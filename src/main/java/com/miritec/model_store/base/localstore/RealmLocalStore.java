/*
 * Stores entities of one type in a Realm database and exposes reads and writes as RxJava streams
 * that run on a dedicated looper thread. activate() loads preferences and builds the Realm
 * configuration. Every operation then gets its Realm through getRealmInstance(). On its first call
 * after activation, that method checks a pair of begin and end timestamps in preferences and
 * deletes the database file if the previous open never finished. Subclasses supply the store name,
 * the schema version and optionally migration handling. A converter maps entities to Realm objects
 * and back. When notifyChanges is set, reads stay attached to Realm change listeners and keep
 * emitting; otherwise they emit one snapshot and complete.
 */
package com.miritec.model_store.base.localstore;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.miritec.android.shared.utils.DebugLog;
import com.miritec.android.shared.utils.DebugLog2;
import com.miritec.android.shared.utils.EventTracker;
import com.miritec.model_store.base.entity.Entity;
import com.miritec.model_store.base.entity.Identifier;
import com.miritec.model_store.base.result.EntityResult;
import com.miritec.utils360.error.ErrorReporter;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposables;
import io.realm.ImportFlag;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmConfiguration;
import io.realm.RealmObject;
import io.realm.RealmObjectChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.annotations.RealmModule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class RealmLocalStore<I extends Identifier<?>, E extends Entity<I>, R extends RealmObject, C extends RealmConverter<E, R>> extends LocalStore<I, E> {

    private static final String LOG_TAG = RealmLocalStore.class.getSimpleName();

    /**
     * Window for throttleLast on live, non-granular list streams. At most one list is emitted per
     * 500 ms, and it is the last one produced in that window.
     */
    private static final int THROTTLE_MILLISECONDS = 500;

    private final Class<R> realmObjectClass;
    private C converter;
    /**
     * Read when a list stream is built, to decide throttling, and again when any read is
     * subscribed. Changing it does not alter streams that are already running.
     */
    private boolean notifyChanges;
    /**
     * All Realm work is scheduled onto this thread's looper. Realm instances and their change
     * listeners belong to the thread that opened them, and listeners need a looper to fire.
     */
    private final HandlerThread handlerThread;
    private final Scheduler looperScheduler;
    protected RealmConfiguration realmConfig;
    private Context context;
    private SharedPreferences preferences;
    /**
     * Makes the crash-detection bookkeeping in getRealmInstance run at most once per store object.
     * Later calls open Realm directly.
     */
    private AtomicBoolean realmInstanceCreated = new AtomicBoolean(false);

    /**
     * Reported through ErrorReporter, not thrown, when the previous open of the database never
     * recorded its end mark.
     */
    public static class InvalidRealmFileException extends RuntimeException {
        public InvalidRealmFileException(String databaseName) {
            super("Could not open Realm file:" + databaseName);
        }
    }

    /**
     * Reported, not thrown, when a Realm is requested before activate() has supplied a context.
     */
    public static class RealmLocalStoreNotActivatedException extends RuntimeException {
        public RealmLocalStoreNotActivatedException(String databaseName) {
            super("Realm called when not activated:" + databaseName);
        }
    }

    /**
     * Leaves the Realm class, thread and scheduler null; only notifyChanges is set.
     */
    public RealmLocalStore() {
        realmObjectClass = null;
        handlerThread = null;
        looperScheduler = null;
        notifyChanges = true;
    }

    /**
     * Gives each entity type its own thread, named after the type; an entity class Foo gets a
     * thread named "FooRealmStore".
     */
    public RealmLocalStore(Class<E> persistedDataType, Class<R> realmObjectClass, C converter) {
        this(new HandlerThread(persistedDataType.getSimpleName() + "RealmStore"), realmObjectClass, converter);
    }

    public RealmLocalStore(HandlerThread handlerThread, Class<R> realmObjectClass, C converter) {
        this.realmObjectClass = realmObjectClass;
        this.converter = converter;
        notifyChanges = true;
        this.handlerThread = handlerThread;
        // Several stores may share one HandlerThread. Locking on it stops two stores from both
        // calling start(), which throws on a thread that has already been started.
        synchronized (this.handlerThread) {
            if (!this.handlerThread.isAlive()) {
                this.handlerThread.start();
            }
            // getLooper() blocks until the thread has prepared its looper, so the scheduler can be
            // used as soon as the constructor returns.
            looperScheduler = AndroidSchedulers.from(this.handlerThread.getLooper());
        }
    }

    @Override
    public void activate(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("RealmStorePreferences", Context.MODE_PRIVATE);
        initRealm(this.context);
    }

    @Override
    public void deactivate() {
        // Runs on the looper thread because a Realm must be closed on the thread that opened it.
        // The file is compacted afterwards when a configuration exists. Nothing observes the
        // outcome.
        Completable.create(emitter -> {
            final Realm realm = getRealmInstance();
            if (realm != null) {
                realm.close();
            }
            if (realmConfig != null) {
                Realm.compactRealm(realmConfig);
            }
        }).subscribeOn(looperScheduler).subscribe(() -> {
        });
    }

    /**
     * Opens the Realm for the current thread. Only the first call after activation brackets the
     * open with begin and end marks, so a crash inside Realm.getInstance leaves them unequal and
     * is detected on the next start.
     */
    private Realm getRealmInstance() {

        Realm instance = null;

        // Because of short-circuit evaluation, the flag is set only when context and preferences
        // exist, so a call made before activate() does not use up the one-time check.
        if (context != null && preferences != null && !realmInstanceCreated.getAndSet(true)) {
            // Keys are per subclass; a subclass com.x.FooStore uses
            // "com.x.FooStore_getRealmInstance_begin".
            final String getRealmInstanceBeginKey = getClass().getName() + "_getRealmInstance_begin";
            final String getRealmInstanceEndKey = getClass().getName() + "_getRealmInstance_end";

            long start = preferences.getLong(getRealmInstanceBeginKey, 0);
            long end = preferences.getLong(getRealmInstanceEndKey, 0);

            // A begin mark without the matching end mark means the last open never finished.
            if (start != 0 && start != end) {
                DebugLog2.log(context, LOG_TAG, "invalid realm:" + getStoreName());
                ErrorReporter.report(new InvalidRealmFileException(getStoreName()));
                EventTracker.trackEvent(context, "invalid_realm_file_exception", new String[]{"store_name", getStoreName()});
                DebugLog2.log(context, LOG_TAG, "deleting realm:" + getStoreName());
                // Deleting the file discards all stored rows, so the following getInstance starts
                // from an empty database.
                Realm.deleteRealm(realmConfig);
                DebugLog2.log(context, LOG_TAG, "realm deleted:" + getStoreName());
            }

            SharedPreferences.Editor editor = preferences.edit();
            start = System.currentTimeMillis();
            // commit() writes synchronously, so the begin mark is on disk before the open that
            // might crash.
            editor.putLong(getRealmInstanceBeginKey, start).commit();

            DebugLog2.log(context, LOG_TAG, "getting realm instance:" + getStoreName());

            instance = Realm.getInstance(realmConfig);

            DebugLog2.log(context, LOG_TAG, "realm instance success:" + getStoreName());

            // The end mark repeats the begin timestamp, so a successful open leaves start equal to
            // end. Begin 1000 and end 1000 passes the check next time; begin 1000 with end still 0
            // or 900 triggers deletion. A fresh install has both at 0 and is skipped.
            editor.putLong(getRealmInstanceEndKey, start).apply();
        }

        // Reached on every call after the first, and on any call made before activation.
        if (instance == null) {
            instance = Realm.getInstance(realmConfig);

            if (context == null || preferences == null) {
                // Used before activate(): log it and report a non-fatal exception.
                DebugLog.error(LOG_TAG, "Realm called when not activated:" + getStoreName());
                ErrorReporter.report(new RealmLocalStoreNotActivatedException(getStoreName()));
            }
        }

        return instance;
    }

    /**
     * Realm.init must precede building a configuration. The file name and schema version come from
     * the subclass, and addMigration decides what happens when the stored schema does not match.
     */
    protected void initRealm(Context context) {

        Realm.init(context);

        RealmConfiguration.Builder configBuilder = new RealmConfiguration.Builder()
                .name(getStoreName())
                .schemaVersion(getSchemaVersion())
                .modules(new MyLibraryModule());

        realmConfig = addMigration(configBuilder).build();
    }

    /**
     * Library module that takes in every Realm class of this module, so the configuration's schema
     * covers all of them.
     */
    @RealmModule(allClasses = true, library = true)
    public class MyLibraryModule {
    }

    /**
     * By default the database is dropped and recreated when the schema needs migrating. Subclasses
     * override this to migrate instead.
     */
    protected RealmConfiguration.Builder addMigration(RealmConfiguration.Builder configBuilder) {
        return configBuilder.deleteRealmIfMigrationNeeded();
    }

    @Override
    public Flowable<List<E>> getAllObservable(String id)
    {
        return getAllObservable(false, id);
    }

    @Override
    public Flowable<List<E>> getAllObservable() {
        return getAllObservable(false, null);
    }

    /**
     * The query runs on the looper thread. Each emitted list of Realm objects is converted element
     * by element inside flatMap, and live non-granular streams are throttled. An empty or null id
     * selects all rows; otherwise only rows whose "id" equals it.
     */
    public Flowable<List<E>> getAllObservable(boolean granular, String id) {

        Flowable<List<E>> results = Flowable.<List<R>>create(emitter -> {
            final Realm realm = getRealmInstance();

            RealmResults<R> realmResults;
            if (TextUtils.isEmpty(id))
            {
                realmResults = realm.where(realmObjectClass).findAll();
            } else
            {
                RealmQuery<R> realmQuery = realm.where(realmObjectClass).beginGroup();
                realmQuery.equalTo("id", id);
                realmResults = realmQuery.endGroup().findAll();
            }

            // Completes without emitting when the query gives no results object.
            if (realmResults == null) {
                DebugLog.error(LOG_TAG, "realmResults null for data type " + realmObjectClass.getCanonicalName());
                emitter.onComplete();
                return;
            }

            // Live mode keeps the subscription open and emits on every change. Snapshot mode emits
            // one detached copy and completes.
            if (notifyChanges) {
                emitAllChangesWithListener(granular, emitter, realm, realmResults);
            } else {
                emitter.onNext(realm.copyFromRealm(realmResults));
                emitter.onComplete();
            }
        }, BackpressureStrategy.LATEST)
                .subscribeOn(looperScheduler)
                .observeOn(looperScheduler)
                .flatMap(rs -> Flowable.fromIterable(rs)
                        .map(converter::convertToStoreType)
                        .toList()
                        .toFlowable());

        // Granular streams emit only the rows that changed, so dropping emissions would lose
        // changes. They are never throttled, and neither is the single snapshot emission.
        if (notifyChanges && !granular) {
            return results.throttleLast(THROTTLE_MILLISECONDS, TimeUnit.MILLISECONDS);
        } else {
            return results;
        }
    }

    @Override
    public Flowable<E> getObservable(I id) {
        // A null id gives a stream that completes at once without touching Realm.
        if (id == null) {
            return Flowable.empty();
        }

        return Flowable.<E>create(emitter -> {
            final Realm realm = getRealmInstance();

            R realmResult = realm.where(realmObjectClass).equalTo("id", id.toString()).findFirst();

            // A missing row completes the stream with no value. No listener is attached, so a row
            // inserted later with that id is not observed.
            if (realmResult == null) {
                DebugLog.error(LOG_TAG, "realmResults null for data type " + realmObjectClass.getCanonicalName() + " with ID: " + id.toString());
                emitter.onComplete();
                return;
            }

            if (notifyChanges) {
                emitEntityChangesWithListener(id, emitter, realm, realmResult);
            } else {
                emitter.onNext(converter.convertToStoreType(realm.copyFromRealm(realmResult)));
                emitter.onComplete();
            }
        }, BackpressureStrategy.LATEST)
                .subscribeOn(looperScheduler)
                .observeOn(looperScheduler);
    }

    /**
     * The try-with-resources closes this Realm reference afterwards. If the transaction throws,
     * failed stays true and the finally block emits ERROR; the exception then reaches subscribers
     * through onError, and onComplete is not called. Deleting an id that is not stored counts as
     * SUCCESS.
     */
    @Override
    public Observable<EntityResult<E>> delete(I id) {
        return Observable.<EntityResult<E>>create(
                emitter -> {
                    boolean failed = true;
                    try {
                        try (
                                final Realm realm = getRealmInstance()
                        ) {
                            realm.executeTransaction((Realm myRealm) -> {
                                R obj = myRealm.where(realmObjectClass).equalTo("id", id.toString()).findFirst();
                                if (obj != null) {
                                    obj.deleteFromRealm();
                                }
                            }
                            );
                            failed = false;
                        }
                    } finally {
                        emitter.onNext(new EntityResult<>(failed ? EntityResult.Status.ERROR : EntityResult.Status.SUCCESS, null, null));
                    }
                    emitter.onComplete();
                }
        ).subscribeOn(looperScheduler);
    }

    /**
     * Upserts: copyToRealmOrUpdate replaces a row with the same primary key, so create also
     * overwrites. A failure becomes an ERROR result rather than onError, and the transaction is
     * cancelled so the Realm does not stay in a write.
     */
    @Override
    public Observable<EntityResult<E>> create(final E entity) {
        return Observable.<EntityResult<E>>create(emitter -> {
            final Realm realm = getRealmInstance();

            realm.beginTransaction();
            try {
                realm.copyToRealmOrUpdate(converter.convertToRealmType(entity), new ImportFlag[0]);
                realm.commitTransaction();
                emitter.onNext(new EntityResult<>(EntityResult.Status.SUCCESS, null, entity));
            } catch (Exception ex) {
                emitter.onNext(new EntityResult<>(EntityResult.Status.ERROR, null, entity));
                realm.cancelTransaction();
            }
            emitter.onComplete();
        }).subscribeOn(looperScheduler);
    }

    /**
     * Looks the row up by the entity's id. The entity goes in the second EntityResult slot,
     * whereas create and update put it in the third.
     */
    @Override
    public Observable<EntityResult<E>> delete(final E entity) {
        return Observable.<EntityResult<E>>create(emitter -> {
            final Realm realm = getRealmInstance();

            realm.beginTransaction();
            try {
                R obj = realm.where(realmObjectClass).equalTo("id", entity.getId().toString()).findFirst();
                if (obj != null) {
                    obj.deleteFromRealm();
                }
                realm.commitTransaction();
                emitter.onNext(new EntityResult<>(EntityResult.Status.SUCCESS, entity, null));
            } catch (Exception ex) {
                emitter.onNext(new EntityResult<>(EntityResult.Status.ERROR, entity, null));
                realm.cancelTransaction();
            }
            emitter.onComplete();
        }).subscribeOn(looperScheduler);
    }

    /**
     * Usable before activate(): the configuration is built from the given context if it is
     * missing. Unlike the other operations, this runs on the caller's thread.
     * executeTransactionAsync then deletes every row of the class on a Realm background thread,
     * which requires the calling thread to have a looper.
     */
    public void deleteAll(Context context) {
        if (realmConfig == null) {
            initRealm(context);
        }

        final Realm realm = getRealmInstance();

        realm.executeTransactionAsync(r -> {
            r.delete(realmObjectClass);
            DebugLog.debug(LOG_TAG, "Deleted all for " + realmObjectClass.getCanonicalName());
        });
    }

    /**
     * Writes exactly as create does, but through a Single so that exactly one result is produced
     * before converting to Observable.
     */
    @Override
    public Observable<EntityResult<E>> update(final E entity) {
        return Single.create((SingleOnSubscribe<EntityResult<E>>) emitter -> {
            DebugLog.debug(LOG_TAG, realmObjectClass.getCanonicalName() + " Single update ID: " + entity.getId().toString());

            final Realm realm = getRealmInstance();
            realm.beginTransaction();
            try {
                realm.copyToRealmOrUpdate(converter.convertToRealmType(entity), new ImportFlag[0]);
                realm.commitTransaction();
                emitter.onSuccess(new EntityResult<>(EntityResult.Status.SUCCESS, null, entity));
            } catch (Exception ex) {
                DebugLog.exception(LOG_TAG, "setting entity ex", ex);
                emitter.onSuccess(new EntityResult<>(EntityResult.Status.ERROR, null, entity));
                realm.cancelTransaction();
            }
        }).subscribeOn(looperScheduler).toObservable();
    }

    /**
     * All entities are written in one transaction, so they commit together or not at all. Any
     * failure cancels the transaction and reports every entity as ERROR; with three entities where
     * the second fails, the result is three ERROR results and no rows written. An empty list
     * commits nothing and emits an empty list.
     */
    @Override
    public Observable<List<EntityResult<E>>> update(final List<E> entities) {
        return Observable.<List<EntityResult<E>>>create(emitter -> {
            final Realm realm = getRealmInstance();

            realm.beginTransaction();
            try {
                List<EntityResult<E>> results = new ArrayList<>();
                for (E entity : entities) {
                    realm.copyToRealmOrUpdate(converter.convertToRealmType(entity), new ImportFlag[0]);
                    results.add(new EntityResult<>(EntityResult.Status.SUCCESS, null, entity));
                }
                realm.commitTransaction();
                emitter.onNext(results);
            } catch (Exception ex) {
                DebugLog.exception(LOG_TAG, "setting entity ex", ex);
                List<EntityResult<E>> results = new ArrayList<>();
                for (E entity : entities) {
                    results.add(new EntityResult<>(EntityResult.Status.ERROR, null, entity));
                }
                emitter.onNext(results);
                realm.cancelTransaction();
            }
            emitter.onComplete();
        }).subscribeOn(looperScheduler);
    }

    /**
     * Updates an object in the realm, with the property values overwritten to anything NOT NULL in the entity value.
     *
     * @param entity Entity to update in the realm
     * @return Returns the entity result.
     */
    @Override
    public Observable<EntityResult<E>> updateNonNullFields(final E entity) {
        return Single.create((SingleOnSubscribe<EntityResult<E>>) emitter -> {
            DebugLog.debug(LOG_TAG, realmObjectClass.getCanonicalName() + " Single update ID: " + entity.getId().toString());

            final Realm realm = getRealmInstance();
            E original;
            // The stored row is read inside the same write transaction, so the merge and the write
            // see one consistent version.
            realm.beginTransaction();
            try {
            R realmResult = realm.where(realmObjectClass).equalTo("id", entity.getId().toString()).findFirst();

            if (realmResult == null) {
                DebugLog.error(LOG_TAG, "realmResults null for data type " + realmObjectClass.getCanonicalName() + " with ID: " + entity.getId().toString());
                original = null;
            } else {
                original = converter.convertToStoreType(realm.copyFromRealm(realmResult));
            }
            DebugLog.debug(LOG_TAG, realmObjectClass.getCanonicalName() + " original: " + original);
            DebugLog.debug(LOG_TAG, realmObjectClass.getCanonicalName() + " new: " + entity);
            // With no stored row, the incoming entity is written as it is. Otherwise the converter
            // merges the incoming non-null values over the stored copy.
            E overwritten = original != null ? converter.overwriteNonNullFields(entity, original) : entity;
            DebugLog.debug(LOG_TAG, realmObjectClass.getCanonicalName() + " overwritten: " + overwritten);
                realm.copyToRealmOrUpdate(converter.convertToRealmType(overwritten), new ImportFlag[0]);
                realm.commitTransaction();
                // The result carries the incoming entity, not the merged one that was written.
                emitter.onSuccess(new EntityResult<>(EntityResult.Status.SUCCESS, null, entity));
            } catch (Exception ex) {
                DebugLog.exception(LOG_TAG, "setting entity ex", ex);
                emitter.onSuccess(new EntityResult<>(EntityResult.Status.ERROR, null, entity));
                realm.cancelTransaction();
            }
        }).subscribeOn(looperScheduler).toObservable();
    }

    /**
     * Getter for whether changes are notified or not.
     *
     * @return True if changes are notified.
     */
    public boolean getNotifyChanges() {
        return notifyChanges;
    }

    /**
     * Setter for whether changes are notified or not.
     *
     * @param notifyChanges True to notify changes.
     */
    public void setNotifyChanges(boolean notifyChanges) {
        // Only affects streams built or subscribed after the call.
        this.notifyChanges = notifyChanges;
    }

    /**
     * Helper method for emitting changes with a RealmChangeListener. Optionally performs granular updates if desired.
     *
     * @param emitter     The Emitter for the Observable.
     * @param realm       The Realm instance.
     * @param realmLatest The RealmResults with the latest information from the store.
     */
    private void emitAllChangesWithListener(boolean granular, final FlowableEmitter<List<R>> emitter, final Realm realm, final RealmResults<R> realmLatest) {


        // Granular mode emits the rows at the indices from getChanges(), which are the modified
        // rows only. If rows 2 and 5 are modified, those two are emitted, while insertions and
        // deletions produce no items. These rows are live Realm objects, not copies.
        if (granular) {
            final OrderedRealmCollectionChangeListener<RealmResults<R>> listener = (objects, changesSet) -> {
                if (!emitter.isCancelled()) {
                    int[] changes = changesSet.getChanges();
                    List<R> listObjects = new ArrayList<>();
                    for (int i = 0; i < changes.length; i++) {
                        listObjects.add(objects.get(changes[i]));
                    }
                    DebugLog.debug(LOG_TAG, realmObjectClass.getCanonicalName() + " Granular onChange size: " + listObjects.size());
                    emitter.onNext(listObjects);
                }
            };

            // Disposing removes the listener. The isValid guard is there because the results
            // become invalid once their Realm is closed.
            emitter.setDisposable(Disposables.fromRunnable(() -> {
                if (realmLatest.isValid()) {
                    realmLatest.removeChangeListener(listener);
                }
            }));
            realmLatest.addChangeListener(listener);
        } else {
            final RealmChangeListener<RealmResults<R>> listener = elements -> {
                if (!emitter.isCancelled()) {
                    DebugLog.debug(LOG_TAG, realmObjectClass.getCanonicalName() + " All onChange size: " + elements.size());

                    // Non-granular mode emits a detached copy of the whole result list on every
                    // change.
                    emitter.onNext(realm.copyFromRealm(elements));
                }
            };

            emitter.setDisposable(Disposables.fromRunnable(() -> {
                if (realmLatest.isValid()) {
                    realmLatest.removeChangeListener(listener);
                }
            }));
            realmLatest.addChangeListener(listener);
        }
        // The initial snapshot is emitted after the listener is attached, so subscribers first
        // receive the current state.
        emitter.onNext(realm.copyFromRealm(realmLatest));
    }

    /**
     * Helper method for emitting changes with a RealmChangeListener.
     *
     * @param id          The ID.
     * @param emitter     The Emitter for the Observable.
     * @param realm       The Realm instance.
     * @param realmLatest The RealmObject with the latest information from the store.
     */
    private void emitEntityChangesWithListener(final I id, final FlowableEmitter<E> emitter, final Realm realm, final R realmLatest) {


        // Emits the live element after conversion, skipping cancelled streams and objects that
        // were deleted, since those are no longer valid.
        final RealmObjectChangeListener<R> listener = (element, changeSet) -> {
            if (!emitter.isCancelled()) {
                if (element.isValid()) {
                    DebugLog.debug(LOG_TAG, realmObjectClass.getCanonicalName() + " Single onChange ID: " + id.toString());
                    emitter.onNext(converter.convertToStoreType(element));
                }
            }
        };

        emitter.setDisposable(Disposables.fromRunnable(() -> {
            if (realmLatest.isValid()) {
                realmLatest.removeChangeListener(listener);
            }
        }));
        realmLatest.addChangeListener(listener);
        // The first emission is converted from a detached copy, while later emissions convert the
        // live object.
        emitter.onNext(converter.convertToStoreType(realm.copyFromRealm(realmLatest)));
    }

    /**
     * Used as the Realm file name, in the preference keys' log messages, and in reported
     * exceptions.
     */
    public abstract String getStoreName();

    /**
     * A changed value triggers addMigration's handling on the next open, which by default deletes
     * the database.
     */
    public abstract int getSchemaVersion();
}
