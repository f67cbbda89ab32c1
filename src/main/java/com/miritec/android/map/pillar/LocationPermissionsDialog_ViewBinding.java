/*
 * Connects LocationPermissionsDialog's @BindView fields and @OnClick methods to its inflated
 * layout. The constructor looks up body_text, text_button, dialog_background and close, and throws
 * if a required view is missing. It wires the two buttons through ButterKnife's debouncing click
 * listeners. unbind reverses this once by clearing the fields and listeners; a second call throws
 * IllegalStateException.
 */
package com.miritec.android.map.pillar;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belroria.android.c.R;

public class LocationPermissionsDialog_ViewBinding<T extends LocationPermissionsDialog> implements Unbinder {
  protected T target;

  /**
   * The clickable views are kept so unbind can remove the listeners it set on them.
   */
  private View view2131821572;

  private View view2131821192;

  public LocationPermissionsDialog_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.bodyText = Utils.findRequiredViewAsType(source, R.id.body_text, "field 'bodyText'", TextView.class);
    // text_button is both a bound field and a click target, so one lookup serves both.
    view = Utils.findRequiredView(source, R.id.text_button, "field 'textButton' and method 'onClickTextName'");
    target.textButton = Utils.castView(view, R.id.text_button, "field 'textButton'", Button.class);
    view2131821572 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickTextName();
      }
    });
    target.dialogBackground = Utils.findRequiredViewAsType(source, R.id.dialog_background, "field 'dialogBackground'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.close, "method 'onCLickClose'");
    view2131821192 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onCLickClose();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A null target means unbind already ran for this instance.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.bodyText = null;
    target.textButton = null;
    target.dialogBackground = null;

    view2131821572.setOnClickListener(null);
    view2131821572 = null;
    view2131821192.setOnClickListener(null);
    view2131821192 = null;

    this.target = null;
  }
}
