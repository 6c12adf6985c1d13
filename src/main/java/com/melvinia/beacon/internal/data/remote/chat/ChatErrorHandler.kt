/*
 * Turns chat failures into reactions on the shared ChatState and HelpBot. An API error saying the
 * chat is missing ends the chat as if the agent ended it. An unauthorized API error during
 * creation resets the state. Other API errors and I/O errors make the bot send a general error.
 * During creation, any other error type goes to the caller's callback, while handleError drops it
 * silently.
 */
package com.melvinia.beacon.internal.data.remote.chat

import java.io.IOException

import state.ChatState
import state.ChatState.ChatStateEvent
import state.HelpBot

import logging.BeaconLogger

internal class ChatErrorHandler(
    private val chatState: ChatState,
    private val helpBot: HelpBot
) {

    private suspend fun handleGeneralErrorWithHelpBot() {
        helpBot.sendGeneralError()
    }

    suspend fun handleChatCreationError(
        it: Throwable,
        onUnhandled: (Throwable) -> Unit
    ) {
        when (it) {
            is ChatApiThrowable -> {
                if (it.isUnauthorized()) {
                    chatState.reset()
                } else {
                    handleGeneralErrorWithHelpBot()
                }
            }

            is IOException -> handleGeneralErrorWithHelpBot()
            else -> onUnhandled(it)
        }
    }

    /**
     * Returns true only when the error meant the chat is gone and the chat was ended; every other
     * error is logged as a warning and false is returned.
     */
    fun handleChatMissingOrIgnore(exception: Throwable): Boolean {
        return if (exception is ChatApiThrowable && exception.isMissing()) {
            chatState.endChat(ChatStateEvent.AGENT_END_CHAT)
            true
        } else {
            BeaconLogger.warn(exception, "Ignored Error ${exception.message}")
            false
        }
    }

    suspend fun handleError(it: Throwable) {
        when (it) {
            is ChatApiThrowable -> {
                if (it.isMissing()) {
                    chatState.endChat(ChatStateEvent.AGENT_END_CHAT)
                } else {
                    handleGeneralErrorWithHelpBot()
                }
            }
            is IOException -> handleGeneralErrorWithHelpBot()
        }
    }
}
