/*
 * Lombok adds only getters. The five int fields are neither final nor set by any constructor here,
 * so each starts at 0 until something writes it.
 */
package com.miritec.model_store.base.localstore;

import lombok.Getter;

/**
 * The user's privacy choices, 1 for on and 0 for off: personalized ads, driving services,
 * emergency data access, the data platform and offers in the app.
 */
@Getter
public class PrivacySettingsEntity {
    private int personalizedAds;
    private int drivingServices;
    private int emergencyDataAccess;
    private int dataPlatform;
    private int offersInLife360;
}
