/*
 * Wraps each fixed bot text in a TimelineEvent with a fresh random UUID, the author "Help bot" and
 * the current UTC time, then posts it to ChatState. The new id makes post append the event rather
 * than replace an earlier one.
 */
package state

import com.melvinia.beacon.internal.data.extensions.nowUTCFormattedToApi
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import java.util.UUID

/**
 * The help bot: posts its messages to the chat's timeline.
 */
internal class HelpBot(private val chatState: ChatState) {

    fun sendGeneralError() = say("Sorry, something went wrong. Please try again.")

    fun showAgentLeft(agentName: String) = say("$agentName has left the chat.")

    fun sendInactivityMessage() = say("Are you still there? The chat ends soon without a reply.")

    private fun say(text: String) =
        chatState.post(TimelineEvent(UUID.randomUUID().toString(), AUTHOR, text, nowUTCFormattedToApi()))

    companion object {
        const val AUTHOR = "Help bot"
    }
}
