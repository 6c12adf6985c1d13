/*
 * Checks that ErrorView fills its title, detail, icon and action button from each ErrorType, and
 * that the button runs the action of the type set last. shown() sets a type and reads back these
 * four items as a user would see them. Robolectric's shadowOf gives the resource id a drawable was
 * created from, so icons are compared by id.
 */
package com.melvinia.beacon.internal.presentation

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.melvinia.beacon.internal.presentation.common.widget.ErrorView
import com.melvinia.beacon.internal.presentation.common.widget.ErrorView.ErrorAction
import com.melvinia.beacon.internal.presentation.common.widget.ErrorView.ErrorType
import com.melvinia.beacon.ui.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ErrorViewTest {
    private val activity = startViews()
    private val view = ErrorView(activity.themed)
    /**
     * Counts button clicks across all the actions the test hands out.
     */
    private var clicks = 0

    /** Title (null when hidden), detail, icon and button label (null when hidden) on screen. */
    private fun shown(type: ErrorType): List<Any?> {
        view.setErrorType(type)
        val title = view.requireViewById<TextView>(R.id.tv_error_title)
        val button = view.requireViewById<Button>(R.id.error_action_button)
        val icon = view.requireViewById<ImageView>(R.id.iv_error_icon).drawable
        return listOf(
            title.text.toString().takeIf { title.visibility == View.VISIBLE },
            view.requireViewById<TextView>(R.id.tv_error_detail).text.toString(),
            shadowOf(icon).createdFromResId,
            button.text.toString().takeIf { button.visibility == View.VISIBLE }
        )
    }

    @Test
    fun eachErrorTypeShowsItsTextsIconAndButton() {
        val action = ErrorAction(onButtonClick = { clicks++ })
        // The misconfiguration type brings its own texts and shows no button.
        assertEquals(
            listOf("Not set up", "This help centre is not set up yet.", R.drawable.hs_beacon_ic_config_error, null),
            shown(ErrorType.MisconfigurationError)
        )
        assertEquals(
            listOf("Answers", "None", R.drawable.hs_beacon_ic_search_empty, "Ask"),
            shown(ErrorType.NoResults("Answers", "None", ErrorAction("Ask") { clicks++ }))
        )
        assertEquals(
            listOf("Article unavailable", "Gone", R.drawable.hs_beacon_ic_article_error, "Try again"),
            shown(ErrorType.ArticleDetailError("Gone", action))
        )
        assertEquals(
            listOf("Oops", "Failed", R.drawable.hs_beacon_error_blocks, null),
            shown(ErrorType.GeneralError("Oops", "Failed"))
        )
        // This type hides the title and puts the exception's message into the detail text.
        assertEquals(
            listOf(null, "Something went wrong: offline", R.drawable.hs_beacon_error_blocks, "Try again"),
            shown(ErrorType.BeaconViewStateError(IllegalStateException("offline"), action))
        )
        // The last type set carries action, so one click raises clicks to exactly 1. The earlier
        // NoResults action was replaced and never ran.
        view.requireViewById<Button>(R.id.error_action_button).performClick()
        assertEquals(1, clicks)
    }
}
