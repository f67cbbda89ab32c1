/*
 * Shows a confirmation screen for joining the circle whose id arrives in the intent extras, using
 * the code info that CircleCodeManager holds for that id to fill up to three member avatars. The
 * confirm button runs a JoinCircleTask with the stored code. joinTaskCallback finishes with
 * RESULT_OK when the task reports an empty message, and shows the message as a toast otherwise.
 * Declining, by button or back press, clears the stored code and either finishes with
 * RESULT_CANCELED or, during onboarding, reopens code validation. onResume also treats a finished
 * task whose circle has become the active one as a success.
 */
package com.miritec.android.invite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.appboy.AttributeUpdaterService;
import com.miritec.android.appboy.AppboyTracker;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.first_user_experience.fue_2_0.FirstUserExperience;
import com.miritec.android.invite.circle_codes.CircleCodeManager;
import com.miritec.android.invite.circle_codes.CircleCodeValidateActivity;
import com.miritec.android.invite.circle_codes.JoinCircleTask;
import com.miritec.android.invite.circle_codes.RoundLabeledAvatarView;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.ui.BackgroundTask;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.circlecodes.models.CircleCodeInfo;
import com.miritec.utils360.checks.Preconditions;

import java.util.List;

public class CircleJoinConfirmationActivity extends NewBaseFragmentActivity {

    /**
     * Read from EXTRA_JOIN_CIRCLE_ID. It is used to look up the code info, to start the join task,
     * to clear the code on decline and to compare with the active circle in onResume.
     */
    private String circleId;
    private boolean fromBranch; // join prompt was invoked via branch link
    private boolean isOnboarding; // FUE user joining circle
    /**
     * Kept so a second tap on confirm is ignored while a join is running, and so onResume can
     * check whether a join has finished.
     */
    private JoinCircleTask joinTask;

