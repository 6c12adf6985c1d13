/*
 * Checks the rules of the realtime layer in the offline setup, with no base URL. It covers how the
 * event parser maps Pusher event names and JSON payloads to RealtimeEventData, and how the event
 * handler changes chat state and the datastore. It also covers when the throttler runs queued
 * actions and when the message count checker stops polling. Handler effects on a chat end depend
 * on whether the chat id is tracked in the datastore, so tests save a chat before sending end
 * events.
 */
package com.melvinia.beacon.internal.data.realtime

import chatdata.ChatDatastore
import chatdata.ChatRepository
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.AddMessage
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.AgentJoined
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.AgentLeft
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.AgentTyping
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.AgentTypingStopped
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.EndChat
import com.melvinia.beacon.internal.data.realtime.RealtimeEventData.UpdateMessage
import com.melvinia.beacon.internal.data.remote.chat.AuthorType
import com.melvinia.beacon.internal.data.remote.chat.ChatApiError
import com.melvinia.beacon.internal.data.remote.chat.ChatApiThrowable
import com.melvinia.beacon.internal.data.remote.chat.ChatEnvelopeApi
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import di.BeaconKoin
import di.BeaconSettings
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import state.ChatState
import state.HelpBot
import throttle.TriggerThrottler
import usecase.MessageCountCheckerUseCase

@RunWith(RobolectricTestRunner::class)
class RealtimeRulesTest {
    private val koin = BeaconKoin.start(RuntimeEnvironment.getApplication(), BeaconSettings(null, "beacon"))
    private val parser = koin.get<RealtimeEventParser>()
    private val chatState = koin.get<ChatState>()
    /**
     * Agent user JSON, used both as the agent-joined payload and as the user in typing events.
     */
    private val agent = """{"id":2,"type":"agent","name":"Ada","initials":"A","photoUrl":null}"""

