package com.melvinia.beacon.internal.data.extensions

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Now, in UTC, as the API writes times: 2026-12-24T18:19:41Z. */
internal fun nowUTCFormattedToApi(): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date())
