/*
 * Binds and clears the two view fields of CrashFeedbackActivity. The constructor looks up both
 * required views by id in the source view and casts them to their types. unbind nulls the two
 * fields and then drops the target.
 */
package com.miritec.android.driver_behavior.crash_feedback;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belroria.android.c.R;

public class CrashFeedbackActivity_ViewBinding<T extends CrashFeedbackActivity> implements Unbinder {
  protected T target;

  public CrashFeedbackActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.feedbackEditText = Utils.findRequiredViewAsType(source, R.id.feedback_et, "field 'feedbackEditText'", EditText.class);
    target.submitFeedbackButton = Utils.findRequiredViewAsType(source, R.id.submit_feedback_btn, "field 'submitFeedbackButton'", Button.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and throws rather than clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.feedbackEditText = null;
    target.submitFeedbackButton = null;

    this.target = null;
  }
}
