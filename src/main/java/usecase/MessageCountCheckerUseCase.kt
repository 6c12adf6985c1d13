package usecase

import chatevents.toTimelineEvent
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import state.ChatState

/**
 * Reads the chat's message count; when it changed, reads all the events into the timeline, so
 * messages that the realtime connection missed still show.
 */
internal open class MessageCountCheckerUseCase(
    private val chatApiClient: ChatApiClient,
    private val chatState: ChatState
) {
    @Volatile
    private var lastCount = -1L

    open suspend fun execute() {
        val count = chatApiClient.getMessageEventCount()
        if (count != lastCount) {
            chatApiClient.getAllChatEvents().forEach { chatState.post(it.toTimelineEvent()) }
            lastCount = count
        }
    }
}
