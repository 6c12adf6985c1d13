/*
 * Receives Pusher private-channel callbacks and passes each non-null event's name and data to
 * RealtimeEventHandler. authError stays true from an authentication failure until the next
 * delivered event.
 */
package com.melvinia.beacon.internal.data.realtime.pusher

import com.melvinia.beacon.internal.data.realtime.RealtimeEventHandler
import com.pusher.client.channel.PrivateChannelEventListener
import com.pusher.client.channel.PusherEvent
import logging.BeaconLogger

internal class PusherPrivateChannelEventListener(
    private val realtimeEventHandler: RealtimeEventHandler
) : PrivateChannelEventListener {

    var authError = false

    override fun onEvent(event: PusherEvent?) {
        event?.let {
            BeaconLogger.debug("private onEvent: ${it.eventName}, ${it.channelName}")
            realtimeEventHandler.handle(it.eventName, it.data)
            // A delivered event means the subscription is working, so an earlier authentication
            // failure no longer applies.
            authError = false
        }
    }

    override fun onAuthenticationFailure(message: String, e: Exception) {
        BeaconLogger.error(e, "private onAuthenticationFailure $message")
        authError = true
    }

    override fun onSubscriptionSucceeded(channelName: String) {
        BeaconLogger.debug("private onSubscriptionSucceeded $channelName")
    }
}
