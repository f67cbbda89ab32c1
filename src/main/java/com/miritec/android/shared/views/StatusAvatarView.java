/*
 * A View that draws one family member through a StatusAvatarDrawable and keeps it current by
 * listening for changes to that member. setFamilyMember updates the drawable and restarts the
 * subscription from ApiProvider.observeMember. The subscription is also started on attach and on
 * gaining window focus, and disposed on detach and on losing focus. Changes that pass the filter
 * replace the member in the drawable, whose invalidation callback redraws this view. onDraw
 * stretches the drawable to the view's bounds on each pass.
 */
package com.miritec.android.shared.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.miritec.android.data.ApiProvider;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.utils360.stream.MemberChangeStream;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

public class StatusAvatarView extends View {
    private Context mContext;
    private FamilyMember mMember;
    private Disposable mSubscription;

    private StatusAvatarDrawable mDrawable;

    /**
     * Routes the drawable's invalidation requests to this view; scheduling calls are ignored.
     */
    private final Drawable.Callback mCallback = new Drawable.Callback() {
        @Override
        public void invalidateDrawable(Drawable who) {
            invalidate();
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {

        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {

        }
    };

    public StatusAvatarView(Context context) {
        super(context);
        init(context);
    }

    public StatusAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @SuppressLint("NewApi")
    private void init(Context context) {
        mContext = context;
        mDrawable = new StatusAvatarDrawable(mContext, 0);
        mDrawable.setCallback(mCallback);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Skipped if setFamilyMember already subscribed before attachment.
        if (mSubscription == null) {
            invalidateSubscription();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        unsubscribeIfSubscribed();
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        if (hasWindowFocus) {
            // Focus gain always restarts the subscription and focus loss drops it, so updates
            // arrive only while the window has focus.
            invalidateSubscription();
        } else {
            unsubscribeIfSubscribed();
        }
    }

    private void invalidateSubscription() {
        // Any earlier subscription is disposed first, so at most one is live; with no member, none
        // is started.
        unsubscribeIfSubscribed();

        if (mMember != null) {
            mSubscription = ApiProvider.getInstance(mContext)
                    .observeMember(mMember)
                    .filter(new Predicate<MemberChangeStream.ApiResult<FamilyMember>>() {
                        @Override
                        public boolean test(MemberChangeStream.ApiResult<FamilyMember> pair) throws Exception {
                            boolean shouldUpdate = false;
                            FamilyMember newMember = pair.getData();
                            FamilyMember oldMember = pair.getPrevious();

                            // An event passes only when exactly one side is null, or the state,
                            // avatar URL, first name or location-sharing flag differs. Both sides
                            // null, or changes to other fields, are dropped. A missing features
                            // object counts as not sharing.
                            if (newMember != null || oldMember != null) {
                                if (newMember == null || oldMember == null) {
                                    shouldUpdate = true;
                                }
                                else if (newMember.getState() != oldMember.getState()) {
                                    shouldUpdate = true;
                                }
                                else if (!TextUtils.equals(newMember.avatar, oldMember.avatar)) {
                                    shouldUpdate = true;
                                }
                                else if (!TextUtils.equals(newMember.firstName, oldMember.firstName)) {
                                    shouldUpdate = true;
                                }
                                else if ((newMember.features != null && newMember.features.shareLocation) !=
                                        (oldMember.features != null && oldMember.features.shareLocation)) {
                                    shouldUpdate = true;
                                }
                            }

                            return shouldUpdate;
                        }
                    })
                    .subscribe(new Consumer<MemberChangeStream.ApiResult<FamilyMember>>() {
                        @Override
                        public void accept(MemberChangeStream.ApiResult<FamilyMember> pair) throws Exception {
                            // Uses the private setter so the subscription is not torn down and
                            // recreated from inside its own callback.
                            privateSetFamilyMember(pair.getData());
                        }
                    });
        }
    }

    private void unsubscribeIfSubscribed() {
        // Only a live subscription is disposed and cleared.
        if (mSubscription != null && !mSubscription.isDisposed()){
            mSubscription.dispose();
            mSubscription = null;
        }
    }

    // NoOp
    public void setShowName(boolean showsName) {

    }

    public void setFamilyMember(FamilyMember member) {
        // Updates the drawable first, then replaces the old subscription with one for the new
        // member.
        privateSetFamilyMember(member);
        invalidateSubscription();
    }

    private void privateSetFamilyMember(FamilyMember member) {
        mMember = member;
        mDrawable.setFamilyMember(mMember);
    }

    public FamilyMember getFamilyMember() {
        return mMember;
    }

    @Override
    public void setSelected(boolean selected) {
        // Selection is forwarded to the drawable only; View's own selected state is not changed.
        mDrawable.setSelected(selected);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMember != null) {
            // Bounds follow the current size on every draw; with no member, nothing is drawn.
            mDrawable.setBounds(0, 0, getWidth(), getHeight());
            mDrawable.draw(canvas);
        }
    }

    // NoOp
    public void setMaxNameTextSize(int maxTextSize) {

    }
}
