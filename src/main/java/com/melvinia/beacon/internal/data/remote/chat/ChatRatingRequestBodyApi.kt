package com.melvinia.beacon.internal.data.remote.chat

import androidx.annotation.Keep
import json.JsonName

/**
 * Keeps the class under code shrinking so JSON binding still finds these fields.
 */
@Keep
internal data class ChatRatingRequestBodyApi(
    @JsonName(name = "comments") val comments: String?,
    @JsonName(name = "code") val code: Int
)
