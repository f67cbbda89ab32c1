/*
 * Lets the user enter or receive a circle invite code and submit it to join that circle, either as
 * an onboarding step or from the rest of the app. The static launch helpers put intent extras that
 * onCreate reads to choose the onboarding or plain layout and to decide whether to wait for a code
 * delivered by a deep link. While waiting, the activity registers as the code provider's listener
 * and shows a progress dialog the user cannot cancel; onStop removes the listener and onPostResume
 * restores it until onCircleCodeReceived fills in the code. Submitting runs a JoinCircleTask, and
 * its result callback either moves on and finishes, or shows a toast and drops the pending linked
 * code.
 */
package com.miritec.android.invite.circle_codes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.appboy.AppboyTracker;
import com.miritec.android.appboy.AttributeUpdaterService;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.first_user_experience.fue_2_0.FirstUserExperience;
import com.miritec.android.first_user_experience.login_screens.FueUtils;
import com.miritec.android.first_user_experience.ui.OnboardingAddCircleOverviewActivity;
import com.miritec.android.invite.CircleJoinConfirmationActivity;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.base.ProgressFragment;
import com.miritec.android.shared.ui.BackgroundTask;
import com.miritec.android.shared.ui.CodeInputView;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.shared.ui.ProgressAnimation;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.circlecodes.CircleCodeProvider;
import com.miritec.circlecodes.models.CircleCodeInfo;

public class CircleCodeValidateActivity extends NewBaseFragmentActivity implements CircleCodeProvider.CircleCodeListener
{
    /**
     * Read from EXTRA_IS_ONBOARDING; it picks the layout variant, the analytics mode, the fade
     * transitions and whether a successful join goes to the next onboarding screen or to the join
     * confirmation.
     */
    private boolean onboarding = false;

    private Button submitButton;
    private CodeInputView codeInputView;
    private ProgressFragment progressFragment;

    // Set when the circle code is expected to arrive from a Branch deep link
    private boolean waitingForBranch = false;
    /**
     * Comes from EXTRA_CIRCLE_ID and is used only by clearPendingCode, to drop the provider's
     * stored code for this circle after a failed join.
     */
    private String circleId;
    /**
     * Refreshed from the input view by updateSubmitButton; it is null while the code is
     * incomplete, and that null keeps the submit button disabled.
     */
    private String currentCode;

    /**
     * Analytics mode, set at the end of onCreate: "signup" in onboarding and "sidemenu" otherwise.
     * Both click paths log it.
     */
    private String mode;

    /**
     * Holds the last join task so that a click made while it is still running does not start a
     * second join.
     */
    private JoinCircleTask joinTask;

    /**
     * Looked up only in onboarding and null otherwise; onWindowFocusChanged relies on that null to
     * skip the progress animation.
     */
    private ProgressBar progressBar;

    public static void launch(Activity context, boolean onboarding)
    {
        launch(context, onboarding, null);
    }

