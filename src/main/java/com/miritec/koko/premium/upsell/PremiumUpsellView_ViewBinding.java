/*
 * Generated ButterKnife binding for PremiumUpsellView: finds purchase_button, stores it in
 * purchaseButton, and sends its debounced clicks to onPurchaseClick; unbind undoes each step.
 */
package com.miritec.koko.premium.upsell;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.miritec.koko.R;

public class PremiumUpsellView_ViewBinding<T extends PremiumUpsellView> implements Unbinder {
    protected T target;
    private View purchaseButtonView;

    public PremiumUpsellView_ViewBinding(final T target, View view) {
        this.target = target;
        // Fails with the given description if the id is missing or is not a Button.
        View findRequiredView = Utils.findRequiredView(view, R.id.purchase_button, "field 'purchaseButton' and method 'onPurchaseClick'");
        target.purchaseButton = Utils.castView(findRequiredView, R.id.purchase_button, "field 'purchaseButton'", Button.class);
        this.purchaseButtonView = findRequiredView;
        findRequiredView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onPurchaseClick();
            }
        });
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.purchaseButton = null;

        purchaseButtonView.setOnClickListener(null);
        purchaseButtonView = null;

        this.target = null;
    }
}
