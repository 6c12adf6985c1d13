package com.melvinia.beacon.internal.core.model

import json.JsonName

internal data class DocsConfigApi(
    @JsonName(name = "siteVisible") val siteVisible: Boolean = false,
    @JsonName(name = "domains") val domains: List<String> = emptyList(),
) {
    /**
     * Null when domains is empty. It is not a constructor parameter, so equals ignores it.
     */
    val baseDocsUrl: String? = domains.firstOrNull()
}
