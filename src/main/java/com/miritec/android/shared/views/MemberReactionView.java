package com.miritec.android.shared.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.data.ApiProvider;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.location.LocationController;
import com.miritec.android.location.location_sharing.RequestLocationSharingTask;
import com.miritec.android.map.pillar.LocationPermissionsDialog;
import com.miritec.android.map.pillar.reactions.OnReactionListener;
import com.miritec.android.map.pillar.reactions.ReactionsSqlHelper;
import com.miritec.android.map.pillar.reactions.SendAcknowledgmentTask;
import com.miritec.android.places.checkin.CheckinPlacePickerActivity;
import com.miritec.android.places.checkin.RequestCheckinTask;
import com.miritec.android.shared.ui.ActionDialog;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.Analytics.MemberStatus;
import com.miritec.android.shared.utils.BatteryUtils;
import com.miritec.android.shared.utils.CheckInLauncher;
import com.miritec.android.shared.utils.DensityUtils;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.shared.utils.MemberStatusResolver;
import com.miritec.android.shared.utils.NetworkUtils;
import com.miritec.utils360.stream.MemberChangeStream;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

/**
 * Icon beside a member that reflects their status. A tap runs the action for that status: a
 * connection request, a location-sharing request, the permissions dialog, a check-in or place-name
 * dialog, or a heart toggle.
 */
public class MemberReactionView extends ImageView {
    private static final String TAG = "MemberReactionView";
    private FamilyMember mMember;
    private ReactionState mReactionState = ReactionState.NONE;
    /**
     * Reaction sqlite helper
     */
    private ReactionsSqlHelper mReactionsHelper;

    /**
     * this boolean will prevent the user from rapid firing a request.  This could happen as the user
     * makes a "yes/no" decision and is waiting on async tasks to complete.
     */
    private boolean mHeartLocker;

    /**
     * Current status of the member.  This is used to figure out when the status changes when the
     * member position changes.
     */
    private Analytics.MemberStatus mStatus;

    /**
     * Async task that sends the check-in request
     */
    private RequestCheckinTask mRequestCheckinTask;

    /**
     * Async task that sends the location sharing request
     */
    private RequestLocationSharingTask mRequestShareLocationTask;

    /**
     * Text to be sent out in the "message-sent" tracking metric
     */
    private String mSentMetricProperty;

    private android.support.v7.app.AppCompatActivity activity;