    /**
     * Every outcome ends by logging the join action event: success, an error message, a thrown
     * exception or cancellation.
     */
    private BackgroundTask.BackgroundTaskCallback<String> joinTaskCallback =
        new BackgroundTask.BackgroundTaskCallback<String>() {
            @Override
            public void onBackgroundTaskResult(String message) {
                handleJoinResult(message);
            }

            // An empty or null message means success, and the activity then finishes with
            // RESULT_OK. onResume also calls this with null, so these steps and the join event can
            // run from there too.
            public void handleJoinResult(String errorMessage) {
                if (TextUtils.isEmpty(errorMessage)) {
                    AppboyTracker.clearUser(CircleJoinConfirmationActivity.this);

                    if (FirstUserExperience.shouldShow(CircleJoinConfirmationActivity.this)) {
                        FirstUserExperience.show(CircleJoinConfirmationActivity.this);
                    }

                    // A user who joins during onboarding is recorded with both admin and
                    // onboarding set to false, and the attribute updater is started with the
                    // non-admin onboarding action.
                    if (isOnboarding) {
                        Context context = getApplicationContext();
                        Analytics.setAdmin(false);
                        Analytics.setOnboarding(false);
                        AttributeUpdaterService.startWithAction(context, ".appboy.ACTION_APP_FUE_NON_ADMIN");
                    }

                    setResult(RESULT_OK);
                    finish();

                } else {
                    // Failed to join the circle.
                    Toast.makeText(CircleJoinConfirmationActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                }
                logJoinAction();
            }

            @Override
            public void onBackgroundTaskError(Exception ex) {
                logJoinAction();
            }

            @Override
            public void onBackgroundTaskCancelled() {
                logJoinAction();
            }
        };

    /**
     * Starts the screen directly. EXTRA_FROM_BRANCH is not set, so onCreate falls back to false
     * and the analytics source is reported as enter-code.
     */
    static public void start(Activity activity, String circleId, boolean isOnboarding) {
        Intent intent = new Intent(activity, CircleJoinConfirmationActivity.class);
        intent.putExtra("EXTRA_JOIN_CIRCLE_ID", circleId);
        intent.putExtra("EXTRA_IS_ONBOARDING", isOnboarding);
        activity.startActivity(intent);
    }

    /**
     * Unlike start, this hands the intent to MainMapActivity.startWithIntent rather than launching
     * it itself.
     */
    static public void startFromBranch(Activity activity, String circleId, boolean fromBranch, boolean isOnboarding) {
        Intent intent = new Intent(activity, CircleJoinConfirmationActivity.class);
        intent.putExtra("EXTRA_JOIN_CIRCLE_ID", circleId);
        intent.putExtra("EXTRA_FROM_BRANCH", fromBranch);
        intent.putExtra("EXTRA_IS_ONBOARDING", isOnboarding);
        MainMapActivity.startWithIntent(activity, intent);
    }

    @Override
    public int getLayout() {
        return R.layout.circle_join_confirmation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras, the fields keep their defaults: a null circle id and both flags false.
        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            circleId = intentExtras.getString("EXTRA_JOIN_CIRCLE_ID");
            fromBranch = intentExtras.getBoolean("EXTRA_FROM_BRANCH", false);
            isOnboarding = intentExtras.getBoolean("EXTRA_IS_ONBOARDING", false);
        }

        final CircleCodeInfo codeInfo = CircleCodeManager.getInstance(this).getCodeInfo(circleId);
        // When there is no code info for this circle, the screen is left without button listeners,
        // avatars or the view event.
        if (codeInfo == null) {
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        Button confirmButton = ((Button) findViewById(R.id.btn_continue));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only one join task runs at a time. Once the previous task is no longer running,
                // a tap starts a new one with the same circle id and code.
                if (joinTask == null || !joinTask.isRunning()) {
                    joinTask = (JoinCircleTask) new JoinCircleTask(
                            CircleJoinConfirmationActivity.this,
                            joinTaskCallback,
                            circleId,
                            codeInfo.code).execute();

                }
            }
        });
        Button declineButton = ((Button) findViewById(R.id.btn_leave_circle));
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                declineCircle();
            }
        });

        // Avatars are filled in list order: entry 0 goes to member_avatar_1, entry 1 to
        // member_avatar_2 and entry 2 to member_avatar_3. Entries past the third are not shown.
        List<CircleCodeInfo.MemberInfo> memberInfoList = codeInfo.membersInfoList;
        Preconditions.checkNotNull(memberInfoList);
        if (memberInfoList != null) {
            if (memberInfoList.size() > 0) {
                FamilyMember member = new FamilyMember();
                CircleCodeInfo.MemberInfo memberInfo = memberInfoList.get(0);
                member.firstName = memberInfo.firstName;
                member.avatar = memberInfo.avatar;
                RoundLabeledAvatarView avatarView =
                        (RoundLabeledAvatarView) findViewById(R.id.member_avatar_1);
                avatarView.setVisibility(View.VISIBLE);
                avatarView.setMember(member);
            }

            // Spacer visibility depends on the count. With two members all three spacers are
            // shown; with three, the block below hides space_0_view again, leaving space_1 and
            // space_2. With one member, this code touches no spacers.
            if (memberInfoList.size() > 1) {
                FamilyMember member = new FamilyMember();
                CircleCodeInfo.MemberInfo memberInfo = memberInfoList.get(1);
                member.firstName = memberInfo.firstName;
                member.avatar = memberInfo.avatar;
                RoundLabeledAvatarView avatarView =
                        (RoundLabeledAvatarView) findViewById(R.id.member_avatar_2);
                avatarView.setVisibility(View.VISIBLE);
                avatarView.setMember(member);

                // 2 avatars
                findViewById(R.id.space_0_view).setVisibility(View.VISIBLE);
                findViewById(R.id.space_1_view).setVisibility(View.VISIBLE);
                findViewById(R.id.space_2_view).setVisibility(View.VISIBLE);
            }

            if (memberInfoList.size() > 2) {
                FamilyMember member = new FamilyMember();
                CircleCodeInfo.MemberInfo memberInfo = memberInfoList.get(2);
                member.firstName = memberInfo.firstName;
                member.avatar = memberInfo.avatar;
                RoundLabeledAvatarView avatarView =
                        (RoundLabeledAvatarView) findViewById(R.id.member_avatar_3);
                avatarView.setVisibility(View.VISIBLE);
                avatarView.setMember(member);
                findViewById(R.id.space_0_view).setVisibility(View.GONE); // 3 avatars
            }

            // Records join confirmation as the current onboarding screen before the view event is
            // sent.
            if (isOnboarding) {
                FirstUserExperience.setCurrentScreen(this, FirstUserExperience.FueScreen.JOIN_CONFIRMATION);
                FirstUserExperience.markSeen(this, false);
            }

            Analytics.trackEvent("circlecodes-mapinvitation-view",
                    "source", fromBranch ? "deep-link" : "enter-code",
                    "mode", isOnboarding ? "signup" : "sidemenu"
            );
        }
    }

    /**
     * Shared by the decline button and the back key. The provider is asked to clear the code for
     * this circle before the screen is left.
     */
    private void declineCircle() {
        Analytics.trackEvent("circlecodes-mapinvitation-action",
                "source", fromBranch ? "deep-link" : "enter-code",
                "action", "decline"
        );
        CircleCodeManager.getInstance(this).getProvider().clearCode(circleId);

        setResult(RESULT_CANCELED);

        // Outside onboarding the screen just closes. During onboarding it opens code validation
        // instead, with RESULT_CANCELED already set.
        if (!isOnboarding) {
            finish();
        } else {
            // Go back to the circle code validation screen
            CircleCodeValidateActivity.launch(this, true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A finished join task that made this circle current counts as a successful join
        if (joinTask != null && joinTask.isFinished()) {
            final String currCircleId = CircleManager.getInstance(this).getActiveCircleId();
            if (circleId.equals(currCircleId)) {
                joinTaskCallback.onBackgroundTaskResult(null); // success
            }
        }
    }

    @Override
    public void onBackPressed() {
        declineCircle();
    }

    /**
     * Logged once per callback invocation, whether or not the join succeeded.
     */
    private void logJoinAction() {
        Analytics.trackEvent("circlecodes-mapinvitation-action",
                "source", fromBranch ? "deep-link" : "enter-code",
                "action", "join"
        );
    }
}
