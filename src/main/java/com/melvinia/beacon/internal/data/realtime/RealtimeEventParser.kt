/*
 * Turns a realtime event name and its JSON payload into a RealtimeEventData result. parse maps the
 * name to an EventType and hands each event family to a private helper. Each helper decodes the
 * payload with one of three Moshi adapters, which are built once in the constructor, and returns
 * ParsingError when a required id or user is missing. CUSTOMER_INACTIVE reads no payload, and
 * types with no branch give Unsupported. Exceptions raised while resolving or decoding are logged
 * and turned into ParsingError.
 */
package com.melvinia.beacon.internal.data.realtime

import com.melvinia.beacon.internal.data.remote.chat.UserApi
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import state.ChatState
import logging.BeaconLogger

/**
 * Parser for the real time events JSON payloads.
 */
internal class RealtimeEventParser(
    parser: Moshi
) {

    /**
     * Decodes the generic wrapper whose data part carries the chat id, event id and action; the
     * message, chat-end and event-added parsing all share it.
     */
    private val realTimeEventParser: JsonAdapter<RealTimeEventApiWrapper> = parser.adapter(RealTimeEventApiWrapper::class.java)

    private val userApiParser: JsonAdapter<UserApi> = parser.adapter(UserApi::class.java)

    private val realTimeTypingEventParser: JsonAdapter<RealTimeTypingEvent> = parser.adapter(RealTimeTypingEvent::class.java)

    /**
     * Needs a decoded user with a non-null id; a null decode result or a user without an id
     * becomes ParsingError.
     */
    private fun parseAgentJoined(data: String): RealtimeEventData {
        val userApi = userApiParser.fromJson(data)
        return if (userApi != null && userApi.id != null) {
            RealtimeEventData.AgentJoined(userApi)
        } else {
            RealtimeEventData.ParsingError
        }
    }

    /**
     * A null or empty chat id gives ParsingError. Otherwise CHAT_ENDED_INACTIVE maps to
     * STALE_USER_ACTIVITY, and any other type passed in maps to AGENT_END_CHAT; from parse, that
     * other type can only be CHAT_ENDED.
     */
    private fun parseChatEnded(data: String, event: EventType): RealtimeEventData {
        val chatId = parseRealTimeEventForChatId(data)

        return if (chatId.isNullOrEmpty()) {
            RealtimeEventData.ParsingError
        } else {
            RealtimeEventData.EndChat(
                chatId,
                if (event == EventType.CHAT_ENDED_INACTIVE) {
                    ChatState.ChatStateEvent.STALE_USER_ACTIVITY
                } else {
                    ChatState.ChatStateEvent.AGENT_END_CHAT
                }
            )
        }
    }

    private fun parseEventAdded(data: String) =
        realTimeEventParser.fromJson(data).let {
            val action = it?.data?.action
            val chatId = it?.data?.chatId
            when {
                // Only nulls are rejected here, so an empty chat id still reaches AgentLeft; any
                // action other than AGENT_DISCONNECTED is Unsupported.
                action == null || chatId == null -> RealtimeEventData.ParsingError
                EventAction.fromActionName(action) == EventAction.AGENT_DISCONNECTED ->
                    RealtimeEventData.AgentLeft(chatId)
                else -> RealtimeEventData.Unsupported
            }
        }

    /**
     * Both message types use the wrapper's event id as the message id. Empty strings are rejected
     * as well as nulls, so a wrapper with chat id c1 and an empty event id gives ParsingError, not
     * AddMessage.
     */
    private fun parseMessage(data: String, event: EventType): RealtimeEventData {
        val api = realTimeEventParser.fromJson(data)
        val messageId = api?.data?.eventId
        val chatId = api?.data?.chatId
        return when {
            messageId.isNullOrEmpty() || chatId.isNullOrEmpty() -> RealtimeEventData.ParsingError
            event == EventType.MESSAGE_ADDED -> RealtimeEventData.AddMessage(chatId, messageId)
            event == EventType.MESSAGE_UPDATED -> RealtimeEventData.UpdateMessage(chatId, messageId)
            else -> RealtimeEventData.Unsupported
        }
    }

    private fun parseRealTimeEventForChatId(data: String) =
        realTimeEventParser.fromJson(data)?.data?.chatId

    /**
     * Only the presence of a user is checked; the isNote flag passes unchanged into the typing or
     * stopped-typing result.
     */
    private fun parseTypingEvent(data: String, isTyping: Boolean): RealtimeEventData {
        val event = realTimeTypingEventParser.fromJson(data)
        return if (event?.user == null) {
            RealtimeEventData.ParsingError
        } else {
            if (isTyping) {
                RealtimeEventData.AgentTyping(event.isNote)
            } else {
                RealtimeEventData.AgentTypingStopped(event.isNote)
            }
        }
    }

    /*
     * Parse an event by its name and JSON payload
     */

    fun parse(eventName: String, data: String) =
        try {
            val eventType = EventType.fromEventName(eventName)
            when (eventType) {
                EventType.MESSAGE_ADDED,
                EventType.MESSAGE_UPDATED -> {
                    parseMessage(data, eventType)
                }
                EventType.AGENT_JOINED -> {
                    parseAgentJoined(data)
                }
                EventType.CHAT_ENDED,
                EventType.CHAT_ENDED_INACTIVE -> {
                    parseChatEnded(data, eventType)
                }
                EventType.EVENT_ADDED -> {
                    parseEventAdded(data)
                }
                // Customer inactivity needs nothing from the payload, so data is not decoded.
                EventType.CUSTOMER_INACTIVE -> {
                    RealtimeEventData.InactivityCustomer
                }
                EventType.USER_TYPING -> {
                    parseTypingEvent(data, isTyping = true)
                }
                EventType.USER_STOPPED_TYPING -> {
                    parseTypingEvent(data, isTyping = false)
                }
                else -> RealtimeEventData.Unsupported
            }
        } catch (e: Exception) {
            // Malformed JSON and any other exception from resolving or decoding end here, so
            // callers get ParsingError instead of an exception.
            BeaconLogger.error("Error parsing the JSON from realtime event ${e.message}")
            RealtimeEventData.ParsingError
        }
}
