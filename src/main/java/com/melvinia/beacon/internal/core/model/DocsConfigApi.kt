/*
 * Moshi model of docs settings; both fields take defaults when absent from the JSON.
 */
package com.melvinia.beacon.internal.core.model

import com.squareup.moshi.Json

internal data class DocsConfigApi(
    @Json(name = "siteVisible") val siteVisible: Boolean = false,
    @Json(name = "domains") val domains: List<String> = emptyList(),
) {
    /**
     * First domain, or null if the list is empty.
     */
    val baseDocsUrl: String? = domains.firstOrNull()
}