    /**
     * Outside onboarding, NO_HISTORY keeps this screen off the back stack once the user leaves it.
     * In onboarding, NEW_TASK together with CLEAR_TASK makes it the root of a fresh task, and a
     * fade transition is applied after the start.
     */
    public static void launch(Activity context, boolean onboarding, String errorMessage)
    {
        Intent intent = new Intent(context, CircleCodeValidateActivity.class);
        intent.putExtra("EXTRA_IS_ONBOARDING", onboarding);
        intent.putExtra("EXTRA_ERROR_MESSAGE", errorMessage);
        if(!onboarding)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        else
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        context.startActivity(intent);
        if(onboarding)
            context.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    public static void launchForBranch(Context context, boolean waitForBranch)
    {
        launchForBranch(context, waitForBranch, null);
    }

    /**
     * Does not start this activity directly but hands the intent to
     * MainMapActivity.launchWithIntent. The onboarding extra is never set here, so onCreate takes
     * the non-onboarding branch.
     */
    public static void launchForBranch(Context context, boolean waitForBranch, String circleId)
    {
        Intent intent = new Intent(context, CircleCodeValidateActivity.class);
        intent.putExtra("EXTRA_WAIT_FOR_BRANCH", waitForBranch);
        intent.putExtra("EXTRA_CIRCLE_ID", circleId);

        MainMapActivity.launchWithIntent(context, intent);
    }

    @Override public int getLayout()
    {
        return R.layout.circle_code_validate_screen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Stays null when the intent has no extras, so no error toast is shown.
        String errorMessage = null;
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            onboarding = extras.getBoolean("EXTRA_IS_ONBOARDING", false);
            waitingForBranch = extras.getBoolean("EXTRA_WAIT_FOR_BRANCH", false);
            circleId = extras.getString("EXTRA_CIRCLE_ID");
            errorMessage = extras.getString("EXTRA_ERROR_MESSAGE");
        }

        submitButton = (Button) findViewById(R.id.submit_button);
        submitButton.setOnClickListener(submitClickListener);

        TextView createCircleButton = (TextView) findViewById(R.id.create_new_circle_button);
        LinearLayout createCircleLayout = (LinearLayout) findViewById(R.id.create_new_circle_layout);
        codeInputView = (CodeInputView) findViewById(R.id.circle_code_input_view);
        codeInputView.setOnCodeChangeListener(codeChangeListener);

        if(onboarding)
        {
            setTitle(R.string.your_circle);

            // Flatten the action bar during onboarding
            ActionBar l360abView = getSupportActionBar();
            if (l360abView != null)
            {
                l360abView.setDisplayHomeAsUpEnabled(false);
                l360abView.setElevation(0.0F);
            }

            createCircleButton.setOnClickListener(createCircleClickListener);
            // In onboarding, focus starts on the create button; onResume moves focus into the code
            // cells only outside onboarding.
            createCircleButton.requestFocus();

            progressBar = (ProgressBar) findViewById(R.id.progress_bar);
            progressBar.setVisibility(View.VISIBLE);
            // The bar starts at the previous screen's progress, and onWindowFocusChanged later
            // animates it to this screen's value.
            progressBar.setProgress(FueUtils.getPreviousProgress(this.getClass()));

            FirstUserExperience.trackScreen((Context) CircleCodeValidateActivity.this, FirstUserExperience.FueScreen.INVITE_CODE_ENTRY);

            View joiningQuestion = findViewById(R.id.joining_a_circle_question);
            if(joiningQuestion != null)
                joiningQuestion.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.enter_code_detail_text)).setText("\uD83D\uDC6B " + getString(R.string.get_the_code_from_person_setting_up_circle));
            ((TextView) findViewById(R.id.code_to_share_text)).setText("\t☝" + getString(R.string.well_give_you_a_new_code_to_share));
        }
        else
        {
            createCircleLayout.setVisibility(View.GONE);
            setTitle(R.string.circles_join_a_circle);
            ((TextView) findViewById(R.id.enter_code_detail_text)).setText("\uD83D\uDC6B " + getString(R.string.ask_the_circle_creator_for_code));
        }

        ////
        // Handle Branch timing setup
        ////

        if(waitingForBranch)
        {
            // The provider may already hold the linked code, and then it is applied at once.
            // Otherwise the activity becomes the listener and waits behind a progress dialog.
            CircleCodeProvider manager = CircleCodeManager.getInstance((Context) this).getProvider();

            CircleCodeInfo circleCodeInfo = manager.getCircleCodeInfo();
            if(circleCodeInfo != null)
                applyCodeInfo(circleCodeInfo);
            else
            {
                // Didn't have the code yet, show a progress dialog while we wait
                manager.setListener(this);

                progressFragment = ProgressFragment.newInstance(false);
                progressFragment.show(getSupportFragmentManager(), null);
                // Not cancelable, so the user cannot dismiss the wait; only dismissProgress
                // removes it, once a code arrives.
                progressFragment.setCancelable(false);
            }
        }

        ////
        // End setting up Branch timing
        ////

        if(!TextUtils.isEmpty(errorMessage))
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();

        mode = onboarding?"signup":"sidemenu";
        Analytics.logEvent("circlecodes-haveacode-view", "mode", mode);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        int currentProgress = FueUtils.getProgress(this.getClass());
        // Animates only on gaining focus, only in onboarding (progressBar is non-null) and only
        // when the bar differs from this screen's progress. For example, a previous value of 20
        // and a current value of 30 animate from 20 to 30; a bar already at 30 stays put.
        if(hasFocus && progressBar != null && currentProgress != progressBar.getProgress())
        {
            ProgressAnimation animation = new ProgressAnimation(
                    progressBar,
                    FueUtils.getPreviousProgress(this.getClass()),
                    currentProgress
            );
            progressBar.startAnimation(animation);
        }
    }

    @Override
    public void onBackPressed()
    {
        // The transition is overridden after super, so the fade applies to the closing of this
        // screen in onboarding.
        super.onBackPressed();

        if (onboarding)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Stops provider callbacks into an activity that is no longer visible. onPostResume sets
        // the listener again while the wait for the code is still shown.
        CircleCodeManager.getInstance((Context) this).getProvider().clearListener();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if(!this.onboarding)
        {
            // Outside onboarding, the input view's current cell is asked to take focus on every
            // resume.
            codeInputView.focusCurrentCell(true);
        }
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();

        // Still waiting for the link's code: the listener is set again, and a code that came while
        // the screen was away is taken now, once the wait dialog can be dismissed.
        if(progressFragment != null && progressFragment.isAdded())
        {
            CircleCodeProvider manager = CircleCodeManager.getInstance((Context) this).getProvider();
            // The stored code is passed with isLongLink false.
            manager.setListener(this);
            CircleCodeInfo circleCodeInfo = manager.getCircleCodeInfo();
            if(circleCodeInfo != null)
                onCircleCodeReceived(circleCodeInfo, false);
        }
    }

    private View.OnClickListener submitClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // A new join starts only when no task exists or the previous one has stopped running.
            if (joinTask == null || !joinTask.isRunning())
            {
                // The action records whether the code came from a deep link; the flag is cleared
                // once the user edits the code.
                Object[] params = new Object[]{"action", waitingForBranch ? "deep-linked" : "enter-code",
                                               "mode", mode};
                Analytics.logEvent("circlecodes-haveacode-action", params);

                joinTask = new JoinCircleTask(
                        CircleCodeValidateActivity.this,
                        currentCode,
                        waitingForBranch,
                        onboarding,
                        resultCallback
                );
                joinTask.execute();
            }
        }
    };

    BackgroundTask.BackgroundTaskCallback<JoinCircleResult> resultCallback = new BackgroundTask.BackgroundTaskCallback<JoinCircleResult>()
    {
        @Override
        public void onBackgroundTaskResult(JoinCircleResult result)
        {
            // Set by each failure branch so that the keyboard is hidden once, after the toast.
            boolean notifyIncorrect = false;
            Context context = CircleCodeValidateActivity.this;

            if (result != null)
            {
                if(result.success)
                {
                    // Navigation happens only while resumed; a success that arrives while the
                    // screen is not resumed leaves it open.
                    if(isRezumed())
                    {
                        if(onboarding)
                            FueUtils.startNextScreen(CircleCodeValidateActivity.this);
                        else
                            CircleJoinConfirmationActivity.start(CircleCodeValidateActivity.this, result.circleId, onboarding);

                        finish();
                    }
                }
                else if(result.expired)
                {
                    notifyIncorrect = true;
                    Toast.makeText(context, R.string.circle_code_is_expired, Toast.LENGTH_SHORT).show();
                    // Drops the provider's stored code for circleId, and only when a circle id
                    // came with the intent.
                    clearPendingCode();
                }
                else if (result.alreadyMember && !onboarding)
                {
                    CircleManager.getInstance(CircleCodeValidateActivity.this).setActiveCircle(result.circleId);

                    Toast.makeText(CircleCodeValidateActivity.this, result.message, Toast.LENGTH_LONG).show();
                    finish();
                }
                else
                {
                    notifyIncorrect = true;
                    // Show a toast with the reason result.message or just a generic "not found" message
                    String message;
                    // The result's own message wins; an empty or null message falls back to the
                    // generic not-found text.
                    if(!TextUtils.isEmpty(result.message))
                        message = result.message;
                    else
                        message = getString(R.string.circle_code_not_found);

                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    clearPendingCode();
                }
            }
            else
            {
                // A null result is handled like a code that was not found.
                notifyIncorrect = true;
                Toast.makeText(context, R.string.circle_code_not_found, Toast.LENGTH_SHORT).show();
                clearPendingCode();
            }

            if(notifyIncorrect)
                codeInputView.hideKeyboard();
        }

        @Override
        public void onBackgroundTaskError(final Exception ex)
        {
            // Errors show a generic message and clear the pending code but, unlike the failure
            // branches, leave the keyboard open.
            Toast.makeText(CircleCodeValidateActivity.this, R.string.plus_generic_error, Toast.LENGTH_SHORT).show();
            clearPendingCode();
        }

        @Override
        public void onBackgroundTaskCancelled() {}
    };


    private View.OnClickListener createNewMapClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            final NewBaseFragmentActivity activity = CircleCodeValidateActivity.this;

            Analytics.logEvent("circlecodes-haveacode-action", "action", "create-new-map");

            if(activity.isRezumed())
            {
                OnboardingAddCircleOverviewActivity.launch(activity);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                activity.finish();
            }
        }
    };

    private View.OnClickListener createCircleClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            final Context context = getApplicationContext();
            final NewBaseFragmentActivity activity = CircleCodeValidateActivity.this;

            Analytics.setFueAdmin(true);
            Analytics.setCreatedCircle(true);
            Analytics.logEvent("circlecodes-haveacode-action", "action", "create-new-map");
            AppboyTracker.trackFueAdmin(activity);
            AttributeUpdaterService.startWithAction(context, ".appboy.ACTION_APP_FUE_ADMIN");

            if (activity.isRezumed())
            {
                FueUtils.startNextScreen(activity);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                activity.finish();
            }
        }
    };

    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener()
    {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            if(hasFocus)
            {
                submitButton.setVisibility(View.VISIBLE);
                updateSubmitButton();
            }
        }
    };

    private CodeInputView.CodeChangeListener codeChangeListener = new CodeInputView.CodeChangeListener()
    {
        @Override
        public void onCodeChanged(boolean userAction)
        {
            // Every code change recomputes currentCode and the submit button's enabled state.
            updateSubmitButton();

            // Any edit clears the link flag, so a later submit is logged as enter-code and the
            // join task is told the code was not linked.
            if(waitingForBranch)
                waitingForBranch = false;
        }

        @Override
        public void onCodeComplete()
        {
            // Completing the last cell submits automatically, but only when updateSubmitButton
            // found a full, non-null code.
            if(submitButton.isEnabled())
                submitButton.performClick();
        }
    };

    private void clearPendingCode()
    {
        // With no circle id from the intent there is nothing to clear.
        if(!TextUtils.isEmpty(this.circleId))
        {
            CircleCodeProvider manager = CircleCodeManager.getInstance((Context) this).getProvider();
            manager.clearCode(this.circleId);
        }
    }

    private void updateSubmitButton()
    {
        this.currentCode = codeInputView.getCode();

        // The enabled state depends only on getCode returning a non-null value.
        if(this.currentCode != null)
            submitButton.setEnabled(true);
        else
            submitButton.setEnabled(false);
    }

    private void dismissProgress()
    {
        // A dialog that is not resumed is left in place. onPostResume later sees it still added
        // and calls onCircleCodeReceived again, which dismisses it then.
        if(this.progressFragment != null && this.progressFragment.isResumed())
            this.progressFragment.dismiss();
    }

    private void applyCodeInfo(CircleCodeInfo circleCodeInfo)
    {
        this.codeInputView.setCode(circleCodeInfo.code);

        // Only a guaranteed match is submitted automatically; any other code is just filled in for
        // the user to check and submit. callOnClick runs the submit listener whether or not the
        // button is enabled.
        if(circleCodeInfo.matchGuaranteed)
        {
            this.submitButton.setVisibility(View.VISIBLE);
            updateSubmitButton();
            this.submitButton.callOnClick();
        }
    }

    ////
    // CircleCodeListener
    ////

    @Override
    public void onCircleCodeReceived(final CircleCodeInfo circleCodeInfo, boolean isLongLink)
    {
        // We now know the code, make sure the progress dialog is gone
        dismissProgress();

        // Marks the current code as linked for analytics and for the join task, even if an earlier
        // edit had cleared the flag.
        waitingForBranch = true;
        // When the activity is not resumed the code is not applied here; onPostResume reads it
        // from the provider and delivers it again.
        if(isRezumed())
        {
            applyCodeInfo(circleCodeInfo);
        }
    }
}
