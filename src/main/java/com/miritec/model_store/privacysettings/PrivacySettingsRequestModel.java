/*
 * Holds the privacy-sharing flags copied from a PrivacySettingsEntity in the shape Gson reads and
 * writes as JSON. Each int field goes out under the key in its SerializedName annotation, not
 * under its Java name.
 */
package com.miritec.model_store.privacysettings;

import com.google.gson.annotations.SerializedName;
import com.miritec.model_store.base.localstore.PrivacySettingsEntity;

class PrivacySettingsRequestModel {

    /**
     * The JSON keys differ from the field names. Renaming a field keeps the wire format, but
     * editing an annotation changes it.
     */
    @SerializedName("adidDataShare")
    private int personalizedAds;
    @SerializedName("driveDataShare")
    private int drivingServices;
    @SerializedName("emergencyDataShare")
    private int emergencyDataAccess;
    @SerializedName("allDataShare")
    private int dataPlatform;
    @SerializedName("offers")
    private int offersInLife360;

    /**
     * Copies the five values once, so later changes to the entity never reach this object; a null
     * entity throws NullPointerException.
     */
    PrivacySettingsRequestModel(PrivacySettingsEntity entity) {
        personalizedAds = entity.getPersonalizedAds();
        drivingServices = entity.getDrivingServices();
        emergencyDataAccess = entity.getEmergencyDataAccess();
        dataPlatform = entity.getDataPlatform();
        offersInLife360 = entity.getOffersInLife360();
    }

    int getPersonalizedAds() {
        return personalizedAds;
    }

    int getDrivingServices() {
        return drivingServices;
    }

    int getEmergencyDataAccess() {
        return emergencyDataAccess;
    }

    int getDataPlatform() {
        return dataPlatform;
    }

    int getOffersInLife360() {
        return offersInLife360;
    }
}
