package chatdata

import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatEnvelopeApi
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import datasource.DataSource

/**
 * Holds the current chat's envelope and agent.
 */
internal class ChatRepository(
    private val chatApiClient: ChatApiClient,
    private val chatDatastore: ChatDatastore
) {
    @Volatile
    private var envelope: ChatEnvelopeApi? = null

    @Volatile
    private var agent: UserApi? = null

    /** The cache holds the envelope of the tracked chat only; the server's is cached. */
    suspend fun getChatEnvelope(source: DataSource): ChatEnvelopeApi? =
        when (source) {
            DataSource.CACHE -> envelope?.takeIf { chatDatastore.isChatTracked(it.id) }
            DataSource.REMOTE -> chatApiClient.getChat(chatDatastore.chatId()).also { envelope = it }
        }

    /** Keeps a started chat's envelope and tracks the chat. */
    fun saveChatEnvelope(chatEnvelope: ChatEnvelopeApi) {
        chatDatastore.saveChat(chatEnvelope)
        envelope = chatEnvelope
    }

    fun getAgent(): UserApi? = agent

    fun saveAgent(user: UserApi) {
        agent = user
    }
}
