/*
 * Runs the realtime chat path end to end against a local Pusher server and a local chat API
 * server, both on loopback. Koin is started with settings that point at those servers, and the
 * client, chat state and event synchronizer come from it. A chat is started and saved first, then
 * the synchronizer subscribes. Agent actions on the server must show up in the repository and chat
 * state, and customer typing must reach the server. A second test checks that after channel
 * authorization fails, the next refresh reconnects.
 */
package com.melvinia.beacon.internal.data.realtime

import chatdata.ChatRepository
import chatserver.ChatApiServer
import com.melvinia.beacon.internal.data.realtime.pusher.PusherAuthorizer
import com.melvinia.beacon.internal.data.realtime.pusher.PusherService
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatEnvelopeApi
import di.BeaconKoin
import di.BeaconSettings
import kotlinx.coroutines.runBlocking
import com.pusher.client.AuthorizationFailureException
import com.pusher.client.Pusher
import com.pusher.client.connection.ConnectionState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pusherserver.PusherServer
import state.ChatState

@RunWith(RobolectricTestRunner::class)
class RealtimeChainTest {
    /**
     * Port 0 lets the server pick a free port; the Pusher server is created first because the chat
     * API server takes it and the settings need its key and port.
     */
    private val pusher = PusherServer("127.0.0.1", 0, "key", "secret").apply { start() }
    private val server = ChatApiServer("127.0.0.1", 0, pusher).apply { start() }
    private val koin = BeaconKoin.start(
        RuntimeEnvironment.getApplication(),
        BeaconSettings(server.baseUrl, "beacon", "token", pusher.key, "127.0.0.1", pusher.port)
    )
    private val client = koin.get<ChatApiClient>()
    private val chatState = koin.get<ChatState>()
    private val synchronizer = koin.get<ChatEventSynchronizerService>()

    @After
    fun stop() {
        // The synchronizer is stopped first, while the servers it talks to are still up.
        synchronizer.stop()
        server.stop()
        pusher.stop()
    }

    /**
     * Polls every 20 ms for up to 10 seconds and fails with the given label on timeout.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    private fun startChat(): ChatEnvelopeApi = runBlocking {
        // Saving the envelope in the repository gives the later subscription and typing calls a
        // chat to work with.
        client.startChat("beacon", "Hello", emptyList(), null, null).also { koin.get<ChatRepository>().saveChatEnvelope(it) }
    }

    @Test
    fun agentEventsReachTheHandlerAndTypingReachesTheAgent() {
        val chat = startChat()
        val service = koin.get<PusherService>()
        service.sendUserTyping(chat.customer, true)
        synchronizer.start()
        waitFor("subscription") { service.isPresenceChannelsReady() }

        server.agentJoins(chat.id)
        waitFor("agent") { koin.get<ChatRepository>().getAgent() != null }
        server.agentTypes(chat.id, true)
        waitFor("typing") { chatState.agentTyping.value }
        server.agentSends(chat.id, "How can I help?")
        // A message from the agent also clears the agent's typing flag, as the next assertion
        // checks.
        waitFor("message") { chatState.timeline.value.any { it.body == "How can I help?" } }
        assertFalse(chatState.agentTyping.value)

        service.sendUserTyping(chat.customer, true)
        // Customer typing arrives at the server as a client-user-typing event heard on the agent's
        // side.
        waitFor("customer typing") { server.agentHeard.any { "client-user-typing" in it } }

        server.agentEndsChat(chat.id)
        waitFor("end") { chatState.ended.value == ChatState.ChatStateEvent.AGENT_END_CHAT }
    }

    @Test
    fun anAuthFailureLeadsToReAuthOnRefresh() {
        startChat()
        val authorizer = koin.get<PusherAuthorizer>()
        val service = koin.get<PusherService>()
        // Right after the chat starts, a refresh leaves the connection disconnected.
        service.refreshConnectionIfNeeded()
        assertEquals(ConnectionState.DISCONNECTED, koin.get<Pusher>().connection.state)

        // Authorizing a channel other than the chat's fails with AuthorizationFailureException,
        // and a null channel fails too; after these failures the authorizer reports an auth error,
        // and the next refresh reconnects until the presence channels are ready.
        assertTrue(runCatching { authorizer.authorize("private-other", "1.1") }.exceptionOrNull() is AuthorizationFailureException)
        assertTrue(runCatching { authorizer.authorize(null, "1.1") }.isFailure)
        assertTrue(authorizer.hasAuthErrorOccurred())
        service.refreshConnectionIfNeeded()
        waitFor("subscription") { service.isPresenceChannelsReady() }
    }
}
