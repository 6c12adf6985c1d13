/*
 * Drives an AnswersView inside a Robolectric activity through its search field, article list,
 * message view and paging, and records every callback it fires so each test can compare what the
 * view asked for with what it showed. The four listeners set in init append to searches (query and
 * page) or to events (a marker string or the clicked article). Tests act on the view and then read
 * both lists. rows() lays the view out again before reading the recycler's children, because new
 * adapter items become child views only after a layout pass. The last test builds its own
 * RecyclerView to drive PaginationScrollListener directly.
 */
package com.melvinia.beacon.internal.presentation

import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.presentation.ui.home.AnswersView
import com.melvinia.beacon.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import paging.PaginationScrollListener
import views.SearchEditText

@RunWith(RobolectricTestRunner::class)
class AnswersViewTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts with a fresh activity,
     * view and recording lists. The field order matters: activity must exist before view reads
     * activity.themed.
     */
    private val activity = startViews()
    private val view = AnswersView(activity.themed)
    private val searches = mutableListOf<Pair<String, Int>>()
    private val events = mutableListOf<Any>()
    /**
     * These getters look the view up again on each access, and requireViewById throws if the id is
     * not in the inflated layout.
     */
    private val search get() = view.requireViewById<SearchEditText>(R.id.answers_search_view)
    private val list get() = view.requireViewById<RecyclerView>(R.id.answers_article_recycler)
    private val message get() = view.requireViewById<View>(R.id.answers_message_view)

    /**
     * The listeners are wired before any test touches the view, so the assertions can expect every
     * search and click from the first action on.
     */
    init {
        view.setListeners(
            onSearch = { query, page -> searches += query to page },
            onSearchTextCleared = { events += "cleared" },
            articleClick = { events += it },
            getInTouchClick = { events += "contact" }
        )
        activity.showView(view)
    }

    private fun rows(): List<String> {
        activity.showView(view)
        // Every child is cast to TextView, so a row of any other view type fails with
        // ClassCastException. Only rows that are laid out inside the 800-pixel height are counted.
        return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun searchesListsPagesAndClears() {
        search.setText("kotlin")
        // The IME search action on the typed text reports the query with page 1.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(listOf("kotlin" to 1), searches)

        view.search("kotlin")
        // Index 2 of compoundDrawablesRelative is the end drawable, which is the clear button once
        // the field holds text.
        assertTrue("clear button", search.compoundDrawablesRelative[2] != null)
        // Two rows cannot fill the 800-pixel list, so the view asks for the next page on its own.
        // The assertion below expects exactly one extra request, for page 2 of the same query.
        view.showArticles(listOf("Article A", "Article B"), animate = false)
        assertEquals(listOf("Article A", "Article B"), rows())
        assertEquals("the short list asks for page 2", listOf("kotlin" to 1, "kotlin" to 2), searches)
        // The second row's click passes that row's article to articleClick.
        list.getChildAt(1).performClick()
        assertEquals(listOf<Any>("Article B"), events)

        view.showPagedArticles(listOf("Last"), showLoadingSpinner = false, showMessageFooter = false, animate = false)
        rows()
        // The new paged result replaces the old rows instead of adding to them. The expected
        // request after it is page 2 again, not 3, so paging restarts for the new list.
        view.showPagedArticles(listOf("New A", "New B"), showLoadingSpinner = true, showMessageFooter = false, animate = false)
        assertEquals(listOf("New A", "New B"), rows())
        assertEquals("a new paged search pages again", listOf("kotlin" to 1, "kotlin" to 2, "kotlin" to 2), searches)

        // An ACTION_UP at one pixel from the right edge lands on the end drawable. It empties the
        // field and fires onSearchTextCleared without a preceding ACTION_DOWN.
        search.touch(MotionEvent.ACTION_UP, x = search.width - 1f)
        assertEquals("", search.text.toString())
        assertEquals(listOf<Any>("Article B", "cleared"), events)
    }

    @Test
    fun messageFooterIsAddedAndRemoved() {
        view.showArticles(listOf("A"), animate = false)
        // With showMessageFooter set, the footer becomes a third row after the appended article.
        view.appendArticles(listOf("B"), showLoadingSpinner = false, showMessageFooter = true)
        assertEquals(listOf("A", "B", "Still need help? Contact us"), rows())
        list.getChildAt(2).performClick()
        assertEquals(listOf<Any>("contact"), events)
        // hideFooter removes only the footer row and leaves both articles in place.
        view.hideFooter()
        assertEquals(listOf("A", "B"), rows())
    }

    @Test
    fun noResultsAndErrorOfferTheirActions() {
        view.showNoResults(hasContact = true) { events += "ask" }
        // The main looper clock is advanced one second so that posted or delayed work runs before
        // the list's visibility is checked.
        idle(1000)
        assertEquals(View.GONE, list.visibility)
        assertEquals(
            "No results found. Try other words, or get in touch",
            message.requireViewById<TextView>(R.id.tv_error_detail).text.toString()
        )
        // This click runs the "ask" action. After showError the same button runs "retry" instead,
        // and the final assertion checks both in order.
        message.requireViewById<Button>(R.id.error_action_button).performClick()

        view.showError { events += "retry" }
        assertEquals(View.VISIBLE, message.visibility)
        assertEquals("Answers", message.requireViewById<TextView>(R.id.tv_error_title).text.toString())
        message.requireViewById<Button>(R.id.error_action_button).performClick()
        assertEquals(listOf<Any>("ask", "retry"), events)
    }

    @Test
    fun pagingAsksForTheNextPageUnlessLoadingOrDisabled() {
        val pages = mutableListOf<Int>()
        val layoutManager = LinearLayoutManager(activity)
        // The listener is never added to the recycler. Each scroll comes only from the direct
        // onScrolled calls below.
        val listener = object : PaginationScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                pages += page
            }
        }
        val recycler = RecyclerView(activity).apply {
            this.layoutManager = layoutManager
            adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                // Two empty item views fit on screen with room to spare, so the last item is
                // visible and the first scroll asks for page 2.
                override fun getItemCount() = 2
                override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int) =
                    object : RecyclerView.ViewHolder(View(parent.context)) {}
                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
            }
        }
        activity.showView(recycler)

        listener.onScrolled(recycler, 0, 10)
        // The first request is still loading, so a second scroll adds no page.
        listener.onScrolled(recycler, 0, 10)
        assertEquals("loading: no second request", listOf(2), pages)
        listener.setLoaded()
        // setLoaded would allow the next request, but disablePaging blocks it. After enablePaging
        // the counter continues at 3 rather than starting over.
        listener.disablePaging()
        listener.onScrolled(recycler, 0, 10)
        assertEquals("disabled", listOf(2), pages)
        listener.enablePaging()
        listener.onScrolled(recycler, 0, 10)
        assertEquals(listOf(2, 3), pages)
    }
}