    /**
     * Shared constructor.  This should be the only place that things in common should be done.
     */
    private void init(Context context) {
        // Every constructor calls this after super. mContext and the helper must be set before any
        // click can reach handleClick.
        mContext = context;
        mReactionsHelper = ReactionsSqlHelper.getInstance(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                handleClick();
            }
        });
    }

    public void setSentMetricProperty(String sentMetricProperty) {
        mSentMetricProperty = sentMetricProperty;
    }

    public void setActivity(final android.support.v7.app.AppCompatActivity activity) {
        this.activity = activity;
    }

    public MemberReactionView(Context context) {
        super(context);
        init(context);
    }

    public MemberReactionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MemberReactionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private ReactionsSqlHelper getHelper() {
        return mReactionsHelper;
    }

    private FamilyMember getMember() {
        return mMember;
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

    public void setFamilyMember(final FamilyMember member) {
        // Clearing mStatus makes the next status count as a change, so movedTo runs for the new
        // member. Clicks are also ignored until a status is resolved.
        mStatus = null;
        privateSetFamilyMember(member);
        invalidateSubscription();
    }

    /**
     * Handles a click on this view based on the current reaction state.
     */
    public void handleClick() {
        Logger.debug(TAG, "handleClick");
        // Do nothing if we are busy
        if (mHeartLocker || mStatus == null) {
            return;
        }
        switch (mStatus) {
            case OUT_OF_BATTERY:
            case LOGGED_OUT:
            case LOST_CONNECTION:
                showConnectionRequestDialog();
                break;
            case LOCATION_PAUSED:
                showRequestLocationSharingDialog();
                break;
            case LOCATION_PERMISSIONS:
                showLocationPermissionsDialog();
                break;
            case NO_ADDRESS:
                // Same online/offline split as ADDRESS, but only ADDRESS tracks the tap.
                if (NetworkUtils.isOnline(mContext)) {
                    showGetPlaceNameDialog();
                } else {
                    showRequestCheckinDialog();
                }
                break;
            case ADDRESS:
                Analytics.track("reaction-question-tap", "type", Analytics.MemberStatus.ADDRESS.getName());
                // If the member has an address and is not "issued" and we are offline then we should
                // request the user check in before letting them change the name
                if (NetworkUtils.isOnline(mContext)) {
                    showGetPlaceNameDialog();
                } else {
                    showRequestCheckinDialog();
                }
                break;
            case PLACE:
                if (mMember != null) {
                    // Unhearting shows grey at once. DeleteReactionTask turns it red again if the
                    // delete fails.
                    if (ReactionState.HEART_RED == mReactionState) {
                        Analytics.track("reaction-heart-tap", "type", "unheart");
                        setReactionState(ReactionState.HEART_GREY);
                        DeleteReactionTask task = new DeleteReactionTask(this);
                        task.execute();
                    } else {
                        Analytics.track("reaction-heart-tap", "type", "heart");
                        // Each mSendAckListener callback clears this. Until then every tap returns
                        // early.
                        mHeartLocker = true; // lock out other async tasks
                        // Instantly change the state of the heart, even though we don't know if the
                        // upload is successful yet.
                        setReactionState(ReactionState.HEART_RED);

                        // Start an async task to send the acknowledgment and wait for the result,
                        // if we fail then change the state back to HEART_GREY
                        CheckInLauncher.sendAcknowledgment(mContext, mMember, mMember.location, mSendAckListener);
                    }
                }
                break;
            default:
                // No relevant status
                break;
        }
    }

    /**
     * Sets image depending on what state it is in. Also changes content description.
     */
    public void setReactionState(final ReactionState state) {
        switch (state) {
            case QUESTION_REQUEST_LOCATION_SHARING:
            case QUESTION_REQUEST_CONNECTION:
            case QUESTION_REQUEST_CHECKIN:
                setImageResource(R.drawable.reactions_question_icon);
                setContentDescription("reactions_question_icon");
                break;
            case HEART_GREY:
                setImageResource(R.drawable.reactions_heart_grey_icon);
                setContentDescription("reactions_heart_grey_icon");
                break;
            case HEART_RED:
                setImageResource(R.drawable.reactions_heart_red_icon);
                setContentDescription("reactions_heart_red_icon");
                break;
            case LOCATION_PERMISSIONS:
                setImageResource(R.drawable.important_icon);
                setContentDescription("reactions_location_permissions");
                break;
            case NONE:
                setImageDrawable(null);
                setContentDescription("");
                break;
            default:
                break;
        }
        // Stored after the image changes, so handleClick's heart toggle always matches what is
        // shown.
        mReactionState = state;
    }

    /**
     * Shows a dialog to the user that has different actions
     */
    public void showGetPlaceNameDialog() {
        // A null member gets an error toast instead of a dialog.
        if (mMember == null) {
            // this should not happen!
            Toast.makeText(mContext, R.string.error_loading_alert, Toast.LENGTH_LONG).show();
            Logger.warn(TAG, "Member data not available.");

        } else {
            // The first name is captured now. The check-in action uses it even if mMember changes
            // before the tap.
            final String firstName = mMember.getFirstName();
            ActionDialog dialog = new ActionDialog(mContext);
            dialog.setTitle(mContext.getString(R.string.wheres_x, firstName));
            dialog.setMessage(R.string.for_a_more_specific_location_choose_one);
            dialog.addAction(R.string.request_check_in, new ActionDialog.OnActionClickListener() {
                @Override
                public void onClick() {
                    performRequestCheckin(firstName);
                }
            });
            dialog.addAction(R.string.name_this_location, new ActionDialog.OnActionClickListener() {
                @Override
                public void onClick() {
                    Analytics.track("namelocation-tap");
                    // Unlike firstName, mMember is read when the action is clicked.
                    mContext.startActivity(CheckinPlacePickerActivity.createIntent(mContext,
                            CircleManager.getInstance(mContext).getActiveCircleId(), mMember.getId()));
                }
            });
            dialog.addAction(R.string.btn_cancel, null);
            dialog.show();
        }
    }

    /**
     * Shows a dialog to the user asking if a check-in request should be sent.
     */
    public void showRequestCheckinDialog() {
        if (mMember == null) {
            // this should not happen!
            Toast.makeText(mContext, R.string.error_loading_alert, Toast.LENGTH_LONG).show();
            Logger.warn(TAG, "Member data not available.");
        } else {
            final String firstName = mMember.getFirstName();
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.request_check_in);
            builder.setMessage(mContext.getString(R.string.request_x_to_check_in, firstName));
            builder.setNegativeButton(R.string.dialog_button_cancel, null);
            builder.setPositiveButton(R.string.send_request, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    performRequestCheckin(firstName);
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void performRequestCheckin(final String firstName) {
        Logger.debug(TAG, "Sending checkin request");
        // An empty name blocks the request and shows an error toast.
        if (TextUtils.isEmpty(firstName)) {
            Logger.warn(TAG, "Member is missing first name.");
            Toast.makeText(mContext, R.string.error_loading_alert, Toast.LENGTH_LONG).show();
        } else {
            // Only one check-in request at a time. A new task starts only when there is none or
            // the last has FINISHED. Taps while one is pending or running are logged and dropped.
            if (mRequestCheckinTask == null
                    || mRequestCheckinTask.getStatus() == AsyncTask.Status.FINISHED) {
                mRequestCheckinTask = new RequestCheckinTask(mContext, mMember.circleId, mMember.getId(), firstName);
                mRequestCheckinTask.execute();
            } else {
                Logger.debug(TAG, "RequestCheckinTask already running");
            }
        }
    }

    /**
     * Subscription to changes of the family member.
     */
    private Disposable mSubscription;

    private Context mContext;

    /**
     * Subscribes to member state changes.
     */
    private void invalidateSubscription() {
        unsubscribeIfSubscribed();
        if (mMember != null) {
            // Only changes that can alter the icon pass the filter: presence, location, state,
            // issues, features or transit.
            mSubscription = ApiProvider.getInstance(mContext).observeMember(mMember)
                    .filter(new Predicate<MemberChangeStream.ApiResult<FamilyMember>>() {
                        @Override
                        public boolean test(MemberChangeStream.ApiResult<FamilyMember> result) throws Exception {
                            FamilyMember previous = result.getPrevious();
                            FamilyMember current = result.getData();
                            // If both are null, the identity check rejects. If exactly one is
                            // null, the XOR accepts before any field is read. The field
                            // comparisons run only when both are present.
                            return previous != current && (
                                    (current == null) ^ (previous == null) ||
                                    !LocationController.isSameLocation(current.location, previous.location) ||
                                    current.getState() != previous.getState() ||
                                    !DensityUtils.areEqual(current.issues, previous.issues) ||
                                    !DensityUtils.areEqual(current.features, previous.features) ||
                                    current.isInTransit() != previous.isInTransit());
                        }
                    }).subscribe(new Consumer<MemberChangeStream.ApiResult<FamilyMember>>() {
                        @Override
                        public void accept(MemberChangeStream.ApiResult<FamilyMember> result) throws Exception {
                            // Does not re-subscribe. The stream stays keyed to the member given to
                            // setFamilyMember.
                            privateSetFamilyMember(result.getData());
                        }
                    });
        }
    }

    /**
     * Unsubscribes from the member subscription.
     */
    private void unsubscribeIfSubscribed() {
        if (mSubscription != null && !mSubscription.isDisposed()) {
            // unsubscribe
            mSubscription.dispose();
        }
    }

    /**
     * Handles member data internally.
     */
    private void privateSetFamilyMember(FamilyMember member) {
        mMember = member;
        if (mMember != null) {
            // Reaction changes for this member and circle re-run invalidateFamilyMember through
            // mReactionListener.
            mReactionsHelper.addOnReactionListener(mMember.id, mMember.circleId, mReactionListener);
        }
        invalidateFamilyMember();
    }

    private void invalidateFamilyMember() {
        // The view stays invisible for a null member, the active user, a null status, or a PLACE
        // with an empty name.
        boolean visible = false;
        if (mMember != null) {
            final String userId = SessionManager.getInstance(mContext).getUserId();
            final boolean isSelfActive = TextUtils.equals(mMember.id, userId);

            final MemberStatus status = MemberStatusResolver.resolve(mMember, userId);

            // If its not the active user
            if (!isSelfActive) {
                // If the status has changed, try deleting a reaction if possible
                if ((mStatus == null)
                        || (mStatus == MemberStatus.PLACE && status != MemberStatus.PLACE)
                        || (mStatus != MemberStatus.PLACE && status == MemberStatus.PLACE)) {
                    if (mReactionsHelper.movedTo(mMember.id, mMember.circleId, mMember.getPlaceName())) {
                        Logger.debug(TAG, "    a place was deleted from the db.");
                    }
                }
                // A null status leaves the old icon in place but keeps the view hidden.
                if (status != null) {
                    switch (status) {
                        case OUT_OF_BATTERY:
                        case LOGGED_OUT:
                        case LOST_CONNECTION:
                            setReactionState(ReactionState.QUESTION_REQUEST_CONNECTION);
                            visible = true;
                            break;
                        case LOCATION_PAUSED:
                            setReactionState(ReactionState.QUESTION_REQUEST_LOCATION_SHARING);
                            visible = true;
                            break;
                        case LOCATION_PERMISSIONS:
                            setReactionState(ReactionState.LOCATION_PERMISSIONS);
                            visible = true;
                            break;
                        case NO_ADDRESS:
                        case ADDRESS:
                            setReactionState(ReactionState.QUESTION_REQUEST_CHECKIN);
                            visible = true;
                            break;
                        case PLACE:
                            final String placeName = mMember.getPlaceName();
                            if (!TextUtils.isEmpty(placeName)) {
                                visible = true;
                                // Check to see if this is a "live" heart or we need to un-heart it
                                // that's what happens when the heart user moves.
                                if (mReactionsHelper.isLive(mMember.id, mMember.circleId, placeName)) {
                                    setReactionState(ReactionState.HEART_RED);
                                } else {
                                    setReactionState(ReactionState.HEART_GREY);
                                }
                            }
                            break;
                        default:
                            // No status don't show anything
                            setReactionState(ReactionState.NONE);
                            break;
                    }
                }
            }
            // Stored for the active user too. handleClick and the change check above read it.
            mStatus = status;
        }

        if (visible) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.INVISIBLE);
        }
    }

    private void showRequestLocationSharingDialog() {
        CheckInLauncher.createRequestLocationSharingDialog(getContext(), mMember, null,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A new request starts unless the previous one is RUNNING, so a PENDING
                        // one does not block it.
                        if (mRequestShareLocationTask == null
                                || mRequestShareLocationTask.getStatus() != AsyncTask.Status.RUNNING) {
                            Analytics.track("request-location");
                            mRequestShareLocationTask = new RequestLocationSharingTask(getContext(),
                                    MemberReactionView.this.mMember, MemberReactionView.this.mMember.circleId);
                            mRequestShareLocationTask.execute();
                        }
                    }
                }).show();
    }

    private void showLocationPermissionsDialog() {
        // Until setActivity has supplied a value, a tap here does nothing.
        if (activity != null) {
            LocationPermissionsDialog.newInstance(mMember.firstName, mMember.phoneNumber).show(activity);
        }
    }

    private void showConnectionRequestDialog() {
        CheckInLauncher.createConnectionRequestDialog(getContext(), mMember).show();
    }

    /**
     * NONE shows no image and an empty content description.
     */
    private enum ReactionState {
        NONE,
        /**
         * The initial question users see if they click on an address
         */
        QUESTION_REQUEST_CHECKIN,
        /**
         * Heart icon shown while no live reaction has been sent to the member at this place.
         */
        HEART_GREY,
        /**
         * Heart icon shown once a reaction has been sent to the member at this place.
         */
        HEART_RED,
        /**
         * Question icon that users see when clicking on them to ask the other user to enable location
         * sharing
         */
        QUESTION_REQUEST_LOCATION_SHARING,
        /**
         * Question icon that users see when clicking on them to ask the other user to enable their
         * connection.
         */
        QUESTION_REQUEST_CONNECTION,
        /**
         * Icon that informs users that the member's location permissions are in a bad state
         */
        LOCATION_PERMISSIONS
    }

    private SendAcknowledgmentTask.Listener mSendAckListener = new SendAcknowledgmentTask.Listener() {

        @Override
        public void onBackgroundTaskResult(Exception e) {
            // Unlocked first so later taps work whatever the outcome.
            mHeartLocker = false; // unlock the other async task
            if (mMember != null) {
                // Tracked only when setSentMetricProperty gave non-empty text. The recipient count
                // is always 1.
                if (!TextUtils.isEmpty(mSentMetricProperty)) {
                    Analytics.track("message-sent", "msg_type", mSentMetricProperty, "recipient_count", 1);
                }
                // Show a message that the heart was sent with 1 recipient
                Toast toast = BatteryUtils.makeToast(mContext,
                        mContext.getString(R.string.heart_x_is_at_place_y, mMember.getFirstName(), mMember.getPlaceName()),
                        Toast.LENGTH_LONG);
                toast.show();
            } else {
                Logger.warn(TAG, "onBackgroundTaskResult mMember is null, unusual error");
            }
        }

        @Override
        public void onBackgroundTaskError(Exception e) {
            Logger.warn(TAG, "Ack task error: " + e.toString());
            mHeartLocker = false; // unlock the other async task
            // Reverts to grey only while the member is still at a PLACE. ApiException and
            // ClientDataWriteException show their own message; any other error shows a generic
            // one.
            if (mStatus != null && mStatus == MemberStatus.PLACE) {
                setReactionState(ReactionState.HEART_GREY);
                String msg = (e instanceof ApiException || e instanceof SendAcknowledgmentTask.ClientDataWriteException) ? e
                        .getLocalizedMessage() : mContext.getString(R.string.generic_processing_error);
                Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onBackgroundTaskCancelled() {
            Logger.warn(TAG, "Ack task cancelled.");
            mHeartLocker = false; // unlock the other async task
            // Command cancelled, revert the heart if the member is at a place
            if (mStatus != null && mStatus == MemberStatus.PLACE) {
                setReactionState(ReactionState.HEART_GREY);
                Toast.makeText(mContext, R.string.generic_processing_error, Toast.LENGTH_LONG).show();
            }
        }
    };

    private final OnReactionListener mReactionListener = new OnReactionListener() {
        @Override
        public void onReaction(boolean isReaction) {
            // isReaction is ignored. The state is recomputed from the helper.
            invalidateFamilyMember();
        }
    };

    /**
     * Member and helper are captured at construction, so the delete targets the member shown at
     * tap time.
     */
    private static class DeleteReactionTask extends AsyncTask<Void, Void, Boolean> {

        private MemberReactionView reactionView;
        private FamilyMember member;
        private ReactionsSqlHelper helper;

        public DeleteReactionTask(MemberReactionView reactionView) {
            if (reactionView == null) {
                throw new IllegalArgumentException("MemberReactionView cannot be null");
            }
            this.reactionView = reactionView;
            this.member = this.reactionView.getMember();
            this.helper = this.reactionView.getHelper();
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            return this.helper.unreactTo((this.member.id), this.member.circleId);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            /** If the unreact command wasn't successful, revert back to red */
            if (!result) {
                reactionView.setReactionState(ReactionState.HEART_RED);
            }
        }
    }
}
