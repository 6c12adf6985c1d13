/*
 * With no base URL, the Koin setup provides MockChatApiClient, which answers without a network. It
 * returns a fixed chat envelope whose Pusher channel names are built from its id. It echoes the
 * requested id for single chats and events, returns fixed counts and agents, no stored events, and
 * an empty Pusher auth map.
 */
package com.melvinia.beacon.internal.data.remote.chat

import di.BeaconKoin
import di.BeaconSettings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MockChatApiClientTest {
    @Test
    fun withoutABaseUrlTheOfflineClientServesFixedValuesAndAssets() = runBlocking {
        val client = BeaconKoin.start(RuntimeEnvironment.getApplication(), BeaconSettings(null, "beacon")).get<ChatApiClient>()
        assertTrue(client is MockChatApiClient)

        val envelope = client.startChat("1", "Subject", emptyList(), "Hi", null)
        assertEquals("55494", envelope.id)
        assertEquals("private-55494", envelope.pusherPrivate)
        assertEquals("presence-55494", envelope.pusherPresence)
        assertEquals("Boom broom", envelope.customer.displayName)

        val event = client.getChatEvent("42")
        assertEquals("42", event.id)
        // The single event comes back authored by an agent.
        assertEquals(AuthorType.agent, event.author?.type)

        assertEquals("7", client.getChat("7").id)
        assertEquals(10L, client.getMessageEventCount())
        assertEquals("SA", client.getAvailableAgents().single().initials)
        assertTrue(client.getAllChatEvents().isEmpty())
        assertTrue(client.pusherAuth("1.1", "private-55494").isEmpty())
    }
}
