/*
 * Response model pairing an email with its type, both nullable.
 */
package com.miritec.koko.network.models.response

data class Email(
    val email: String?,
    val type: String?
)
