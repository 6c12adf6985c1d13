/*
 * Runs a background loop that executes the message-count use case and then a refresh callback,
 * waiting waitPeriodInMilli between rounds. start stores the callback and replaces any running
 * loop job, and stop cancels it. A chat-missing error stops the loop, and other errors are logged
 * and retried next round.
 */
package com.melvinia.beacon.internal.data.realtime

import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import logging.BeaconLogger
import usecase.MessageCountCheckerUseCase

/**
 * Periodically checks the chat message count and then refreshes the Pusher
 * connection if needed, until stopped or the chat is missing.
 */
internal class MessageCountChecker(
    private val messageCountCheckerUseCase: MessageCountCheckerUseCase,
    private val chatErrorHandler: ChatErrorHandler,
    ioContext: CoroutineContext = Dispatchers.IO,
    private var timer: Job = Job(),
    private val waitPeriodInMilli: Long = 30000L
) {
    /**
     * Logs exceptions that escape the launched coroutine rather than those the loop itself
     * catches.
     */
    private val logExceptionHandler = CoroutineExceptionHandler { _, ex ->
        BeaconLogger.error(ex, "MessageCountChecker Coroutine ExceptionHandler Caught $ex")
    }
    private val backgroundScope = CoroutineScope(ioContext + logExceptionHandler)
    private var pusherRefreshCallback: () -> Unit = {}

    private suspend fun recursiveMessageCountCheck() {
        while (true) {
            try {
                messageCountCheckerUseCase.execute()
                pusherRefreshCallback()
            } catch (throwable: Throwable) {
                // A true result cancels this loop's own job, so the following delay throws and
                // ends the loop.
                if (chatErrorHandler.handleChatMissingOrIgnore(throwable)) {
                    stop()
                } else {
                    BeaconLogger.warn("Ignoring Error checking the message count as we'll try again in soon. ${throwable.message}")
                }
            }
            // The wait follows the work, so with the default 30000L each round starts about 30
            // seconds after the previous one finishes.
            delay(waitPeriodInMilli)
        }
    }

    fun start(pusherRefresh: () -> Unit) {
        pusherRefreshCallback = pusherRefresh

        // Cancels any earlier loop so repeated start calls don't stack loops.
        timer.cancel()
        timer = backgroundScope.launch {
            recursiveMessageCountCheck()
        }
    }

    fun stop() {
        if (timer.isActive) {
            timer.cancel()
        }
    }
}
