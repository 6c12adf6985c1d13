package com.melvinia.beacon.internal.domain.model

import json.JsonName

internal data class BeaconAgent(
    @JsonName(name = "id") val id: Int,
    @JsonName(name = "name") val name: String,
    @JsonName(name = "initials") val initials: String,
    @JsonName(name = "photo") val photo: String?
)
