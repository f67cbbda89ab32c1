/*
 * Per-place alert toggle, which is mutable; the secondary constructor copies placeId and toggle
 * from a Realm record.
 */
package com.miritec.model_store.base.localstore

data class PlaceSetting(
    val placeId: String,
    var isAlertToggle: Boolean
) {

    constructor(circleMemberPlaceSettingsRealm: CircleMemberPlaceSettingsRealm) : this(
        circleMemberPlaceSettingsRealm.getPlaceId(),
        circleMemberPlaceSettingsRealm.isAlertToggle()
    )
}
