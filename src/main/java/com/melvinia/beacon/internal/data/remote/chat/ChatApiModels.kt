package com.melvinia.beacon.internal.data.remote.chat

import android.net.Uri
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import json.JsonName

internal enum class AuthorType { customer, agent }

internal data class UserApi(
    @JsonName(name = "id") val id: Int?,
    @JsonName(name = "type") val type: AuthorType?,
    @JsonName(name = "name") val name: String?,
    @JsonName(name = "initials") val initials: String?,
    @JsonName(name = "photoUrl") val photoUrl: String?
) {
    val displayName: String get() = name ?: ""
    val photo: String? get() = photoUrl
}

internal data class ChatEnvelopeApi(
    @JsonName(name = "id") val id: String,
    @JsonName(name = "createdAt") val createdAt: String,
    @JsonName(name = "updatedAt") val updatedAt: String,
    @JsonName(name = "customerWaitingSince") val customerWaitingSince: String,
    @JsonName(name = "agentLastSeenAt") val agentLastSeenAt: String?,
    @JsonName(name = "customer") val customer: UserApi,
    @JsonName(name = "realtimeChannels") val realtimeChannels: List<String>,
    /** The chat token that the server issues when the chat starts. */
    @JsonName(name = "token") val token: String? = null
) {
    /** A channel "pusher-private-55494" is subscribed as "private-55494". */
    val pusherPrivate: String get() = channel("private-")
    val pusherPresence: String get() = channel("presence-")

    private fun channel(prefix: String) =
        realtimeChannels.first { it.removePrefix(PUSHER_PREFIX).startsWith(prefix) }.removePrefix(PUSHER_PREFIX)

    private companion object {
        const val PUSHER_PREFIX = "pusher-"
    }
}

internal data class ChatEventApi(
    @JsonName(name = "id") val id: String,
    @JsonName(name = "type") val type: String?,
    @JsonName(name = "body") val body: String?,
    @JsonName(name = "author") val author: UserApi?,
    @JsonName(name = "createdAt") val createdAt: String?
)

internal data class ChatAttachmentApi(
    @JsonName(name = "name") val name: String,
    @JsonName(name = "url") val url: String? = null,
    /** The file on this device; it is uploaded, never sent as JSON. */
    @Transient val localUri: Uri? = null
)

internal data class RealtimeChannelApi(
    @JsonName(name = "auth") val auth: String,
    @JsonName(name = "channel_data") val channelData: String? = null
)

internal data class AddMessageRequestBodyApi(
    @JsonName(name = "body") val body: String,
    @JsonName(name = "type") val type: String,
    @JsonName(name = "attachments") val attachments: List<ChatAttachmentApi>
)

internal data class StartChatRequestBodyApi(
    @JsonName(name = "initialMessage") val initialMessage: String,
    @JsonName(name = "timeline") val timeline: List<Map<String, String>>,
    @JsonName(name = "files") val files: List<ChatAttachmentApi>,
    @JsonName(name = "source") val source: String?,
    @JsonName(name = "customData") val customData: Map<String, String>?
)

internal data class PaginationApi(
    @JsonName(name = "page") val page: Int,
    @JsonName(name = "hasMore") val hasMore: Boolean
)

internal data class ChatEventsPageApi(
    @JsonName(name = "results") val results: List<ChatEventApi>,
    @JsonName(name = "pagination") val pagination: PaginationApi
)

internal data class ChatCountApi(
    @JsonName(name = "results") val results: Map<String, Long>
)

internal data class AvailableAgentsApi(
    @JsonName(name = "agents") val agents: List<BeaconAgent>
)
