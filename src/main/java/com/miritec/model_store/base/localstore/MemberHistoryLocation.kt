/*
 * Stored snapshot of one member's location over startTimestamp to endTimestamp. It holds
 * coordinates, accuracy and heading, plus optional address, device, activity and reverse-geocode
 * state. inTransit marks movement.
 */
package com.miritec.model_store.base.localstore

import com.miritec.android.driver_behavior.UserActivity

data class MemberHistoryLocation(
    val userId: String,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val heading: Float,
    val address1: String?,
    val address2: String?,
    val wifiState: Boolean?,
    val battery: Float?,
    val name: String?,
    val since: Long?,
    val shortAddress: String?,
    val inTransit: Boolean,
    val startTimestamp: Long,
    val endTimestamp: Long,
    val charge: Boolean?,
    val lastUpdatedTimestamp: Long?,
    val speed: Float?,
    val userActivity: UserActivity?,
    val rgcState: ReverseGeocodeEntity.RGCState?
)
