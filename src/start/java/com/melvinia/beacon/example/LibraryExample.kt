/*
 * The library's example under Robolectric, which stands in for the Android host: starts the
 * library against the chat API and Pusher stand-ins (stubs/) on ports of this machine, runs the
 * chat calls through RemoteChatApiClient with the message given by -Dmessage, starts the realtime
 * service, acts as the agent and prints what the library's handler did; then, with no base URL,
 * the first calls through MockChatApiClient; then ViewsExample shows the views.
 * Run: mvn -q test-compile exec:exec@library-example -Dmessage="Hello" -Dkeyword=order
 */
package com.melvinia.beacon.example

import chatdata.ChatRepository
import chatserver.ChatApiServer
import com.melvinia.beacon.internal.data.realtime.ChatEventSynchronizerService
import com.melvinia.beacon.internal.data.realtime.pusher.PusherService
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import di.BeaconKoin
import di.BeaconSettings
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pusherserver.PusherServer
import state.ChatState
import kotlin.system.exitProcess

/**
 * Runs LibraryExample and then ViewsExample in one JUnit run and prints each failure's trace. It
 * exits with 1 if any test failed and 0 otherwise.
 */
fun main() {
    val result = JUnitCore.runClasses(LibraryExample::class.java, ViewsExample::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class LibraryExample {
    private val host = System.getProperty("example.host", "localhost")
    private val message = System.getProperty("message", "Hello")

    /**
     * Polls the condition every 20 ms for up to ten seconds, then prints the label, or "(no …)" on
     * timeout. A timeout does not fail the run.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
        println(if (condition()) "  $what" else "  (no $what)")
    }

    @Test
    fun run() = runBlocking {
        val application = RuntimeEnvironment.getApplication()
        // With pusher.port unset the port is 0; the field pusher.port, printed below and passed to
        // the library, gives the port in use.
        val pusher = PusherServer(host, Integer.getInteger("pusher.port", 0), "example-key", "example-secret").apply { start() }
        val server = ChatApiServer(host, Integer.getInteger("chat.api.port", 0), pusher, pageSize = 2).apply { start() }
        println("Chat API stand-in at ${server.baseUrl}, Pusher stand-in on port ${pusher.port}")

        val koin = BeaconKoin.start(application, BeaconSettings(server.baseUrl, "beacon", "beacon-token", pusher.key, host, pusher.port))
        val client = koin.get<ChatApiClient>()
        val chat = client.startChat("beacon", message, emptyList(), "example", null)
        // Stores the started chat in the repository; later calls such as getAllChatEvents take no
        // chat id.
        koin.get<ChatRepository>().saveChatEnvelope(chat)
        println("Started chat ${chat.id}, channels ${chat.pusherPrivate} and ${chat.pusherPresence}")
        println("Added a message; the chat was updated at ${client.addMessage(chat.id, "A second message", "message").updatedAt}")
        client.getAllChatEvents().forEach { println("Event ${it.id} (${it.type}) by ${it.author?.displayName}: ${it.body}") }
        println("Message count: ${client.getMessageEventCount()}")

        val chatState = koin.get<ChatState>()
        val synchronizer = koin.get<ChatEventSynchronizerService>()
        // Starts the realtime synchronizer; each wait below then watches for the library's
        // reaction to one agent action.
        synchronizer.start()
        // Each agent action waits for its effect before the next one, so the output lines come in
        // a fixed order.
        waitFor("subscribed to the chat's channels") { koin.get<PusherService>().isPresenceChannelsReady() }
        server.agentJoins(chat.id)
        waitFor("agent shown: ${server.agents.first().name}") { koin.get<ChatRepository>().getAgent() != null }
        server.agentTypes(chat.id, true)
        waitFor("agent typing on") { chatState.agentTyping.value }
        server.agentSends(chat.id, "Hi, how can I help?")
        waitFor("new message fetched: Hi, how can I help?") { chatState.timeline.value.any { it.body == "Hi, how can I help?" } }
        println("  agent typing: ${chatState.agentTyping.value}")
        koin.get<PusherService>().sendUserTyping(chat.customer, true)
        waitFor("customer typing reached the agent") { server.agentHeard.isNotEmpty() }
        server.agentHeard.forEach { println("  agent heard: $it") }

        client.rateChat(1, "Thanks")
        println("Rated: ${server.rating(chat.id)}")
        server.agentEndsChat(chat.id)
        // The label is fixed text; the wait passes on any end event, not only AGENT_END_CHAT.
        waitFor("chat ended: ${ChatState.ChatStateEvent.AGENT_END_CHAT}") { chatState.ended.value != null }
        synchronizer.stop()
        println("Ended chat: ${client.endChat().id}")
        server.stop()
        pusher.stop()

        // Starts the library again with settings that carry no base URL and no realtime details.
        val offline = BeaconKoin.start(application, BeaconSettings(null, "beacon")).get<ChatApiClient>()
        val offlineChat = offline.startChat("beacon", message, emptyList(), null, null)
        println("Offline: started chat ${offlineChat.id} for ${offlineChat.customer.displayName}")
        println("Offline: added a message to chat ${offline.addMessage(offlineChat.id, "1", "A second message").id}")
        println("Offline: ${offline.getAllChatEvents().size} events, count ${offline.getMessageEventCount()}")
        BeaconKoin.koin.close()
    }
}
