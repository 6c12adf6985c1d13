/*
 * Supplies the Pusher client with channel auth tokens by running a blocking auth use case for each
 * channel name and socket id. On success the token is returned as is. On failure the channel name
 * is recorded and AuthorizationFailureException is thrown back to the client. The recorded names
 * act as an error flag that callers poll with hasAuthErrorOccurred and clear with
 * resetAuthErrorFlags.
 */
package com.melvinia.beacon.internal.data.realtime.pusher

import com.pusher.client.AuthorizationFailureException
import com.pusher.client.Authorizer
import logging.BeaconLogger
import usecase.RealtimeAuthBlockingUseCase
import usecase.RealtimeAuthBlockingUseCase.RealtimeAuthResult.RealtimeAuthFailure
import usecase.RealtimeAuthBlockingUseCase.RealtimeAuthResult.RealtimeAuthSuccess

internal class PusherAuthorizer(
    private val realtimeAuthBlockingUseCase: RealtimeAuthBlockingUseCase
) : Authorizer {

    /**
     * Holds one entry per failure, duplicates included; a failure for a null or empty channel name
     * still throws but leaves the flag unset.
     */
    private val authErrors: MutableList<String> = mutableListOf()

    private fun addAuthErrorFlagIfNeeded(channelName: String?) {
        channelName?.let {
            if (it.isNotEmpty()) {
                BeaconLogger.warn("failed to get authToken for $it")
                authErrors += it
            }
        }
    }

    override fun authorize(channelName: String?, socketId: String?): String =
        when (val response = realtimeAuthBlockingUseCase.execute(channelName, socketId)) {
            is RealtimeAuthSuccess -> response.token
            is RealtimeAuthFailure -> {
                addAuthErrorFlagIfNeeded(channelName)
                throw AuthorizationFailureException(response.reason)
            }
        }

    fun hasAuthErrorOccurred(): Boolean =
        authErrors.isNotEmpty()

    fun resetAuthErrorFlags() {
        authErrors.clear()
    }
}
