/*
 * Nests one partner request model under a datapartners field, which Gson's default naming writes
 * as that JSON key; the stored reference passes through unchanged, null included.
 */
package com.miritec.model_store.privacy_data_partner;

public class PrivacyDataPartnerRequestModelContainer {
    private PrivacyDataPartnerRequestModel datapartners;

    public PrivacyDataPartnerRequestModelContainer(PrivacyDataPartnerRequestModel datapartners) {
        this.datapartners = datapartners;
    }

    public PrivacyDataPartnerRequestModel getDatapartners() {
        return datapartners;
    }
}
