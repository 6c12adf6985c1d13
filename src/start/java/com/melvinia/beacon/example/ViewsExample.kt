/*
 * The library's views in an activity under Robolectric, with the library started (run by
 * LibraryExample's main): searches AnswersView for the keyword given by -Dkeyword and pages
 * further, shows no results and the error; rates on ArticleRatingView; sets each ErrorType on
 * ErrorView; types into a field watched by FocusBasedEmailTextWatcher. Prints what each shows.
 */
package com.melvinia.beacon.example

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.internal.presentation.common.widget.ErrorView
import com.melvinia.beacon.internal.presentation.common.widget.ErrorView.ErrorAction
import com.melvinia.beacon.internal.presentation.common.widget.ErrorView.ErrorType
import com.melvinia.beacon.internal.presentation.common.widget.FocusBasedEmailTextWatcher
import com.melvinia.beacon.internal.presentation.idle
import com.melvinia.beacon.internal.presentation.showView
import com.melvinia.beacon.internal.presentation.startViews
import com.melvinia.beacon.internal.presentation.themed
import com.melvinia.beacon.internal.presentation.touch
import com.melvinia.beacon.internal.presentation.ui.article.rating.ArticleRatingView
import com.melvinia.beacon.internal.presentation.ui.article.rating.ArticleRatingView.RatingViewClicks
import com.melvinia.beacon.internal.presentation.ui.home.AnswersView
import com.melvinia.beacon.ui.R
import di.BeaconKoin
import extensions.setInputErrorState
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import resolver.ColorResolver

/**
 * Robolectric supplies the Android classes; startViews runs when the class is constructed and
 * gives the one activity in which every section shows its view.
 */
@RunWith(RobolectricTestRunner::class)
class ViewsExample {
    private val keyword = System.getProperty("keyword", "order")
    private val activity = startViews()

