/*
 * Owns one PurchaseHelper for its whole life and at most one PremiumUpsellMvpView. It shows the
 * purchase button on takeView and starts a purchase on click, each only when canPurchase() returns
 * true.
 */
package com.miritec.koko.premium.upsell;

/**
 * The premium upsell's presenter: it shows the purchase button when a purchase can be started,
 * and starts one when the button is clicked.
 */
public class LoginUtils {
    private final PurchaseHelper purchaseHelper = new PurchaseHelper();
    private PremiumUpsellMvpView view;

    public PurchaseHelper getPurchaseHelper() {
        return purchaseHelper;
    }

    public void takeView(PremiumUpsellMvpView view) {
        this.view = view;
        // canPurchase is checked only at this moment; nothing here shows the button at a later
        // time.
        if (purchaseHelper.canPurchase()) {
            view.showPurchaseButton();
        }
    }

    public void dropView(PremiumUpsellMvpView view) {
        if (this.view == view) {
            this.view = null;
        }
    }

    public void onPurchaseClicked() {
        // canPurchase is checked again on click, so a click does nothing while it returns false;
        // the click works whether or not a view is taken.
        if (purchaseHelper.canPurchase()) {
            purchaseHelper.purchase();
        }
    }
}
