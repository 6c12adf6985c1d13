package com.melvinia.beacon.internal.domain.model

/**
 * One line of the chat's timeline: a message of the customer, an agent or the help bot.
 */
internal data class TimelineEvent(
    val id: String,
    val author: String,
    val body: String,
    val createdAt: String
) {
    companion object {
        fun convertTimelineEventListForApi(events: List<TimelineEvent>): List<Map<String, String>> =
            events.map { mapOf("author" to it.author, "body" to it.body, "createdAt" to it.createdAt) }
    }
}
