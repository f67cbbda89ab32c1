/*
 * Passes null to the superclass and answers every presentUpsell call with view.showFueUpsell().
 */
package com.miritec.premium.upsell;

public final class LegacyUpsellFueController extends UpsellFueController {

  public LegacyUpsellFueController() {
    super(null);
  }

  @Override public void presentUpsell(UpsellFueView view) {
    view.showFueUpsell();
  }
}
