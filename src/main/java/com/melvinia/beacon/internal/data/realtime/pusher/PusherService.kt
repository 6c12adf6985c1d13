/*
 * Manages a Pusher realtime connection for chat and its two channels. Each time the connection
 * reports CONNECTED, it loads the cached chat envelope on a background coroutine and subscribes to
 * that envelope's presence and private channels, each with its listener and a fixed list of
 * events. The channel names live in mutable fields that are shared by the background coroutine,
 * the connection callback, disconnect, the readiness check and typing. Auth error flags from the
 * authorizer and both listeners drive refreshConnectionIfNeeded, which either resubscribes or
 * reconnects. Typing events are sent as JSON on the presence channel only once it is subscribed
 * and connected.
 */
package com.melvinia.beacon.internal.data.realtime.pusher

import throttle.TriggerThrottler
import com.melvinia.beacon.internal.data.realtime.EventType.*
import com.melvinia.beacon.internal.data.realtime.RealTimeEventUserWrapper
import com.melvinia.beacon.internal.data.realtime.RealTimeEventWithUserApiWrapper
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import com.pusher.client.Pusher
import com.pusher.client.channel.Channel
import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.ConnectionState
import com.pusher.client.connection.ConnectionStateChange
import com.squareup.moshi.Moshi
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import datasource.DataSource
import logging.BeaconLogger
import chatdata.ChatRepository

/**
 * Service that handles connecting, authenticating and binding event listeners for Pusher.
 */
