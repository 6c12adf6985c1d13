package chatdata

import android.content.SharedPreferences
import com.melvinia.beacon.internal.data.remote.chat.ChatEnvelopeApi

/**
 * Keeps the current chat's id and token across launches.
 */
internal class ChatDatastore(private val preferences: SharedPreferences) {
    fun chatId(): String = preferences.getString(CHAT_ID, "") ?: ""

    fun chatToken(): String? = preferences.getString(CHAT_TOKEN, null)

    fun isChatTracked(chatId: String) = chatId.isNotEmpty() && chatId == chatId()

    /** Tracks the chat; a reply without a token keeps the token already held. */
    fun saveChat(envelope: ChatEnvelopeApi) {
        preferences.edit()
            .putString(CHAT_ID, envelope.id)
            .putString(CHAT_TOKEN, envelope.token ?: chatToken())
            .apply()
    }

    fun clear() {
        preferences.edit().clear().apply()
    }

    private companion object {
        const val CHAT_ID = "chatId"
        const val CHAT_TOKEN = "chatToken"
    }
}
