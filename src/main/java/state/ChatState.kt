package state

import chatdata.ChatDatastore
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * The state of the current chat: its timeline, whether the agent types, and how it ended.
 */
internal class ChatState(private val chatDatastore: ChatDatastore) {

    enum class ChatStateEvent { AGENT_END_CHAT, STALE_USER_ACTIVITY, STALE_UNASSIGNED }

    private val timelineFlow = MutableStateFlow<List<TimelineEvent>>(emptyList())
    private val endedFlow = MutableStateFlow<ChatStateEvent?>(null)
    private val agentTypingFlow = MutableStateFlow(false)

    val timeline: StateFlow<List<TimelineEvent>> get() = timelineFlow
    val ended: StateFlow<ChatStateEvent?> get() = endedFlow
    val agentTyping: StateFlow<Boolean> get() = agentTypingFlow

    fun isChatActive() = chatDatastore.chatId().isNotEmpty() && endedFlow.value == null

    fun endChat(event: ChatStateEvent) {
        endedFlow.value = event
        agentTypingFlow.value = false
    }

    /** Forgets the chat: nothing is tracked; what the timeline shows stays. */
    fun reset() {
        chatDatastore.clear()
        endedFlow.value = null
        agentTypingFlow.value = false
    }

    /** Adds an event to the timeline, or replaces the one with its id. */
    fun post(event: TimelineEvent) {
        timelineFlow.update { events ->
            if (events.any { it.id == event.id }) events.map { if (it.id == event.id) event else it } else events + event
        }
    }

    /** Replaces the event with the same id; an event not in the timeline is left out. */
    fun update(event: TimelineEvent) {
        timelineFlow.update { events -> events.map { if (it.id == event.id) event else it } }
    }

    fun setAgentTyping(isTyping: Boolean) {
        agentTypingFlow.value = isTyping
    }
}
