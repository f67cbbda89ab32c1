package com.miritec.android.data;

import android.content.Context;

import com.miritec.android.core.models.gson.FamilyMember;

import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;

/**
 * The latest known state of each member, and the stream of member changes that views follow.
 */
public class ApiProvider {
    private static ApiProvider instance;
    private final Map<String, FamilyMember> members = new HashMap<>();
    private final PublishSubject<FamilyMember> changes = PublishSubject.create();

    private ApiProvider(Context context) {
    }

    public static synchronized ApiProvider getInstance(Context context) {
        if (instance == null) {
            instance = new ApiProvider(context);
        }
        return instance;
    }

    /** Keeps the member as the latest state of its id and tells the followers. */
    public void saveMember(FamilyMember member) {
        synchronized (members) {
            members.put(member.getId(), member);
        }
        changes.onNext(member);
    }
}
