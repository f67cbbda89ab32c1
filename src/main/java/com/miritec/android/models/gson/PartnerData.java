/*
 * Holds a partner's status and branding: an active value, a nested Assets group with premium texts
 * and four image URL variants, and a billable flag. The flag starts false and only
 * setUserToVerified changes it, while toString prints everything on one line.
 */
package com.miritec.android.models.gson;

public class PartnerData {
    public static class Assets {
        /**
         * Every Assets field is final and starts null, and nothing in this class assigns another
         * value.
         */
        public final String premiumTitle = null;
        public final String premiumCancelPolicy = null;
        public final String premiumButtonText = null;
        public final String premiumUpsell = null;
        public final String secondUpsell = null;
        public final String mImageUrl = null;
        public final String hImageUrl = null;
        public final String xhImageUrl = null;
        public final String xxhImageUrl = null;
    }

    public final String active = null;
    public final Assets assets = null;
    /**
     * Unlike the other fields it is not final, so setUserToVerified can turn it on; no method
     * turns it back off.
     */
    private boolean billable = false;

    private PartnerData() {
    }

    public boolean isBillable() {
        return billable;
    }

    public void setUserToVerified() {
        billable = true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("active:").append(active);
        sb.append(" premiumTitle:").append(assets.premiumTitle);
        sb.append(" premiumCancelPolicy:").append(assets.premiumCancelPolicy);
        sb.append(" premiumButtonText:").append(assets.premiumButtonText);
        sb.append(" premiumUpsell:").append(assets.premiumUpsell);
        sb.append(" mImageUrl:").append(assets.mImageUrl);
        sb.append(" hImageUrl:").append(assets.hImageUrl);
        sb.append(" xhImageUrl:").append(assets.xhImageUrl);
        sb.append(" xxhImageUrl:").append(assets.xxhImageUrl);
        sb.append(" billable:").append(billable);
        return sb.toString();
    }
}
