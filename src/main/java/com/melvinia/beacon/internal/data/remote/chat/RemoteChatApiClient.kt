/*
 * Turns each chat API call into a request on chatApiService and unwraps every response with
 * getOrThrow, so failures reach callers as exceptions rather than result values. Chat calls send a
 * Bearer header built from the token in chatDatastore and most of them also read the current chat
 * id from that store, while the available-agents call uses the beacon token and id from datastore
 * instead. Full event history is gathered by a recursive paging helper that starts at page 1 and
 * fills one shared list.
 */
package com.melvinia.beacon.internal.data.remote.chat

import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import java.io.FileNotFoundException
import datastore.BeaconDatastore
import attachments.AttachmentHelper
import okhttp3.MultipartBody
import chatdata.ChatDatastore

internal class RemoteChatApiClient(
    private val datastore: BeaconDatastore,
    private val chatApiService: ChatApiService,
    private val chatDatastore: ChatDatastore,
    private val attachmentHelper: AttachmentHelper
) : ChatApiClient {
    /**
     * The token is read from chatDatastore each time the header is built, so a token stored later
     * is used by the next request.
     */
    private fun createChatAuthHeader() = "Bearer ${chatDatastore.chatToken()}"

    /**
     * Builds the multipart form for realtime channel auth; the channel is sent under the indexed
     * key channel_name[0], so each request carries exactly one channel.
     */
    private fun createRealtimeAuthRequestBody(socketId: String, channelName: String): MultipartBody =
        MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("socket_id", socketId)
            .addFormDataPart("channel_name[0]", channelName)
            .build()

    override suspend fun addAttachment(
        chatId: String,
        api: ChatAttachmentApi
    ): ChatEventApi {
        // An attachment without a local uri fails here, before any request is sent.
        val localUri = api.localUri ?: throw FileNotFoundException()

        return chatApiService.addAttachments(
            authToken = createChatAuthHeader(),
            chatId = chatId,
            file = attachmentHelper.toMultipartPart(localUri, api.name)
        ).getOrThrow()
    }

    override suspend fun addMessage(
        chatId: String,
        body: String,
        type: String,
        attachments: List<ChatAttachmentApi>
    ): ChatEnvelopeApi =
        chatApiService.addMessage(
            authToken = createChatAuthHeader(),
            chatId = chatId,
            body = body,
            requestPayload = AddMessageRequestBodyApi(body, type, attachments)
        ).getOrThrow()

    override suspend fun endChat(): ChatEnvelopeApi =
        chatApiService.endChat(
            authToken = createChatAuthHeader(),
            chatId = chatDatastore.chatId()
        ).getOrThrow()

    /**
     * Starts at FIRST_PAGE with an empty list that the helper fills across all pages.
     */
    override suspend fun getAllChatEvents(): List<ChatEventApi> =
        getChatEventsWithPagination(page = FIRST_PAGE, events = mutableListOf())

    override suspend fun getAvailableAgents(): List<BeaconAgent> =
        chatApiService.availableAgents(
            beaconToken = datastore.beaconToken(),
            beaconId = datastore.beaconId()
        ).getOrThrow().agents

    override suspend fun getChat(chatId: String): ChatEnvelopeApi =
        chatApiService.getChat(createChatAuthHeader(), chatId)
            .getOrThrow()

    override suspend fun getChatEvent(eventId: String): ChatEventApi =
        chatApiService.getChatEvent(
            authToken = createChatAuthHeader(),
            chatId = chatDatastore.chatId(),
            eventId = eventId
        ).getOrThrow()

    /**
     * The count response is a map keyed by chat id; the current chat id is looked up in it and a
     * missing entry yields 0.
     */
    override suspend fun getMessageEventCount(): Long =
        chatApiService.getCount(
            authToken = createChatAuthHeader(),
            chatId = chatDatastore.chatId()
        ).getOrThrow().results[chatDatastore.chatId()] ?: 0L

    @Throws(ChatApiThrowable::class)
    override fun pusherAuth(socketId: String, channelName: String): Map<String, RealtimeChannelApi> {
        val call =
            chatApiService.pusherAuth(
                authToken = createChatAuthHeader(),
                body = createRealtimeAuthRequestBody(socketId, channelName)
            )

        return call.execute().getOrThrow()
    }

    override suspend fun rateChat(rating: Int, comment: String?) {
        chatApiService.rateChat(
            authToken = createChatAuthHeader(),
            chatId = chatDatastore.chatId(),
            requestPayload = ChatRatingRequestBodyApi(comment ?: "", rating)
        ).getOrThrow()
    }

    override suspend fun sendBeaconClosedEvent(): UserApi =
        chatApiService.sendBeaconClosedEvent(
            authToken = createChatAuthHeader(),
            chatId = chatDatastore.chatId()
        ).getOrThrow()

    @Throws(ChatApiThrowable::class)
    override suspend fun startChat(
        beaconId: String,
        message: String,
        timeline: List<TimelineEvent>,
        source: String?,
        customData: Map<String, String>?
    ): ChatEnvelopeApi {
        // The initial request always carries an empty files list, and the timeline is converted to
        // its API form before sending.
        val requestPayload =
            StartChatRequestBodyApi(
                initialMessage = message,
                timeline = TimelineEvent.convertTimelineEventListForApi(timeline),
                files = listOf(),
                source = source,
                customData = customData
            )

        return chatApiService.startChat(
            authToken = createChatAuthHeader(),
            beaconId = beaconId,
            requestPayload = requestPayload
        ).getOrThrow()
    }

    // Collects events page by page until the server reports no more pages
    private suspend fun getChatEventsWithPagination(
        page: Int,
        events: MutableList<ChatEventApi>
    ): List<ChatEventApi> =
        chatApiService.getChatEvents(
            authToken = createChatAuthHeader(),
            chatId = chatDatastore.chatId(),
            page = page
        )
            .getOrThrow()
            .run {
                // Each page's results are appended to the same list, so pages end up in request
                // order in the single list that is returned.
                events.addAll(results)

                // When hasMore is true the next request asks for the reported page plus one, e.g.
                // a reply for page 2 with more pages leads to a request for page 3. Any other
                // value returns the accumulated list. Each further page adds one level of
                // recursion.
                when (pagination.hasMore) {
                    true -> getChatEventsWithPagination(
                        page = pagination.page.inc(),
                        events = events
                    )
                    else -> events
                }
            }

    companion object {
        /**
         * Server pages are numbered from 1.
         */
        private const val FIRST_PAGE = 1
    }
}
