/*
 * Adds to MvpView the one call its presenter makes, showPurchaseButton, from takeView.
 */
package com.miritec.koko.premium.upsell;

import com.miritec.koko.mvp.MvpView;

/**
 * The premium upsell's view, whose purchase button shows once a purchase can be made.
 */
public interface PremiumUpsellMvpView extends MvpView {
    void showPurchaseButton();
}
