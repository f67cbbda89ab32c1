/*
 * Connects SignInPasswordActivity to its layout: each view is looked up by id and stored in the
 * matching activity field, and four of them get click listeners that call the activity's handlers.
 * The listeners are Butter Knife's debouncing ones, so clicks that come too close together are
 * ignored. unbind reverses all of this and can run only once.
 */
package com.miritec.android.first_user_experience.login_screens;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belroria.android.c.R;

public class SignInPasswordActivity_ViewBinding<T extends SignInPasswordActivity> implements Unbinder {
  /**
   * Activity whose fields this binding fills; it is set to null by unbind, which is how a second
   * unbind is detected.
   */
  protected T target;

  /**
   * Kept so unbind can remove the listener set on it.
   */
  private View reclaimAccountView;

  private View hideShowView;

  private View forgotPasswordView;

  private View continueView;

  public SignInPasswordActivity_ViewBinding(final T activity, View view) {
    this.target = activity;

    // Each required lookup fails when the id is missing from the layout, and the quoted
    // description names the field and method in that failure.
    activity.progressBar = Utils.findRequiredViewAsType(view, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    activity.welcomeText = Utils.findRequiredViewAsType(view, R.id.welcome_text, "field 'welcomeText'", TextView.class);
    // The not-you text is both a field and the click target for onReclaimAccount, so it is looked
    // up once and then cast.
    View view1 = Utils.findRequiredView(view, R.id.not_you_text, "field 'notYouText' and method 'onReclaimAccount'");
    activity.notYouText = Utils.castView(view1, R.id.not_you_text, "field 'notYouText'", TextView.class);
    reclaimAccountView = view1;
    view1.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        activity.onReclaimAccount();
      }
    });
    activity.passwordEditText = Utils.findRequiredViewAsType(view, R.id.password_edit_text, "field 'passwordEditText'", EditText.class);
    View view2 = Utils.findRequiredView(view, R.id.password_hide_image, "field 'passwordShowImage' and method 'onHideShow'");
    activity.passwordShowImage = Utils.castView(view2, R.id.password_hide_image, "field 'passwordShowImage'", ImageView.class);
    hideShowView = view2;
    view2.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        activity.onHideShow();
      }
    });
    View view3 = Utils.findRequiredView(view, R.id.subheader_text, "field 'forgotPasswordText' and method 'onForgotPassword'");
    activity.forgotPasswordText = Utils.castView(view3, R.id.subheader_text, "field 'forgotPasswordText'", TextView.class);
    forgotPasswordView = view3;
    view3.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        // Only this handler receives the clicked view as an argument.
        activity.onForgotPassword(clicked);
      }
    });
    View view4 = Utils.findRequiredView(view, R.id.btn_continue, "field 'continueButton' and method 'onContinue'");
    activity.continueButton = Utils.castView(view4, R.id.btn_continue, "field 'continueButton'", Button.class);
    continueView = view4;
    view4.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        activity.onContinue();
      }
    });
  }

  @Override
  public void unbind() {
    // Fields are nulled first so the activity stops holding views, then each listener is removed
    // so the views stop holding the activity through those listeners.
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target.progressBar = null;
    target.welcomeText = null;
    target.notYouText = null;
    target.passwordEditText = null;
    target.passwordShowImage = null;
    target.forgotPasswordText = null;
    target.continueButton = null;
    reclaimAccountView.setOnClickListener(null);
    reclaimAccountView = null;
    hideShowView.setOnClickListener(null);
    hideShowView = null;
    forgotPasswordView.setOnClickListener(null);
    forgotPasswordView = null;
    continueView.setOnClickListener(null);
    continueView = null;
    this.target = null;
  }
}
