/*
 * Premium upsell screen: the constructor inflates premium_upsell_view into this FrameLayout and
 * binds purchaseButton immediately, so the button exists before the view is attached. Attaching
 * gives the presenter's purchase helper the hosting Activity, then hands the view to the
 * presenter. Detaching drops it, and purchase clicks go straight to the presenter.
 */
package com.miritec.koko.premium.upsell;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.miritec.koko.R;
import com.miritec.koko.mvp.MvpView;
import com.miritec.koko.mvp.ScreenEvent;

public class PremiumUpsellView extends FrameLayout implements PremiumUpsellMvpView {
    @BindView(R.id.purchase_button)
    Button purchaseButton;
    LoginUtils presenter;

    public PremiumUpsellView(Context context, LoginUtils presenter) {
        super(context);
        this.presenter = presenter;
        inflateLayout(context);
    }

    /**
     * "layout_inflater" is the LAYOUT_INFLATER_SERVICE name; inflating with attach set to true
     * makes this view the parent of the layout's root.
     */
    public void inflateLayout(Context context) {
        ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.premium_upsell_view, this, true);
        ButterKnife.bind(this);
    }

    @OnClick
    void onPurchaseClick() {
        this.presenter.onPurchaseClicked();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.presenter.getPurchaseHelper().setActivity(getActivity());
        this.presenter.takeView(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.presenter.dropView(this);
    }

    @Override
    public void attachView(MvpView mvpView) {
    }

    @Override
    public void detachView() {
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public Context getViewContext() {
        return null;
    }

    @Override
    public void handleScreenEvent(ScreenEvent screenEvent) {
    }

    // Walks the wrapper chain up to the hosting Activity, if any.
    private Activity getActivity() {
        Activity activity;
        Context context = getContext();
        // E.g. a ContextThemeWrapper around an Activity unwraps once to the Activity; an
        // Application unwraps to its base, which is not a wrapper, so the result is null.
        while (!(context instanceof Activity) && (context instanceof ContextWrapper)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            activity = null;
        }
        return activity;
    }

    @Override
    public void showPurchaseButton() {
        // 0 is View.VISIBLE.
        this.purchaseButton.setVisibility(0);
    }
}
