/*
 * Checks with plain Gson that the request models turn stored privacy choices into request bodies.
 * Each test reads an entity from JSON, wraps it in a request model and that model's container,
 * serializes the result and inspects the tree.
 */
package com.miritec.model_store.privacysettings;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.miritec.model_store.base.localstore.PrivacyDataPartnerEntity;
import com.miritec.model_store.base.localstore.PrivacySettingsEntity;
import com.miritec.model_store.privacy_data_partner.PrivacyDataPartnerRequestModel;
import com.miritec.model_store.privacy_data_partner.PrivacyDataPartnerRequestModelContainer;

import org.junit.Test;

/** The bodies the settings API is sent: its own names, under the key it reads. */
public class PrivacyRequestModelsTest {
    private final Gson gson = new Gson();

    @Test
    public void privacySettingsGoUnderPrivacyWithTheServersNames() {
        PrivacySettingsEntity entity = gson.fromJson("{\"personalizedAds\": 1, \"drivingServices\": 0, \"emergencyDataAccess\": 1,"
                + " \"dataPlatform\": 0, \"offersInLife360\": 1}", PrivacySettingsEntity.class);

        JsonObject body = gson.toJsonTree(new PrivacySettingsRequestModelContainer(new PrivacySettingsRequestModel(entity))).getAsJsonObject();

        // Compared as JsonObject trees, so key order does not matter, but every key and value must
        // match and no extra key may appear.
        assertEquals(gson.fromJson("{\"privacy\": {\"adidDataShare\": 1, \"driveDataShare\": 0, \"emergencyDataShare\": 1,"
                + " \"allDataShare\": 0, \"offers\": 1}}", JsonObject.class), body);
    }

    @Test
    public void dataPartnersGoUnderDatapartnersEachWithItsChoice() {
        PrivacyDataPartnerEntity entity = gson.fromJson("{\"adobe\": 1, \"zeotap\": 1}", PrivacyDataPartnerEntity.class);

        JsonObject partners = gson.toJsonTree(new PrivacyDataPartnerRequestModelContainer(new PrivacyDataPartnerRequestModel(entity)))
                .getAsJsonObject().getAsJsonObject("datapartners");

        // Every partner the model knows appears in the body, not only the two that were set. Those
        // the entity did not mention come out as 0, as the last check shows.
        assertEquals(129, partners.size());
        assertEquals(1, partners.get("adobe").getAsInt());
        assertEquals(1, partners.get("zeotap").getAsInt());
        assertEquals(0, partners.get("amazon").getAsInt());
    }
}
