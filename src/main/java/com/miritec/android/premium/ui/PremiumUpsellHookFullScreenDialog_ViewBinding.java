/*
 * Connects the dialog's two button fields and three click handlers to views in the inflated
 * layout, and unbind undoes all of this. The constructor finds each view by id, casts it into the
 * target's field where there is one, and keeps the view so unbind can clear its listener.
 */
package com.miritec.android.premium.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.belroria.android.c.R;

public class PremiumUpsellHookFullScreenDialog_ViewBinding<T extends PremiumUpsellHookFullScreenDialog> implements Unbinder
{
    protected T target;

    private View freeTrialView;
    private View learnMoreView;
    private View backIconView;

    public PremiumUpsellHookFullScreenDialog_ViewBinding(final T target, View source)
    {
        this.target = target;

        View view;
        // findRequiredView throws if the id is not found. The description string names the field
        // and method for that error message.
        view = Utils.findRequiredView(source, R.id.btn_free_trial, "field 'btnFreeTrial' and method 'onClickFreeTrial'");
        target.btnFreeTrial = Utils.castView(view, R.id.btn_free_trial, "field 'btnFreeTrial'", TextView.class);
        freeTrialView = view;
        // The debouncing listener ignores rapid repeat clicks and forwards a click to the dialog's
        // handler.
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View v)
            {
                target.onClickFreeTrial();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_learn_more, "field 'btnLearnMore' and method 'onClickLearnMore'");
        target.btnLearnMore = Utils.castView(view, R.id.btn_learn_more, "field 'btnLearnMore'", TextView.class);
        learnMoreView = view;
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View v)
            {
                target.onClickLearnMore();
            }
        });
        // The back icon has no field in the dialog, only a click handler.
        view = Utils.findRequiredView(source, R.id.back_icon, "method 'onClickClose'");
        backIconView = view;
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View v)
            {
                target.onClickClose();
            }
        });
    }

    @Override
    public void unbind()
    {
        // unbind can succeed only once: it clears target at the end, so a second call throws.
        T target = this.target;
        if (target == null)
        {
            throw new IllegalStateException("Bindings already cleared.");
        }

        target.btnFreeTrial = null;
        target.btnLearnMore = null;

        // Removing each listener drops that listener's reference to the target dialog.
        freeTrialView.setOnClickListener(null);
        freeTrialView = null;

        learnMoreView.setOnClickListener(null);
        learnMoreView = null;

        backIconView.setOnClickListener(null);
        backIconView = null;

        this.target = null;
    }
}
