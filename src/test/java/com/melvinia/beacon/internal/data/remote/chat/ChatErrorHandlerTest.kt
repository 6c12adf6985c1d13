/*
 * Checks how ChatErrorHandler sorts errors by kind, using the offline Koin setup and a tracked
 * chat. It also checks how the getOrThrow extension on Retrofit responses turns status codes and
 * empty bodies into ChatApiThrowable. Effects are read back from chat state: whether the chat is
 * active, its end reason, and the help-bot messages on the timeline.
 */
package com.melvinia.beacon.internal.data.remote.chat

import chatdata.ChatDatastore
import di.BeaconKoin
import di.BeaconSettings
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Response
import state.ChatState
import state.HelpBot

@RunWith(RobolectricTestRunner::class)
class ChatErrorHandlerTest {
    private val koin = BeaconKoin.start(RuntimeEnvironment.getApplication(), BeaconSettings(null, "beacon"))
    private val chatState = koin.get<ChatState>()
    private val handler = koin.get<ChatErrorHandler>()

    private fun apiError(code: Int) = ChatApiThrowable(ChatApiError(code, "error"))

    /**
     * Saves chat 7 so the chat counts as active before any error is handled.
     */
    private fun trackChat() = koin.get<ChatDatastore>().saveChat(
        ChatEnvelopeApi("7", "", "", "", null, UserApi(1, AuthorType.customer, "C", "C", null), emptyList(), "token")
    )

    private fun botMessages() = chatState.timeline.value.filter { it.author == HelpBot.AUTHOR }

    @Test
    fun chatCreationErrors() = runBlocking {
        trackChat()
        // The callbacks that throw AssertionError show these errors never reach the unhandled
        // path; 401 resets the chat without adding a bot message.
        handler.handleChatCreationError(apiError(401)) { throw AssertionError() }
        assertFalse("unauthorized resets the chat", chatState.isChatActive())
        assertTrue(botMessages().isEmpty())

        // A server error and a network error each add one help-bot message, two in all.
        handler.handleChatCreationError(apiError(500)) { throw AssertionError() }
        handler.handleChatCreationError(IOException()) { throw AssertionError() }
        assertEquals(2, botMessages().size)

        var unhandled: Throwable? = null
        val other = IllegalStateException()
        // An error of any other kind is passed to the callback unchanged.
        handler.handleChatCreationError(other) { unhandled = it }
        assertEquals(other, unhandled)
    }

    @Test
    fun errorsDuringTheChat() = runBlocking {
        trackChat()
        // Of these three errors, two add help-bot messages and none ends the chat.
        handler.handleError(IllegalStateException())
        handler.handleError(apiError(401))
        handler.handleError(IOException())
        assertEquals(2, botMessages().size)
        assertNull(chatState.ended.value)

        // Only 404 ends the chat, with AGENT_END_CHAT, and leaves it inactive.
        handler.handleError(apiError(404))
        assertEquals(ChatState.ChatStateEvent.AGENT_END_CHAT, chatState.ended.value)
        assertFalse(chatState.isChatActive())
    }

    @Test
    fun onlyAMissingChatEndsIt() {
        // Returns true only for 404, which also ends the chat; other errors leave the end reason
        // null.
        assertFalse(handler.handleChatMissingOrIgnore(apiError(500)))
        assertFalse(handler.handleChatMissingOrIgnore(IOException()))
        assertNull(chatState.ended.value)
        assertTrue(handler.handleChatMissingOrIgnore(apiError(404)))
        assertEquals(ChatState.ChatStateEvent.AGENT_END_CHAT, chatState.ended.value)
    }

    @Test
    fun getOrThrowRules() {
        // A 204 with no body is accepted for a Unit response, and a body is returned as is.
        assertEquals(Unit, Response.success<Unit>(204, null).getOrThrow())
        assertEquals("body", Response.success("body").getOrThrow())
        for (code in listOf(401, 404)) {
            // The status sets the flags: 401 gives isUnauthorized, 404 gives isMissing.
            val error = runCatching { Response.error<String>(code, "no".toResponseBody()).getOrThrow() }
                .exceptionOrNull() as ChatApiThrowable
            assertEquals(code == 401, error.isUnauthorized())
            assertEquals(code == 404, error.isMissing())
        }
        // A 200 with no body for a String response throws with neither flag set.
        val empty = runCatching { Response.success<String>(200, null).getOrThrow() }.exceptionOrNull()
        assertTrue(empty is ChatApiThrowable && !empty.isMissing() && !empty.isUnauthorized())
    }
}
