package com.melvinia.beacon.internal.data.remote.chat

import network.ApiResponse

@Throws(ChatApiThrowable::class)
fun <T : Any> ApiResponse<T>.getOrThrow(): T {
    if (isSuccessful) {
        if (code() == 204) {
            // A 204 has no body, so the cast holds only when T is Unit.
            @Suppress("UNCHECKED_CAST")
            return Unit as T
        }

        body()?.let { return it }
    }

    throw ChatApiThrowable(ApiErrorHandler.parseError(this))
}
