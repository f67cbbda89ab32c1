/*
 * Holds the latest copy of each family member by id and publishes every save as a change that
 * carries the old and new state. saveMember is the only writer: it swaps the stored copy under a
 * lock, then emits outside that lock. observeMember filters the shared subject by member id and
 * delivers on the main thread. observeField narrows that further by comparing one public field's
 * value before and after the change.
 */
package com.miritec.android.data;

import android.content.Context;

import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.utils360.stream.MemberChangeStream;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Predicate;
import io.reactivex.subjects.PublishSubject;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * The latest known state of each member, and the stream of member changes that views follow.
 */
public class ApiProvider {
    private static ApiProvider instance;
    /**
     * Keyed by member id and guarded by its own monitor; only saveMember touches it.
     */
    private final Map<String, FamilyMember> members = new HashMap<>();
    /**
     * A PublishSubject replays nothing, so a subscriber gets only the changes saved after it
     * subscribed.
     */
    private final PublishSubject<MemberChangeStream.ApiResult<FamilyMember>> changes = PublishSubject.create();

    private ApiProvider(Context context) {
    }

    /**
     * Synchronized so that threads racing on first use share one instance; the context of later
     * calls is ignored.
     */
    public static synchronized ApiProvider getInstance(Context context) {
        if (instance == null) {
            instance = new ApiProvider(context);
        }
        return instance;
    }

    /**
     * Keeps a copy of the member as the latest state of its id and tells the followers, with the
     * state it replaced (null the first time).
     */
    public void saveMember(FamilyMember member) {
        FamilyMember previous;
        synchronized (members) {
            // put returns the copy stored before under this id, or null for a member seen for the
            // first time.
            previous = members.put(member.getId(), new FamilyMember(member));
        }
        // Emitting after the lock is released keeps subscribers from running while the map is
        // held. The new state is the caller's own object; the previous state is the stored copy.
        changes.onNext(new MemberChangeStream.ApiResult<>(previous, member));
    }

    /** Each later change of this member (matched by id), on the main thread. */
    public Observable<MemberChangeStream.ApiResult<FamilyMember>> observeMember(FamilyMember member) {
        final String id = member.getId();
        return changes.filter(new Predicate<MemberChangeStream.ApiResult<FamilyMember>>() {
            @Override
            public boolean test(MemberChangeStream.ApiResult<FamilyMember> result) {
                // The match uses the id of the new state, because the previous state may be null.
                return id.equals(result.getData().getId());
            }
        }).observeOn(AndroidSchedulers.mainThread());
    }

    /** The changes of this member in which the named field of FamilyMember changed. */
    public Observable<MemberChangeStream.ApiResult<FamilyMember>> observeField(FamilyMember member, final String field) {
        return observeMember(member).filter(new Predicate<MemberChangeStream.ApiResult<FamilyMember>>() {
            @Override
            public boolean test(MemberChangeStream.ApiResult<FamilyMember> result) throws Exception {
                // getField finds only public fields. A name that is not one throws
                // NoSuchFieldException, which ends the subscriber's stream with an error.
                Field f = FamilyMember.class.getField(field);
                Object before = result.getPrevious() != null ? f.get(result.getPrevious()) : null;
                Object after = f.get(result.getData());
                // A null old value counts as a change only if the new value is non-null. Otherwise
                // equals decides: null to "a" passes, while "a" to "a" and null to null do not.
                return before == null ? after != null : !before.equals(after);
            }
        });
    }
}
