/*
 * Shows a family member's first name and keeps it current. setFamilyMember sets the text at once,
 * then subscribes to the store's "firstName" observation; each emitted member replaces the stored
 * one and rewrites the text. The subscription is dropped on detach and recreated on attach, so
 * updates arrive only while the view is attached. A null member clears the text and leaves no
 * subscription.
 */
package com.miritec.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.miritec.android.data.FamilyMemberStore;
import com.miritec.android.models.gson.FamilyMember;

import rx.Subscription;
import rx.functions.Action1;

public class MemberFirstNameTextView extends TextView {

    private Context mContext;
    private FamilyMember mMember;
    private Subscription mSubscription;

    public MemberFirstNameTextView(Context context) {
        super(context);
        init(context);
    }

    public MemberFirstNameTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MemberFirstNameTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
    }

    private void invalidateFamilyMember() {
        String firstName = null;
        if (mMember != null) {
            firstName = mMember.firstName;
        }

        setText(firstName);
    }

    private void invalidateSubscription() {
        // Any previous subscription is dropped first, so at most one observer feeds this view.
        unsubscribeIfSubscribed();

        if (mMember != null) {
            // An emission updates the member and the text but does not resubscribe; the
            // observation stays tied to the member passed in here.
            mSubscription = FamilyMemberStore.getInstance(mContext).observeMember(mMember, "firstName").a(new Action1<FamilyMember>() {

                @Override
                public void call(FamilyMember member) {
                    privateSetFamilyMember(member);
                }
            });
        }
    }

    final void privateSetFamilyMember(FamilyMember member) {
        mMember = member;

        invalidateFamilyMember();
    }

    private void unsubscribeIfSubscribed() {
        // The isUnsubscribed check avoids unsubscribing twice, for example after a detach followed
        // by setFamilyMember.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        invalidateSubscription();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        unsubscribeIfSubscribed();
    }

    public void setFamilyMember(FamilyMember member) {
        privateSetFamilyMember(member);
        invalidateSubscription();
    }
}
