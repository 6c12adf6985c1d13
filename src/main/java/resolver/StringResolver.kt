/*
 * Looks up each view text by resource id through the given Context, so the text follows that
 * context's locale and configuration. One method also formats an error message from a throwable.
 */
package resolver

import android.content.Context
import com.melvinia.beacon.ui.R

/** The texts of the library's views, from its string resources. */
internal class StringResolver(private val context: Context) {
    fun ratingQuestion(): String = context.getString(R.string.hs_beacon_rating_question)
    fun feedbackQuestion(): String = context.getString(R.string.hs_beacon_rating_feedback_question)
    fun answersSearchHint(): String = context.getString(R.string.hs_beacon_answers_search_hint)
    fun answersErrorTitle(): String = context.getString(R.string.hs_beacon_answers_error_title)
    fun generalErrorMessage(): String = context.getString(R.string.hs_beacon_general_error_message)
    fun noResultsMessage(): String = context.getString(R.string.hs_beacon_no_results_message)
    fun noResultsContactPrompt(): String = context.getString(R.string.hs_beacon_no_results_contact_prompt)
    fun getInTouchLabel(): String = context.getString(R.string.hs_beacon_get_in_touch)
    fun misconfigurationErrorTitle(): String = context.getString(R.string.hs_beacon_misconfiguration_error_title)
    fun misconfigurationErrorMessage(): String = context.getString(R.string.hs_beacon_misconfiguration_error_message)
    fun articleErrorTitle(): String = context.getString(R.string.hs_beacon_article_error_title)
    fun defaultErrorActionText(): String = context.getString(R.string.hs_beacon_error_action_retry)
    /**
     * Fills the format argument with the throwable's message, or with its simple class name when
     * the message is null; for example, IllegalStateException() with no message gives
     * "IllegalStateException".
     */
    fun errorMessage(throwable: Throwable): String =
        context.getString(R.string.hs_beacon_view_state_error_message, throwable.message ?: throwable.javaClass.simpleName)
}
