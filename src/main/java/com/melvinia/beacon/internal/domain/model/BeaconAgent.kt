/*
 * Moshi-mapped agent from the available-agents reply. Only photo may be null, so a missing id,
 * name or initials fails decoding.
 */
package com.melvinia.beacon.internal.domain.model

import com.squareup.moshi.Json

internal data class BeaconAgent(
    @Json(name = "id") val id: Int,
    @Json(name = "name") val name: String,
    @Json(name = "initials") val initials: String,
    @Json(name = "photo") val photo: String?
)