internal class PusherService(
    private val chatRepository: ChatRepository,
    private val presenceListener: PusherPresenceChannelEventListener,
    private val privateListener: PusherPrivateChannelEventListener,
    private val pusherAuthorizer: PusherAuthorizer,
    private val pusher: Pusher,
    parser: Moshi,
    ioContext: CoroutineContext = Dispatchers.IO,
    job: Job = SupervisorJob(),
    private val triggerThrottler: TriggerThrottler = TriggerThrottler(100L)
) {

    /**
     * Built once and reused to serialize the typing payload in sendUserTyping.
     */
    private val realTimeUserParser =
        parser.adapter(RealTimeEventWithUserApiWrapper::class.java)

    /**
     * Uncaught exceptions from coroutines in backgroundScope, such as a failing envelope load,
     * come here and are only logged.
     */
    private val logExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            BeaconLogger.error(exception, "PusherService CoroutineExceptionHandler Caught " + exception)
        }
    }

    /**
     * With the default SupervisorJob, one failed launch does not cancel the scope, so later
     * subscribe attempts can still run.
     */
    private val backgroundScope = CoroutineScope(ioContext.plus(logExceptionHandler).plus(job))

    /**
     * An empty string means no channel is known yet, and isPresenceChannelsReady tests this first.
     */
    internal var presenceChannelName = ""
    private var privateChannelName = ""
    /**
     * Spread as varargs into subscribePrivate, so only these events are bound on the private
     * channel.
     */
    private val privateChatEvents = listOf(MESSAGE_ADDED.toString(),
        MESSAGE_UPDATED.toString(),
        EVENT_ADDED.toString(),
        CHAT_ENDED.toString(),
        CUSTOMER_INACTIVE.toString()).toTypedArray()

    private val presenceChatEvents = listOf(AGENT_JOINED.toString(),
        USER_TYPING.toString(),
        USER_STOPPED_TYPING.toString()).toTypedArray()

    /**
     * Registered with ConnectionState.ALL, so it hears every state change, and every arrival at
     * CONNECTED starts subscribing again.
     */
    private val connectionEventListener = object : ConnectionEventListener {
        override fun onConnectionStateChange(connectionStateChange: ConnectionStateChange) {
            BeaconLogger.debug("State changed to " + connectionStateChange.currentState + " from " + connectionStateChange.previousState)
            when (connectionStateChange.currentState) {
                ConnectionState.CONNECTED -> onConnected()
                ConnectionState.DISCONNECTED -> BeaconLogger.debug("Pusher Disconnected")
                else -> BeaconLogger.debug("Pusher IN_FLIGHT")
            }
        }

        override fun onError(message: String?, code: String?, e: Exception?) {
            BeaconLogger.warn(e, "There was a problem connecting! $code : $message")
        }
    }

    private fun isConnected(): Boolean {
        return pusher.connection.state == ConnectionState.CONNECTED
    }

    /**
     * Connected. Load the channel names and subscribe to the channels.
     */
    private fun onConnected() {
        BeaconLogger.info("Pusher Connected. Next: authenticate and subscribe to private and presence channels")
        requestAuthTokensAndSubscribe()
    }

    /**
     * Load the cached chat envelope and subscribe to its presence and private channels.
     */
    private fun requestAuthTokensAndSubscribe () {
        backgroundScope.launch {
            // Reads only from the cache. If nothing is cached, no subscription happens and the
            // names keep their previous values.
            val authToken = chatRepository.getChatEnvelope(DataSource.CACHE)
            if (authToken != null) {
                // The names are stored before subscribing, so later readiness checks and typing
                // look up the same channels.
                presenceChannelName = authToken.pusherPresence
                privateChannelName = authToken.pusherPrivate

                subscribeToPresenceChannel(presenceChannelName)
                subscribeToPrivateChannel(privateChannelName)
            }
        }
    }

    private fun resetAuthAndListenerErrors() {
        pusherAuthorizer.resetAuthErrorFlags()
        presenceListener.authError = false
        privateListener.authError = false
    }

    private fun subscribeToPresenceChannel(presenceChannelName: String) {
        // Subscribing is skipped when Pusher already holds a channel of this name, so repeated
        // CONNECTED events or re-auth do not subscribe twice.
        val presenceChannel: Channel? = pusher.getPresenceChannel(presenceChannelName)
        if (presenceChannel == null) {
            pusher.subscribePresence(presenceChannelName, presenceListener, *presenceChatEvents)
        } else {
            BeaconLogger.debug("presenceChannel $presenceChannelName isSubscribed? ${presenceChannel.isSubscribed}")
        }
    }

    private fun subscribeToPrivateChannel(privateChannelName: String) {
        val privateChannel: Channel? = pusher.getPrivateChannel(privateChannelName)
        if (privateChannel == null) {
            pusher.subscribePrivate(privateChannelName, privateListener, *privateChatEvents)
        } else {
            BeaconLogger.debug("privateChannel $privateChannelName isSubscribed? ${privateChannel.isSubscribed}")
        }
    }

    /**
     * Initial connection to Pusher, should only be called once
     */
    fun connect() {
        // Channel subscription does not happen here; it follows later, from the listener, once
        // CONNECTED is reported.
        pusher.connect(connectionEventListener, ConnectionState.ALL)
    }

    fun disconnect() {
        // Clearing the names makes isPresenceChannelsReady false until the next subscribe.
        // Resetting the flags keeps refreshConnectionIfNeeded from acting on old errors.
        pusher.disconnect()
        presenceChannelName = ""
        privateChannelName = ""
        resetAuthAndListenerErrors()
    }

    @Suppress("RedundantIf")
    fun isPresenceChannelsReady(): Boolean {
        // The checks short-circuit in order. An empty name or a missing channel returns false
        // before isSubscribed is read, and the connection state is checked last.
        if (presenceChannelName.isNotEmpty() && pusher.getPresenceChannel(presenceChannelName) != null && pusher.getPresenceChannel(presenceChannelName).isSubscribed && isConnected()) {
            return true
        }

        return false
    }

    /**
     * If the authorizer or any of the channel listeners reported an auth error, subscribe again when connected, otherwise connect
     */
    internal fun refreshConnectionIfNeeded() {
        // With no error flag set, this does nothing, even when disconnected. The flags are not
        // reset here; only disconnect clears them.
        if (pusherAuthorizer.hasAuthErrorOccurred() || presenceListener.authError || privateListener.authError) {
            BeaconLogger.debug("Re-Auth Pusher due to auth error")
            // When already connected, no new CONNECTED event will arrive, so the envelope is
            // reloaded and the channels are subscribed directly.
            if (isConnected()) {
                requestAuthTokensAndSubscribe()
            }
            else {
                connect()
            }
        }
    }

    fun sendUserTyping(customer: UserApi, isTyping: Boolean) {
        // The work runs through triggerThrottler, which is built with 100L by default; whether and
        // when a call runs is decided there.
        triggerThrottler.throttle {
            // Typing reported before the presence channel is subscribed is dropped.
            if (!isPresenceChannelsReady()) return@throttle
            val presenceChannel = pusher.getPresenceChannel(presenceChannelName)
            val event = if (isTyping) USER_TYPING else USER_STOPPED_TYPING
            // The payload wraps the customer in RealTimeEventUserWrapper inside
            // RealTimeEventWithUserApiWrapper. Only the event name differs between typing and
            // stopped typing.
            val parsedJson = realTimeUserParser.toJson(RealTimeEventWithUserApiWrapper(RealTimeEventUserWrapper(customer)))
            presenceChannel.trigger(event.eventName, parsedJson)
        }
    }
}
