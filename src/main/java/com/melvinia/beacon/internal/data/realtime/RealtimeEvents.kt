package com.melvinia.beacon.internal.data.realtime

import com.melvinia.beacon.internal.data.remote.chat.UserApi
import com.squareup.moshi.Json
import state.ChatState

/**
 * The realtime events by their Pusher names. The typing events are sent by the customer's and the
 * agent's apps themselves, so they are Pusher client events, named "client-…".
 */
internal enum class EventType(val eventName: String) {
    MESSAGE_ADDED("message-added"),
    MESSAGE_UPDATED("message-updated"),
    EVENT_ADDED("event-added"),
    CHAT_ENDED("chat-ended"),
    CHAT_ENDED_INACTIVE("chat-ended-inactive"),
    CUSTOMER_INACTIVE("customer-inactive"),
    AGENT_JOINED("agent-joined"),
    USER_TYPING("client-user-typing"),
    USER_STOPPED_TYPING("client-user-stopped-typing"),
    UNKNOWN("");

    override fun toString() = eventName

    companion object {
        fun fromEventName(name: String) = values().firstOrNull { it.eventName == name } ?: UNKNOWN
    }
}

/** The action of an "event-added" event. */
internal enum class EventAction(val actionName: String) {
    AGENT_DISCONNECTED("agent-disconnected"),
    UNKNOWN("");

    companion object {
        fun fromActionName(name: String) = values().firstOrNull { it.actionName == name } ?: UNKNOWN
    }
}

internal sealed class RealtimeEventData {
    data class AddMessage(val chatId: String, val eventId: String) : RealtimeEventData()
    data class UpdateMessage(val chatId: String, val eventId: String) : RealtimeEventData()
    data class AgentJoined(val agent: UserApi) : RealtimeEventData()
    data class AgentLeft(val chatId: String) : RealtimeEventData()
    data class AgentTyping(val isNote: Boolean) : RealtimeEventData()
    data class AgentTypingStopped(val isNote: Boolean) : RealtimeEventData()
    data class EndChat(val chatId: String, val reason: ChatState.ChatStateEvent) : RealtimeEventData()
    object InactivityCustomer : RealtimeEventData()
    object ParsingError : RealtimeEventData()
    object Unsupported : RealtimeEventData()
}

/** {"data": {"chatId": …, "eventId": …, "action": …}} */
internal data class RealTimeEventApiWrapper(@Json(name = "data") val data: RealTimeEventApi?)

internal data class RealTimeEventApi(
    @Json(name = "chatId") val chatId: String?,
    @Json(name = "eventId") val eventId: String?,
    @Json(name = "action") val action: String?
)

/** {"user": {…}, "isNote": false}: someone types. */
internal data class RealTimeTypingEvent(
    @Json(name = "user") val user: UserApi?,
    @Json(name = "isNote") val isNote: Boolean = false
)

/** {"data": {"user": {…}}}: the customer's typing, as sent to the agent. */
internal data class RealTimeEventWithUserApiWrapper(@Json(name = "data") val data: RealTimeEventUserWrapper)

internal data class RealTimeEventUserWrapper(@Json(name = "user") val user: UserApi)
