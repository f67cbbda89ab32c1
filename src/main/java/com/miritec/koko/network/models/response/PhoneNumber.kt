/*
 * Response model for a phone number with type and country code, all nullable.
 */
package com.miritec.koko.network.models.response

data class PhoneNumber(
    val phone: String?,
    val type: String?,
    val countryCode: String?
)
