/*
 * Wraps the list of member history locations returned together.
 */
package com.miritec.model_store.base.localstore

data class MembersHistoryResponse(
    val locations: List<MemberHistoryLocation>
)