    private fun handler() =
        RealtimeEventHandler(koin.get(), parser, chatState, koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), koin.get(), Dispatchers.Unconfined)

    @Test
    fun parserReadsEachEventKind() {
        // Shared ids for the message and chat-end events; chat-end results keep only the chat id.
        val ids = """{"data":{"chatId":"7","eventId":"9"}}"""
        assertEquals(AddMessage("7", "9"), parser.parse("message-added", ids))
        assertEquals(UpdateMessage("7", "9"), parser.parse("message-updated", ids))
        assertEquals(AgentJoined(UserApi(2, AuthorType.agent, "Ada", "A", null)), parser.parse("agent-joined", agent))
        assertEquals(EndChat("7", ChatState.ChatStateEvent.AGENT_END_CHAT), parser.parse("chat-ended", ids))
        assertEquals(EndChat("7", ChatState.ChatStateEvent.STALE_USER_ACTIVITY), parser.parse("chat-ended-inactive", ids))
        // event-added is decided by its action: agent-disconnected yields AgentLeft, and any other
        // action yields Unsupported.
        assertEquals(AgentLeft("7"), parser.parse("event-added", """{"data":{"chatId":"7","action":"agent-disconnected"}}"""))
        assertEquals(RealtimeEventData.Unsupported, parser.parse("event-added", """{"data":{"chatId":"7","action":"note"}}"""))
        // customer-inactive needs no payload, so even text that is not JSON parses.
        assertEquals(RealtimeEventData.InactivityCustomer, parser.parse("customer-inactive", "not json"))
        // The typing flag follows the isNote field: true here, false when the field is absent.
        assertEquals(AgentTyping(true), parser.parse("client-user-typing", """{"user":$agent,"isNote":true}"""))
        assertEquals(AgentTypingStopped(false), parser.parse("client-user-stopped-typing", """{"user":$agent}"""))
        assertEquals(RealtimeEventData.Unsupported, parser.parse("other", "{}"))
        // Malformed JSON, a missing event id, an agent object with only a name, a chat end without
        // data and typing without a user all yield ParsingError; name plus data labels the failing
        // case.
        for ((name, data) in listOf("message-added" to "{", "message-added" to """{"data":{"chatId":"7"}}""",
                "agent-joined" to """{"name":"x"}""", "chat-ended" to "{}", "client-user-typing" to "{}")) {
            assertEquals(name + data, RealtimeEventData.ParsingError, parser.parse(name, data))
        }
    }

    @Test
    fun handlerActsOnTrackedChatsOnly() {
        val handler = handler()
        // A note typing event leaves agentTyping false; a plain typing event sets it and the
        // stopped event clears it.
        handler.handle("client-user-typing", """{"user":$agent,"isNote":true}""")
        assertFalse(chatState.agentTyping.value)
        handler.handle("client-user-typing", """{"user":$agent}""")
        assertTrue(chatState.agentTyping.value)
        handler.handle("client-user-stopped-typing", """{"user":$agent}""")
        assertFalse(chatState.agentTyping.value)

        // agent-joined stores the agent even before any chat is tracked; its name is reused below
        // in the left-chat message.
        handler.handle("agent-joined", agent)
        assertEquals("Ada", koin.get<ChatRepository>().getAgent()?.name)
        // Chat 7 is not tracked yet, so its end is ignored.
        handler.handle("chat-ended", """{"data":{"chatId":"7"}}""")
        assertNull("untracked chat", chatState.ended.value)
        // Customer inactivity adds a help-bot message to the timeline.
        handler.handle("customer-inactive", "{}")
        assertTrue(chatState.timeline.value.any { it.author == HelpBot.AUTHOR })

        // Saving chat 7 makes it tracked, so the same end event now sets AGENT_END_CHAT.
        koin.get<ChatDatastore>().saveChat(ChatEnvelopeApi("7", "", "", "", null, UserApi(1, null, null, null, null), emptyList(), "t"))
        handler.handle("chat-ended", """{"data":{"chatId":"7"}}""")
        assertEquals(ChatState.ChatStateEvent.AGENT_END_CHAT, chatState.ended.value)
        // After the agent leaves, the timeline holds the left message with the stored agent name,
        // and chat 7 is no longer tracked.
        handler.handle("event-added", """{"data":{"chatId":"7","action":"agent-disconnected"}}""")
        assertTrue(chatState.timeline.value.any { it.body == "Ada has left the chat." })
        assertFalse("reset", koin.get<ChatDatastore>().isChatTracked("7"))
    }

    @Test
    fun endingAChatThatIsNoLongerActiveIsStale() {
        koin.get<ChatDatastore>().saveChat(ChatEnvelopeApi("7", "", "", "", null, UserApi(1, null, null, null, null), emptyList(), "t"))
        // With the chat already ended for stale user activity, a later agent end becomes
        // STALE_UNASSIGNED instead of AGENT_END_CHAT.
        chatState.endChat(ChatState.ChatStateEvent.STALE_USER_ACTIVITY)
        handler().handle("chat-ended", """{"data":{"chatId":"7"}}""")
        assertEquals(ChatState.ChatStateEvent.STALE_UNASSIGNED, chatState.ended.value)
    }

    @Test
    fun throttledTypingKeepsTheLatestWithinThePeriod() {
        // With a 200 ms period, the first action runs at once; of the two queued within the period
        // only the last runs, after the period; 400 ms of sleep leaves room for it.
        val throttler = TriggerThrottler(200L)
        val runs = mutableListOf<String>()
        throttler.throttle { runs += "typing" }
        throttler.throttle { runs += "typing again" }
        throttler.throttle { runs += "stopped" }
        assertEquals(listOf("typing"), runs)
        Thread.sleep(400)
        assertEquals(listOf("typing", "stopped"), runs)
    }

    @Test
    fun countCheckerStopsWhenTheChatIsMissingAndGoesOnAfterOtherErrors() {
        // Builds a checker whose use case counts each call, waits 20 ms and throws the given
        // error; the checker waits 20 ms between runs.
        fun checker(error: Throwable, calls: AtomicInteger): MessageCountChecker {
            val useCase = object : MessageCountCheckerUseCase(koin.get(), chatState) {
                override suspend fun execute() {
                    calls.incrementAndGet()
                    delay(20L)
                    throw error
                }
            }
            return MessageCountChecker(useCase, koin.get<ChatErrorHandler>(), Dispatchers.IO, waitPeriodInMilli = 20L)
        }
        val failing = AtomicInteger()
        // A server error keeps the checker polling: more than two calls in 300 ms before it is
        // stopped.
        checker(ChatApiThrowable(ChatApiError(500, "down")), failing).apply { start {} }.also { Thread.sleep(300) }.stop()
        assertTrue(failing.get() > 2)

        val missing = AtomicInteger()
        // A 404 means the chat is missing: exactly one call, no retries, and the chat is ended
        // with AGENT_END_CHAT.
        checker(ChatApiThrowable(ChatApiError(404, "gone")), missing).start {}
        Thread.sleep(300)
        assertEquals(1, missing.get())
        assertEquals(ChatState.ChatStateEvent.AGENT_END_CHAT, chatState.ended.value)
    }
}
