package chatstart

import chatdata.ChatRepository
import com.melvinia.beacon.internal.data.extensions.nowUTCFormattedToApi
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import java.util.UUID
import state.ChatState

/**
 * The chat starts when an agent joins it: the agent is kept and shown in the timeline.
 */
internal class StartChatUseCase(
    private val chatRepository: ChatRepository,
    private val chatState: ChatState
) {
    operator fun invoke(agent: UserApi) {
        chatRepository.saveAgent(agent)
        chatState.post(
            TimelineEvent(UUID.randomUUID().toString(), agent.displayName, "${agent.displayName} joined the chat.", nowUTCFormattedToApi())
        )
    }
}
