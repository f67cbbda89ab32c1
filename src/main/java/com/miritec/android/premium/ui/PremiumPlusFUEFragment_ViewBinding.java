/*
 * Connects PremiumPlusFUEFragment to its inflated layout. The constructor looks up each required
 * view by id, casts it to the expected type and assigns it to the fragment's package-visible
 * field. It also attaches a debounced click listener to the back icon that calls onClose. unbind
 * reverses all of this by nulling the fields and detaching the listener, and it can run only once
 * per binding.
 */
package com.miritec.android.premium.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belroria.android.c.R;

public class PremiumPlusFUEFragment_ViewBinding<T extends PremiumPlusFUEFragment> implements Unbinder
{
  protected T target;

  /**
   * Kept so that unbind can remove the click listener from the same view it was added to.
   */
  private View backIconView;

  public PremiumPlusFUEFragment_ViewBinding(final T target, View source)
  {
    this.target = target;

    // Throws if the id is missing or the view has another type; the quoted text names the field in
    // that error message.
    target.topImage = Utils.findRequiredViewAsType(source, R.id.top_image, "field 'topImage'", ImageView.class);
    target.headerText = Utils.findRequiredViewAsType(source, R.id.header_text, "field 'headerText'", TextView.class);
    target.textLayout = Utils.findRequiredViewAsType(source, R.id.text_layout, "field 'textLayout'", LinearLayout.class);
    target.titleText = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'titleText'", TextView.class);
    target.messageText = Utils.findRequiredViewAsType(source, R.id.message_body, "field 'messageText'", TextView.class);
    target.icon = Utils.findRequiredViewAsType(source, com.appboy.ui.R.id.icon, "field 'icon'", ImageView.class);
    // A single lookup serves both the closeBtn field and the onClose handler, so the error
    // description names both.
    View view = Utils.findRequiredView(source, R.id.back_icon, "field 'closeBtn' and method 'onClose'");
    target.closeBtn = Utils.castView(view, R.id.back_icon, "field 'closeBtn'", ImageView.class);
    backIconView = view;
    // The debouncing listener ignores a second tap that arrives before the first is handled, so
    // onClose is not fired twice by a quick double tap.
    view.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View v)
      {
        target.onClose();
      }
    });
  }

  public void unbind()
  {
    T target = this.target;
    // Clearing target at the end of unbind makes a second call fail here instead of touching views
    // that were already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.topImage = null;
    target.headerText = null;
    target.textLayout = null;
    target.titleText = null;
    target.messageText = null;
    target.icon = null;
    target.closeBtn = null;

    backIconView.setOnClickListener(null);
    backIconView = null;

    this.target = null;
  }
}
