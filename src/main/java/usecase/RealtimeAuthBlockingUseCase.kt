package usecase

import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.RealtimeChannelApi
import com.squareup.moshi.Moshi

/**
 * Asks the chat API, on the caller's thread, to sign a realtime channel subscription.
 */
internal class RealtimeAuthBlockingUseCase(
    private val chatApiClient: ChatApiClient,
    moshi: Moshi
) {
    private val channelAdapter = moshi.adapter(RealtimeChannelApi::class.java)

    sealed class RealtimeAuthResult {
        /** [token] is the JSON that the realtime client sends with its subscription. */
        data class RealtimeAuthSuccess(val token: String) : RealtimeAuthResult()
        data class RealtimeAuthFailure(val reason: String) : RealtimeAuthResult()
    }

    fun execute(channelName: String?, socketId: String?): RealtimeAuthResult {
        if (channelName.isNullOrEmpty() || socketId.isNullOrEmpty()) {
            return RealtimeAuthResult.RealtimeAuthFailure("No channel or socket id")
        }
        return try {
            chatApiClient.pusherAuth(socketId, channelName)[channelName]
                ?.let { RealtimeAuthResult.RealtimeAuthSuccess(channelAdapter.toJson(it)) }
                ?: RealtimeAuthResult.RealtimeAuthFailure("No auth for $channelName")
        } catch (e: Throwable) {
            RealtimeAuthResult.RealtimeAuthFailure(e.message ?: e.toString())
        }
    }
}
