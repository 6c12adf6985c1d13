/*
 * Starts and stops chat syncing: a periodic message-count check that can refresh the Pusher
 * connection, alongside the Pusher connection itself.
 */
package com.melvinia.beacon.internal.data.realtime

import com.melvinia.beacon.internal.data.realtime.pusher.PusherService

/**
 * Synchronizes the Chat events asynchronously
 */
internal class ChatEventSynchronizerService internal constructor(
    private val messageCountChecker: MessageCountChecker,
    private val pusherService: PusherService
) {
    fun start() {
        // The refresh callback runs after each successful count check, on the checker's background
        // scope.
        messageCountChecker.start {
            pusherService.refreshConnectionIfNeeded()
        }
        pusherService.connect()
    }

    fun stop() {
        pusherService.disconnect()
        messageCountChecker.stop()
    }
}
