/*
 * Turns raw realtime events into chat updates: handle parses each event name and payload, then
 * routes the parsed event by type to a private handler. Every handler does its work in a coroutine
 * launched on one shared background scope. As a result, handle returns without waiting, and the
 * work for separate events may overlap or finish in any order. Message, chat-end and agent-left
 * events are acted on only when the datastore tracks their chat id. Typing events flagged as notes
 * are dropped.
 */
package com.melvinia.beacon.internal.data.realtime

import chatdata.ChatRepository
import chatdata.ChatDatastore
import state.ChatState
import state.HelpBot
import chatevents.AgentTypingUseCase
import chatevents.MessageAddedUseCase
import chatevents.MessageUpdatedUseCase
import chatstart.StartChatUseCase
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.AddMessage
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.AgentJoined
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.AgentLeft
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.AgentTyping
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.AgentTypingStopped
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.EndChat
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.InactivityCustomer
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.UpdateMessage
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import logging.BeaconLogger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

internal class RealtimeEventHandler(
    private val chatRepository: ChatRepository,
    private val parser: RealtimeEventParser,
    private val chatState: ChatState,
    private val helpBot: HelpBot,
    private val agentTypingUseCase: AgentTypingUseCase,
    private val messageAddedUseCase: MessageAddedUseCase,
    private val messageUpdatedUseCase: MessageUpdatedUseCase,
    private val chatDatastore: ChatDatastore,
    internal val startChatUseCase: StartChatUseCase,
    ioContext: CoroutineContext = Dispatchers.IO
) {

    /**
     * Parent job of every coroutine launched by the handlers below.
     */
    private val job = Job()
    /**
     * Exceptions thrown inside launched handler work reach this handler and are logged; they are
     * not rethrown to the caller of handle.
     */
    private val logExceptionHandler =
        CoroutineExceptionHandler { _, e ->
            BeaconLogger.error(e, " RealtimeEventHandler CoroutineExceptionHandler Caught ${e.message}")
        }
    /**
     * The context is a constructor parameter, with Dispatchers.IO as its default, so the
     * dispatcher can be swapped without changing the handlers.
     */
    private val backgroundScope: CoroutineScope = CoroutineScope(ioContext + job + logExceptionHandler)

    /**
     * Unlike message and chat-end events, an agent join is not checked against the tracked chat id
     * before starting the chat with the agent's api.
     */
    private fun handleAgentAdded(api: UserApi) {
        backgroundScope.launch {
            BeaconLogger.info("Agent added $api")
            startChatUseCase(api)
        }
    }

    private fun handleAgentLeftChat(chatId: String) {
        if (chatDatastore.isChatTracked(chatId)) {
            backgroundScope.launch {
                val agent = chatRepository.getAgent()
                BeaconLogger.debug("Agent left $agent")
                // An absent agent falls back to an empty display name. Because both calls run in
                // the same coroutine, the reset always happens after the notice is shown.
                helpBot.showAgentLeft(agent?.displayName ?: "")
                chatState.reset()
            }
        }
    }

    /**
     * A note event leaves the typing indicator unchanged; only non-note events set it.
     */
    private fun handleAgentTyping(isNote: Boolean) {
        if (!isNote) {
            backgroundScope.launch {
                agentTypingUseCase.setTyping(true)
            }
        }
    }

    private fun handleAgentTypingStopped(isNote: Boolean) {
        if (!isNote) {
            backgroundScope.launch {
                agentTypingUseCase.setTyping(false)
            }
        }
    }

    private fun handleChatEnded(chat: EndChat) {
        if (chatDatastore.isChatTracked(chat.chatId)) {
            backgroundScope.launch {
                // For a tracked chat that is no longer active, the end is recorded as
                // STALE_UNASSIGNED instead of the event's own reason.
                val event =
                    if (chatState.isChatActive()) chat.reason else ChatState.ChatStateEvent.STALE_UNASSIGNED
                chatState.endChat(event)
            }
        }
    }

    /**
     * This event carries no chat id here, so no tracking check is applied.
     */
    private fun handleInactivityCustomer() {
        backgroundScope.launch {
            helpBot.sendInactivityMessage()
        }
    }

    private fun handleMessageUpdated(
        eventId: String,
        chatId: String
    ) {
        if (chatDatastore.isChatTracked(chatId)) {
            backgroundScope.launch {
                messageUpdatedUseCase(eventId)
            }
        }
    }

    private fun handleMessageAdded(
        eventId: String,
        chatId: String
    ) {
        if (chatDatastore.isChatTracked(chatId)) {
            backgroundScope.launch {
                messageAddedUseCase(eventId)
            }
        }
    }

    /**
     * Entry point for every incoming event; the work it starts is asynchronous.
     */
    fun handle(eventName: String, data: String) {
        val event = parser.parse(eventName, data)

        when (event) {
            is AddMessage -> {
                handleMessageAdded(event.eventId, event.chatId)
            }
            is UpdateMessage -> {
                handleMessageUpdated(event.eventId, event.chatId)
            }
            is InactivityCustomer -> {
                handleInactivityCustomer()
            }
            is AgentJoined -> {
                handleAgentAdded(event.agent)
            }
            is EndChat -> {
                handleChatEnded(event)
            }
            is AgentLeft -> {
                handleAgentLeftChat(event.chatId)
            }
            is AgentTyping -> {
                handleAgentTyping(event.isNote)
            }
            is AgentTypingStopped -> {
                handleAgentTypingStopped(event.isNote)
            }

            else -> {
                // Parsed events of any type not matched above are logged and otherwise dropped.
                BeaconLogger.warn("Ignoring realtime Event $event")
            }
        }
    }
}
