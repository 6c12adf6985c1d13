/*
 * Receives Pusher presence-channel callbacks and forwards each non-null event's name and raw data
 * to RealtimeEventHandler. Member join, leave and list callbacks are ignored, and subscription
 * success is only logged. authError tells whether the latest outcome was an authentication
 * failure.
 */
package com.melvinia.beacon.internal.data.realtime.pusher

import com.melvinia.beacon.internal.data.realtime.RealtimeEventHandler
import com.pusher.client.channel.PresenceChannelEventListener
import com.pusher.client.channel.PusherEvent
import com.pusher.client.channel.User
import logging.BeaconLogger

internal class PusherPresenceChannelEventListener(
    private val realtimeEventHandler: RealtimeEventHandler
) : PresenceChannelEventListener {

    /**
     * Set by onAuthenticationFailure and cleared only after the next non-null event has been
     * passed to the handler; null events leave it unchanged.
     */
    var authError = false

    override fun userSubscribed(channelName: String?, user: User?) {
        // Do nothing
    }

    override fun userUnsubscribed(channelName: String?, user: User?) {
        // Do nothing
    }

    override fun onEvent(event: PusherEvent?) {
        event?.let {
            BeaconLogger.debug("Presence onEvent: ${it.eventName}, ${it.channelName}")
            realtimeEventHandler.handle(it.eventName, it.data)
            authError = false
        }
    }

    override fun onAuthenticationFailure(message: String, e: Exception) {
        BeaconLogger.error(e, "Presence onAuthenticationFailure $message")
        authError = true
    }

    override fun onSubscriptionSucceeded(channelName: String) {
        BeaconLogger.debug("Presence onSubscriptionSucceeded $channelName")
    }

    override fun onUsersInformationReceived(channelName: String?, users: MutableSet<User>?) {
        // Do nothing
    }

}
