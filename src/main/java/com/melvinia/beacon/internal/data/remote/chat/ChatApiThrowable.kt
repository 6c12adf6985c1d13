package com.melvinia.beacon.internal.data.remote.chat

import retrofit2.Response

/** A failed chat API reply: its HTTP code and the server's message. */
internal data class ChatApiError(val code: Int, val message: String)

internal class ChatApiThrowable(val error: ChatApiError) : Throwable("${error.code} ${error.message}") {
    fun isUnauthorized() = error.code == 401

    fun isMissing() = error.code == 404
}

internal object ApiErrorHandler {
    /** A success without a body is reported under its own code with an empty-body message. */
    fun parseError(response: Response<*>): ChatApiError =
        ChatApiError(
            response.code(),
            response.errorBody()?.string()?.takeIf { it.isNotBlank() } ?: response.message().ifEmpty { "Empty body" }
        )
}
