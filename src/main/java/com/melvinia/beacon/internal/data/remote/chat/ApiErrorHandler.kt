/*
 * Unwraps a Retrofit response: a 204 success yields Unit, other successes their non-null body,
 * anything else throws ChatApiThrowable.
 */
package com.melvinia.beacon.internal.data.remote.chat

import retrofit2.Response

@Throws(ChatApiThrowable::class)
fun <T : Any> Response<T>.getOrThrow(): T {
    if (isSuccessful) {
        if (code() == 204) {
            @Suppress("UNCHECKED_CAST")
            return Unit as T
        }

        body()?.let { return it }
    }

    throw ChatApiThrowable(ApiErrorHandler.parseError(this))
}
