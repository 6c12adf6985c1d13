/*
 * Declares every chat backend call the app makes, from starting, messaging, rating and ending a
 * chat to fetching events and agents. MockChatApiClient is one implementation. Each method is
 * marked as able to throw ChatApiThrowable, so callers must be ready to catch it.
 */
package com.melvinia.beacon.internal.data.remote.chat

import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.TimelineEvent

internal interface ChatApiClient {

    @Throws(ChatApiThrowable::class)
    suspend fun getAllChatEvents(): List<ChatEventApi>

    @Throws(ChatApiThrowable::class)
    suspend fun startChat(
        customerId: String,
        subject: String,
        timeline: List<TimelineEvent>,
        message: String?,
        messageMetadata: Map<String, String>?
    ): ChatEnvelopeApi

    @Throws(ChatApiThrowable::class)
    suspend fun addMessage(
        chatId: String,
        customerId: String,
        message: String,
        attachments: List<ChatAttachmentApi> = emptyList()
    ): ChatEnvelopeApi

    /**
     * Takes no chat id, unlike getChat and addMessage.
     */
    @Throws(ChatApiThrowable::class)
    suspend fun endChat(): ChatEnvelopeApi

    @Throws(ChatApiThrowable::class)
    suspend fun getChat(chatId: String): ChatEnvelopeApi

    @Throws(ChatApiThrowable::class)
    suspend fun getChatEvent(eventId: String): ChatEventApi

    /**
     * This is the only member that is not suspend, so callers invoke it synchronously; it returns
     * channel data keyed by String.
     */
    @Throws(ChatApiThrowable::class)
    fun pusherAuth(socketId: String, channelName: String): Map<String, RealtimeChannelApi>

    @Throws(ChatApiThrowable::class)
    suspend fun rateChat(code: Int, comments: String?)

    @Throws(ChatApiThrowable::class)
    suspend fun addAttachment(chatId: String, attachment: ChatAttachmentApi): ChatEventApi

    @Throws(ChatApiThrowable::class)
    suspend fun getMessageEventCount(): Long

    @Throws(ChatApiThrowable::class)
    suspend fun sendBeaconClosedEvent(): UserApi

    @Throws(ChatApiThrowable::class)
    suspend fun getAvailableAgents(): List<BeaconAgent>
}
