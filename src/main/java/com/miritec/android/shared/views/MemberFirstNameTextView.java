/*
 * Shows a family member's first name and keeps it current. setFamilyMember sets the text at once
 * and then subscribes through ApiProvider to changes of that member's firstName field. Each
 * emission replaces the stored member and the text. Attaching the view recreates the subscription
 * and detaching disposes it.
 */
package com.miritec.android.shared.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.miritec.android.data.ApiProvider;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.utils360.stream.MemberChangeStream;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class MemberFirstNameTextView extends TextView {
    /**
     * At most one live subscription; invalidateSubscription disposes the old one before creating
     * another.
     */
    private Disposable mSubscription;

    private FamilyMember mMember;

    private Context mContext;

    public MemberFirstNameTextView(final Context context) {
        super(context);
        this.init(context);
    }

    public MemberFirstNameTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public MemberFirstNameTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.init(context);
    }

    private void init(Context context) {
        mContext = context;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Subscribes for whichever member was set before attaching, if any.
        invalidateSubscription();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unsubscribeIfSubscribed();
    }

    private void invalidateSubscription() {
        unsubscribeIfSubscribed();
        // A null member leaves no subscription, so the text stays as last set.
        if (mMember != null) {
            mSubscription = ApiProvider.getInstance(mContext).observeField(mMember, "firstName").subscribe(new Consumer<MemberChangeStream.ApiResult<FamilyMember>>() {
                @Override
                public void accept(MemberChangeStream.ApiResult<FamilyMember> result) throws Exception {
                    // Goes through the private setter so an emission updates the text without
                    // resubscribing; a null result clears the text.
                    privateSetFamilyMember(result.getData());
                }
            });
        }
    }

    private void unsubscribeIfSubscribed() {
        if (mSubscription != null && !mSubscription.isDisposed()) {
            // unsubscribe
            mSubscription.dispose();
        }
    }

    public void setFamilyMember(FamilyMember member) {
        privateSetFamilyMember(member);
        // Subscribes even when the view is not attached yet; attaching later replaces that
        // subscription.
        invalidateSubscription();
    }

    private void privateSetFamilyMember(FamilyMember member) {
        mMember = member;
        invalidateFamilyMember();
    }

    private void invalidateFamilyMember() {
        // A null member clears the text.
        setText(mMember != null ? mMember.firstName : null);
    }
}
