/*
 * Passes null to the superclass and answers every presentUpsell call with view.showGoldUpsell().
 */
package com.miritec.premium.upsell;

public final class MembershipUpsellFueController extends UpsellFueController {

  public MembershipUpsellFueController() {
    super(null);
  }

  @Override public void presentUpsell(UpsellFueView view) {
    view.showGoldUpsell();
  }
}
