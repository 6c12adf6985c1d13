/*
 * Runs the real chat API client against a local chat API server backed by a local Pusher server;
 * both are stopped after each test. The server pages events two at a time, so fetching all events
 * has to follow several pages. Each call is checked against server state: messages from both
 * sides, attachments, Pusher channel signatures, ratings and close events. The errors for a
 * missing chat and for a chat the client is not authorized for are checked too.
 */
package com.melvinia.beacon.internal.data.remote.chat

import android.net.Uri
import chatdata.ChatRepository
import chatserver.ChatApiServer
import di.BeaconKoin
import di.BeaconSettings
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pusherserver.PusherServer

@RunWith(RobolectricTestRunner::class)
class RemoteChatApiClientTest {
    private val application = RuntimeEnvironment.getApplication()
    private val pusher = PusherServer("127.0.0.1", 0, "key", "secret").apply { start() }
    private val server = ChatApiServer("127.0.0.1", 0, pusher, pageSize = 2).apply { start() }
    private val koin = BeaconKoin.start(application, BeaconSettings(server.baseUrl, "beacon", "beacon-token"))
    private val client = koin.get<ChatApiClient>()

    @After
    fun stop() {
        server.stop()
        pusher.stop()
    }

    @Test
    fun chatCallsReachTheServer() = runBlocking {
        val started = client.startChat("beacon", "Hello", emptyList(), "app", null)
        // Saving the envelope makes the client act for this chat in the calls below.
        koin.get<ChatRepository>().saveChatEnvelope(started)
        assertEquals("private-${started.id}", started.pusherPrivate)

        client.addMessage(started.id, "Second", "message")
        server.agentSends(started.id, "Third")
        client.addMessage(started.id, "Fourth", "message")
        client.addMessage(started.id, "Fifth", "message")
        // Five events at two per page need three pages; all come back in order, the agent's
        // message included.
        val events = client.getAllChatEvents()
        assertEquals(listOf("Hello", "Second", "Third", "Fourth", "Fifth"), events.map { it.body })
        assertEquals("Third", client.getChatEvent(events[2].id).body)
        assertEquals(5L, client.getMessageEventCount())
        assertEquals(started.id, client.getChat(started.id).id)
        assertTrue(client.getAvailableAgents().isNotEmpty())

        val file = File(application.cacheDir, "note.txt").apply { writeText("note") }
        // A file with a local URI is uploaded and the reply body is its name; an attachment
        // without a local URI fails with FileNotFoundException.
        assertEquals("note.txt", client.addAttachment(started.id, ChatAttachmentApi("note.txt", localUri = Uri.fromFile(file))).body)
        assertTrue(runCatching { client.addAttachment(started.id, ChatAttachmentApi("none")) }.exceptionOrNull() is FileNotFoundException)

        val auth = client.pusherAuth("1.2", started.pusherPrivate).getValue(started.pusherPrivate)
        // The auth string must match the signature the Pusher server computes for the same socket
        // id and channel.
        assertEquals(pusher.sign("1.2", started.pusherPrivate), auth.auth)

        client.rateChat(1, null)
        // A null comment is stored on the server as an empty string.
        assertEquals(1 to "", server.rating(started.id))
        assertEquals(AuthorType.customer, client.sendBeaconClosedEvent().type)
        client.endChat()

        // An unknown chat id is reported as missing.
        val missing = runCatching { client.getChat("999999") }.exceptionOrNull() as ChatApiThrowable
        assertTrue(missing.isMissing())
    }

    @Test
    fun anotherChatsTokenIsUnauthorized() = runBlocking {
        val first = client.startChat("beacon", "Hello", emptyList(), null, null)
        // The saved envelope is now the second chat's, so asking for the first chat fails as
        // unauthorized.
        koin.get<ChatRepository>().saveChatEnvelope(client.startChat("beacon", "Other", emptyList(), null, null))
        val error = runCatching { client.getChat(first.id) }.exceptionOrNull() as ChatApiThrowable
        assertTrue(error.isUnauthorized())
    }
}
