package chatevents

import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import state.ChatState

internal fun ChatEventApi.toTimelineEvent() =
    TimelineEvent(id, author?.displayName ?: "", body ?: "", createdAt ?: "")

/** Shows or hides the agent's typing. */
internal class AgentTypingUseCase(private val chatState: ChatState) {
    fun setTyping(isTyping: Boolean) = chatState.setAgentTyping(isTyping)
}

/** Fetches a new message and adds it to the timeline. */
internal class MessageAddedUseCase(
    private val chatApiClient: ChatApiClient,
    private val chatState: ChatState
) {
    suspend operator fun invoke(eventId: String) {
        chatState.post(chatApiClient.getChatEvent(eventId).toTimelineEvent())
        chatState.setAgentTyping(false)
    }
}

/** Fetches a changed message and replaces it in the timeline. */
internal class MessageUpdatedUseCase(
    private val chatApiClient: ChatApiClient,
    private val chatState: ChatState
) {
    suspend operator fun invoke(eventId: String) =
        chatState.update(chatApiClient.getChatEvent(eventId).toTimelineEvent())
}
