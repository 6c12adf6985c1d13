/*
 * Stands in for the chat backend without a network. Envelopes are either built in code or parsed
 * with Moshi from JSON files under the assets json folder. getChat, startChat, addMessage and
 * endChat first suspend for 1.5 seconds, while the other calls return fixed values at once. No
 * state is kept between calls, so each result is independent of earlier ones.
 */
package com.melvinia.beacon.internal.data.remote.chat

import android.content.res.AssetManager

import com.squareup.moshi.Moshi

import com.melvinia.beacon.internal.data.extensions.nowUTCFormattedToApi
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.TimelineEvent

import kotlinx.coroutines.delay

import java.io.IOException

import com.squareup.moshi.Types

import okio.BufferedSource
import okio.buffer
import okio.source

import logging.BeaconLogger

internal class MockChatApiClient(
    private val assetManager: AssetManager,
    private val parser: Moshi
) : ChatApiClient {

    /**
     * Each call stamps createdAt and updatedAt by separate calls to the clock, so they can differ
     * slightly; the customer is always the same fixed user and the channel list never changes.
     */
    private fun mockChatEnvelope(id: String): ChatEnvelopeApi {
        return ChatEnvelopeApi(
            id = id,
            createdAt = nowUTCFormattedToApi(),
            updatedAt = nowUTCFormattedToApi(),
            customerWaitingSince = "",
            agentLastSeenAt = null,
            customer = mockCustomer(),
            realtimeChannels = listOf("pusher-private-55494", "pusher-presence-55494")
        )
    }

    private fun mockCustomer(): UserApi {
        return UserApi(
            id = 213,
            type = AuthorType.customer,
            name = "Boom broom",
            initials = "PH",
            photoUrl = ""
        )
    }

    /**
     * Reads assets/json/<name>.json and parses it as clazz. An IOException while opening or
     * reading yields null, and the source is closed in finally whether parsing succeeds or throws.
     */
    private fun <T> readFileAs(name: String, clazz: Class<T>): T? {
        var bufferedSource: BufferedSource? = null
        var result: T? = null
        try {
            val stream = assetManager.open("json/$name.json")
            bufferedSource = stream.source().buffer()
            result = parser.adapter(clazz).fromJson(bufferedSource)
        } catch (e: IOException) {
            // a missing or unreadable mock file yields null
        } finally {
            if (bufferedSource != null) {
                try {
                    bufferedSource.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        return result
    }

    private fun sampleAgentAuthor(): UserApi {
        return UserApi(
            id = 2,
            type = AuthorType.agent,
            name = "foo",
            initials = "SA",
            photoUrl = "https://images.example/users/agent.jpg"
        )
    }

    /**
     * Suspends the coroutine for 1500 ms without blocking its thread.
     */
    private suspend fun waitABit() = delay(1500L)

    override suspend fun getAllChatEvents(): List<ChatEventApi> {
        return emptyList()
    }

    override suspend fun getChat(chatId: String): ChatEnvelopeApi {
        waitABit()
        return mockChatEnvelope(chatId)
    }

    override suspend fun getChatEvent(eventId: String): ChatEventApi {
        // Throws NullPointerException if event.json is absent or unreadable; otherwise the parsed
        // event is copied with the requested id.
        return readFileAs("event", ChatEventApi::class.java)!!.copy(id = eventId)
    }

    override suspend fun startChat(
        customerId: String,
        subject: String,
        timeline: List<TimelineEvent>,
        message: String?,
        messageMetadata: Map<String, String>?
    ): ChatEnvelopeApi {
        BeaconLogger.debug("Uploading chat with subject: \"$subject\"")
        waitABit()
        // The envelope comes entirely from chat_envelope.json, so the customer, subject, timeline
        // and message arguments do not affect it.
        return readFileAs("chat_envelope", ChatEnvelopeApi::class.java)!!
    }

    override suspend fun addMessage(
        chatId: String,
        customerId: String,
        message: String,
        attachments: List<ChatAttachmentApi>
    ): ChatEnvelopeApi {
        BeaconLogger.debug("Uploading message: \"$message\"")
        waitABit()
        return mockChatEnvelope(chatId)
    }

    override suspend fun endChat(): ChatEnvelopeApi {
        BeaconLogger.debug("Ending chat on server")
        waitABit()
        // The id is fixed whatever chat was open, and customerWaitingSince is set to now instead
        // of the empty value mockChatEnvelope gives.
        return mockChatEnvelope("FOOBAR").copy(customerWaitingSince = nowUTCFormattedToApi())
    }

    override suspend fun rateChat(code: Int, comments: String?) {
        // NOOP
    }

    override fun pusherAuth(socketId: String, channelName: String): Map<String, RealtimeChannelApi> {
        Types.newParameterizedType(Map::class.java, String::class.java, RealtimeChannelApi::class.java)
        return emptyMap()
    }

    override suspend fun addAttachment(chatId: String, attachment: ChatAttachmentApi): ChatEventApi {
        TODO("AddAttachment not mocked!")
    }

    override suspend fun getMessageEventCount(): Long {
        // Always reports 10, whatever has been sent.
        return 10
    }

    /**
     * A customer with id 1 and no name, initials or photo.
     */
    override suspend fun sendBeaconClosedEvent(): UserApi = UserApi(1, AuthorType.customer, null, null, null)

    override suspend fun getAvailableAgents(): List<BeaconAgent> {
        // with exposes the sample author's fields; the BeaconAgent gets id 1 rather than the
        // author's id 2, and the initials fallback only applies when initials is null, which never
        // happens here.
        return with(sampleAgentAuthor()) {
            listOf(BeaconAgent(1, displayName, initials ?: "MK", photo))
        }
    }

}
