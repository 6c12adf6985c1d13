/*
 * Moshi-mapped shapes of the chat API's JSON: users, chat envelopes, events, attachments, realtime
 * auth replies, request bodies, paged event lists, counts and available agents. Each @Json name is
 * the JSON key, so a Kotlin property can be renamed without changing the wire format. The envelope
 * also derives the Pusher channel names from its realtimeChannels list.
 */
package com.melvinia.beacon.internal.data.remote.chat

import android.net.Uri
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.squareup.moshi.Json

/**
 * Moshi maps enum constants by name, so these lowercase names must match the JSON values exactly.
 */
internal enum class AuthorType { customer, agent }

internal data class UserApi(
    @Json(name = "id") val id: Int?,
    @Json(name = "type") val type: AuthorType?,
    @Json(name = "name") val name: String?,
    @Json(name = "initials") val initials: String?,
    @Json(name = "photoUrl") val photoUrl: String?
) {
    /**
     * A null name reads as an empty string, so callers such as the timeline never see null text.
     */
    val displayName: String get() = name ?: ""
    val photo: String? get() = photoUrl
}

internal data class ChatEnvelopeApi(
    @Json(name = "id") val id: String,
    @Json(name = "createdAt") val createdAt: String,
    @Json(name = "updatedAt") val updatedAt: String,
    @Json(name = "customerWaitingSince") val customerWaitingSince: String,
    @Json(name = "agentLastSeenAt") val agentLastSeenAt: String?,
    @Json(name = "customer") val customer: UserApi,
    @Json(name = "realtimeChannels") val realtimeChannels: List<String>,
    /** The chat token that the server issues when the chat starts. */
    @Json(name = "token") val token: String? = null
) {
    /** A channel "pusher-private-55494" is subscribed as "private-55494". */
    val pusherPrivate: String get() = channel("private-")
    /**
     * Works like pusherPrivate, matching channels that begin with "presence-" once "pusher-" is
     * stripped.
     */
    val pusherPresence: String get() = channel("presence-")

    /**
     * Strips a leading "pusher-" before matching, then returns the first match also stripped. For
     * ["pusher-presence-7", "pusher-private-7"] and "private-" it gives "private-7". With no
     * match, first throws NoSuchElementException, so each getter needs its kind of channel in the
     * list.
     */
    private fun channel(prefix: String) =
        realtimeChannels.first { it.removePrefix(PUSHER_PREFIX).startsWith(prefix) }.removePrefix(PUSHER_PREFIX)

    private companion object {
        const val PUSHER_PREFIX = "pusher-"
    }
}

internal data class ChatEventApi(
    @Json(name = "id") val id: String,
    @Json(name = "type") val type: String?,
    @Json(name = "body") val body: String?,
    @Json(name = "author") val author: UserApi?,
    @Json(name = "createdAt") val createdAt: String?
)

/**
 * Only name is required, and url and localUri default to null when absent.
 */
internal data class ChatAttachmentApi(
    @Json(name = "name") val name: String,
    @Json(name = "url") val url: String? = null,
    /** The file on this device; it is uploaded, never sent as JSON. */
    @Transient val localUri: Uri? = null
)

/**
 * channelData defaults to null when the reply has no channel_data key.
 */
internal data class RealtimeChannelApi(
    @Json(name = "auth") val auth: String,
    @Json(name = "channel_data") val channelData: String? = null
)

internal data class AddMessageRequestBodyApi(
    @Json(name = "body") val body: String,
    @Json(name = "type") val type: String,
    @Json(name = "attachments") val attachments: List<ChatAttachmentApi>
)

/**
 * timeline takes maps with author, body and createdAt keys, such as those built by
 * TimelineEvent.convertTimelineEventListForApi. source and customData may be null.
 */
internal data class StartChatRequestBodyApi(
    @Json(name = "initialMessage") val initialMessage: String,
    @Json(name = "timeline") val timeline: List<Map<String, String>>,
    @Json(name = "files") val files: List<ChatAttachmentApi>,
    @Json(name = "source") val source: String?,
    @Json(name = "customData") val customData: Map<String, String>?
)

internal data class PaginationApi(
    @Json(name = "page") val page: Int,
    @Json(name = "hasMore") val hasMore: Boolean
)

/**
 * pagination carries the page number and hasMore, which tells a caller whether to ask for the next
 * page.
 */
internal data class ChatEventsPageApi(
    @Json(name = "results") val results: List<ChatEventApi>,
    @Json(name = "pagination") val pagination: PaginationApi
)

internal data class ChatCountApi(
    @Json(name = "results") val results: Map<String, Long>
)

/**
 * Agents decode straight into the domain BeaconAgent, whose photo key is "photo", unlike UserApi's
 * "photoUrl".
 */
internal data class AvailableAgentsApi(
    @Json(name = "agents") val agents: List<BeaconAgent>
)