    /** The texts of the visible text views under [view], in layout order. */
    private fun shown(view: View): List<String> = when {
        // A view that is gone or invisible adds nothing, and neither does anything under it.
        view.visibility != View.VISIBLE -> emptyList()
        // An EditText is a TextView, so a field's typed text counts too. Blank texts are dropped,
        // so an empty label adds no separator.
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { shown(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Joins the texts with " | " on one indented line, for example "  list: order: article 1 |
     * order: article 2".
     */
    private fun print(what: String, view: View) = println("  $what: ${shown(view).joinToString(" | ")}")

    @Test
    fun run() {
        // Runs the four sections in turn on the same activity, then closes the library's Koin
        // instance.
        answers()
        rating()
        errors()
        email()
        BeaconKoin.koin.close()
    }

    private fun answers() {
        println("AnswersView, search for \"$keyword\" (two articles a page):")
        val view = AnswersView(activity.themed)
        // All five articles match the keyword, so chunked(2) gives the pages [1,2], [3,4] and [5].
        val articles = (1..5).map { "$keyword: article $it" }
        view.setListeners(
            onSearch = { query, page ->
                println("  asked for \"$query\", page $page")
                val items = articles.filter { it.contains(query, ignoreCase = true) }.chunked(2)
                val more = page < items.size
                // As a presenter would, the answer comes after the request.
                view.post {
                    // A query that matches nothing shows no results, page 1 replaces the list and
                    // later pages append. With three pages, page 2 has more true, while page 3 has
                    // more false and gets the message footer.
                    when {
                        items.isEmpty() -> view.showNoResults(hasContact = true) { println("  get in touch") }
                        page == 1 -> view.showArticles(items[0], animate = false)
                        else -> view.appendArticles(items.getOrElse(page - 1) { emptyList() }, more, showMessageFooter = !more)
                    }
                }
            },
            onSearchTextCleared = { println("  search cleared") },
            articleClick = { println("  opened $it") },
            getInTouchClick = { println("  get in touch") }
        )
        activity.showView(view)
        val search = view.requireViewById<EditText>(R.id.answers_search_view)
        search.setText(keyword)
        // onEditorAction runs the field's editor action listener, as if the keyboard's search key
        // were pressed.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        repeat(3) { activity.showView(view) }
        print("list", view)

        // Shows the no-results state directly, with no search, and with a contact action that
        // prints on click.
        view.showNoResults(hasContact = true) { println("  get in touch") }
        idle(1000)
        print("no results, with contact", view)
        view.requireViewById<View>(R.id.error_action_button).performClick()
        view.showNoResults(hasContact = false) { }
        idle(1000)
        print("no results, without contact", view)

        // The retry sends the search action again, so onSearch runs again and the "after retry"
        // print shows its answer.
        view.showError {
            println("  retry")
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        }
        idle(1000)
        print("error", view)
        view.requireViewById<View>(R.id.error_action_button).performClick()
        activity.showView(view)
        print("after retry", view)
    }

    private fun rating() {
        println("ArticleRatingView:")
        val view = ArticleRatingView(activity.themed).apply { bindText() }
        val clicks = RatingViewClicks(
            positiveClick = { println("  rated positive") },
            negativeClick = { println("  rated negative") },
            onSearchClick = { println("  chose search") },
            onTalkClick = { println("  chose talk") }
        )
        // Binds and shows the view afresh, then idles up to 100 rounds for the negative Lottie
        // animation to load and prints the view. It then presses and releases the given button and
        // idles.
        fun rate(button: Int) {
            view.bind(docsOnly = false, clicks)
            view.visibility = View.VISIBLE
            activity.showView(view)
            val lottie = view.requireViewById<LottieAnimationView>(R.id.negative_lottie_rating_animation)
            repeat(100) { if (lottie.composition == null) idle(10) }
            print("shown", view)
            // A press followed by a release, rather than performClick, so the view receives both
            // touch events.
            view.requireViewById<View>(button).touch(MotionEvent.ACTION_DOWN)
            view.requireViewById<View>(button).touch(MotionEvent.ACTION_UP)
            idle(2000)
        }
        rate(R.id.btn_positive_rating)
        view.showThanksFeedback()
        idle(1000)
        print("after a positive rating", view)

        rate(R.id.btn_negative_rating)
        // getLatestDialog returns null if no dialog was shown, which makes the window read fail.
        val dialog = ShadowDialog.getLatestDialog()
        print("feedback dialog", dialog.window!!.decorView)
        // The feedback_talk id is the one that FeedbackDialog wires, where a click runs
        // onTalkClick and then dismisses the dialog.
        dialog.requireViewById<View>(R.id.feedback_talk).performClick()
    }

    private fun errors() {
        println("ErrorView:")
        val view = ErrorView(activity.themed)
        activity.showView(view)
        // One action is shared across the types; NoResults takes only its click handler, under a
        // new label.
        val retry = ErrorAction { println("  button clicked") }
        listOf(
            ErrorType.MisconfigurationError,
            ErrorType.NoResults("Answers", "Nothing found for \"$keyword\"", ErrorAction("Ask us", retry.onButtonClick)),
            ErrorType.ArticleDetailError("The article could not be loaded.", retry),
            ErrorType.GeneralError("Sorry", "The search failed."),
            ErrorType.BeaconViewStateError(IllegalStateException("no connection"), retry)
        ).forEach {
            view.setErrorType(it)
            print(it.javaClass.simpleName, view)
        }
        // Clicks the button of the last state set, the BeaconViewStateError one with retry.
        view.requireViewById<View>(R.id.error_action_button).performClick()
    }

    private fun email() {
        println("FocusBasedEmailTextWatcher:")
        // The field sits inside a TextInputLayout, whose box stroke colour shows the error state.
        val layout = TextInputLayout(activity.themed)
        val field = EditText(activity.themed)
        layout.addView(field)
        activity.showView(layout)
        val colors = ColorResolver(activity)
        field.addTextChangedListener(FocusBasedEmailTextWatcher(field, layout) { println("  validated \"${field.text}\"") })
        field.requestFocus()
        // Each round forces the error state and then sets the text, so the printed result shows
        // whether the new text left the error colour in place. The two texts are an incomplete
        // address and a full one.
        listOf("reader@", "reader@example.com").forEach {
            layout.setInputErrorState(isError = true, colors = colors)
            field.setText(it)
            // Compares the stroke colour with the resolver's error colour; any other colour prints
            // as "no error".
            println("  \"$it\" shows ${if (layout.boxStrokeColor == colors.errorColor()) "the error" else "no error"}")
        }
    }
}
