/*
 * Nests one timestamp model under a datapartners field, which Gson's default naming writes as that
 * JSON key; the stored reference passes through unchanged.
 */
package com.miritec.model_store.data_partner_time_stamp;

public class DataPartnerTimeStampRequestModelContainer {
    private DataPartnerTimeStampRequestModel datapartners;

    public DataPartnerTimeStampRequestModelContainer(DataPartnerTimeStampRequestModel datapartners) {
        this.datapartners = datapartners;
    }

    public DataPartnerTimeStampRequestModel getDatapartners() {
        return datapartners;
    }
}
