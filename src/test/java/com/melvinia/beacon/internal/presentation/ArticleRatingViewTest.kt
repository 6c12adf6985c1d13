/*
 * Exercises ArticleRatingView's press-and-hold rating buttons and their Lottie animations, then
 * the thanks panel, dismissal, and the feedback dialog that follows a negative rating. Each test
 * binds the view with RatingViewClicks whose four callbacks record a marker in events. It then
 * sends touches and advances the main looper by fixed amounts so animations reach their end before
 * progress and callbacks are checked. The feedback dialog is found through Robolectric's
 * ShadowDialog.
 */
package com.melvinia.beacon.internal.presentation

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import com.melvinia.beacon.internal.presentation.ui.article.rating.ArticleRatingView
import com.melvinia.beacon.internal.presentation.ui.article.rating.ArticleRatingView.RatingViewClicks
import com.melvinia.beacon.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ArticleRatingViewTest {
    private val activity = startViews()
    private val view = ArticleRatingView(activity.themed)
    private val events = mutableListOf<String>()
    private val clicks = RatingViewClicks(
        positiveClick = { events += "positive" },
        negativeClick = { events += "negative" },
        onSearchClick = { events += "search" },
        onTalkClick = { events += "talk" }
    )

    private fun lottie(id: Int) = view.requireViewById<LottieAnimationView>(id)
    private fun button(id: Int) = view.requireViewById<View>(id)
    /**
     * Bounds in window coordinates: a 100 by 40 view at window position (10, 20) gives Rect(10,
     * 20, 110, 60).
     */
    private fun inWindow(id: Int) = button(id).let { v ->
        IntArray(2).also(v::getLocationInWindow).let { (x, y) -> Rect(x, y, x + v.width, y + v.height) }
    }

    private fun bindAndShow(docsOnly: Boolean) {
        view.bind(docsOnly, clicks)
        view.visibility = View.VISIBLE
        activity.showView(view)
        // Polls at most 100 times with 10 ms steps, about one second of looper time, and stops
        // idling once the negative animation's composition has loaded. If it never loads, the test
        // goes on and the progress assertions fail later. Only the negative animation is checked.
        repeat(100) { if (lottie(R.id.negative_lottie_rating_animation).composition == null) idle(10) }
    }

    @Test
    fun ratingPlaysClicksThanksAndDismisses() {
        bindAndShow(docsOnly = false)
        view.bindText()
        assertEquals("Was this article helpful?", view.requireViewById<android.widget.TextView>(R.id.rating_title).text)
        activity.showView(view)
        val title = inWindow(R.id.rating_title)
        val feedback = inWindow(R.id.feedback_text)
        // The title must have a non-zero area and must not intersect the feedback text once the
        // real text is bound and laid out.
        assertFalse("$title overlaps $feedback", title.isEmpty || Rect.intersects(title, feedback))

        button(R.id.btn_positive_rating).touch(MotionEvent.ACTION_DOWN)
        // A DOWN then an UP on the positive button counts as a click. After two seconds the
        // animation has played to progress 1 and positiveClick has fired once.
        button(R.id.btn_positive_rating).touch(MotionEvent.ACTION_UP)
        assertTrue(view.isAnimating())
        idle(2000)
        assertEquals(1f, lottie(R.id.positive_lottie_rating_animation).progress)
        assertEquals(listOf("positive"), events)

        view.showThanksFeedback()
        idle(1000)
        assertEquals(View.VISIBLE, view.requireViewById<View>(R.id.feedback_include).visibility)
        assertEquals(View.GONE, view.requireViewById<View>(R.id.rating_view_content).visibility)
        var dismissed = false
        // The dismiss callback runs only after the dismissal finishes, which the three-second idle
        // allows for, and the view ends up GONE.
        view.dismiss { dismissed = true }
        idle(3000)
        assertTrue(dismissed)
        assertEquals(View.GONE, view.visibility)
    }

    @Test
    fun touchMovedAwayAfterTheHoldRevertsWithoutClick() {
        bindAndShow(docsOnly = false)
        val positive = button(R.id.btn_positive_rating)
        positive.touch(MotionEvent.ACTION_DOWN)
        // Holding for 800 ms advances the animation while the finger is down, past 0.3 progress.
        idle(800)
        val held = lottie(R.id.positive_lottie_rating_animation).progress
        assertTrue("held at $held", held > 0.3f)
        // The test treats x = 200 as outside the button. Releasing there rewinds the animation to
        // 0 and fires no callback.
        positive.touch(MotionEvent.ACTION_MOVE, x = 200f)
        positive.touch(MotionEvent.ACTION_UP, x = 200f)
        idle(2000)
        assertEquals(0f, lottie(R.id.positive_lottie_rating_animation).progress)
        assertFalse(view.isAnimating())
        assertEquals(emptyList<String>(), events)
    }

    @Test
    fun negativeRatingAsksForFeedbackUnlessDocsOnly() {
        // In docs-only mode a negative rating shows no dialog, and a dismiss call still completes
        // after the negative animation.
        bindAndShow(docsOnly = true)
        button(R.id.btn_negative_rating).touch(MotionEvent.ACTION_DOWN)
        button(R.id.btn_negative_rating).touch(MotionEvent.ACTION_UP)
        var dismissed = false
        view.dismiss { dismissed = true }
        idle(3000)
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue("dismissed after the negative animation", dismissed)
        assertEquals(View.GONE, view.visibility)

        bindAndShow(docsOnly = false)
        button(R.id.btn_negative_rating).touch(MotionEvent.ACTION_DOWN)
        button(R.id.btn_negative_rating).touch(MotionEvent.ACTION_UP)
        idle(2000)
        // Without docs-only the negative rating opens the feedback dialog. Its search entry closes
        // the dialog and fires onSearchClick, and negativeClick has fired in both modes.
        ShadowDialog.getLatestDialog().requireViewById<View>(R.id.feedback_search).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(listOf("negative", "negative", "search"), events)
    }
}
