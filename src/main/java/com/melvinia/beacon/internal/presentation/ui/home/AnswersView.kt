/*
 * Displays the article search screen as a custom LinearLayout: a search field, a paged article
 * list with a skeleton loader, and a message view for errors and empty results. setListeners must
 * run before any other public method, because it creates the adapter, the pagination scroll
 * listener and the skeleton helper, which are lateinit. A typical flow is that search() shows the
 * skeleton, then showArticles or showPagedArticles replaces the list, appendArticles adds further
 * pages, and showError or showNoResults swaps the list for the message view. The field
 * pendingArticles links the delayed add in showArticles to finishLoading and clearArticles, which
 * cancel it.
 */
package com.melvinia.beacon.internal.presentation.ui.home

import android.content.Context
import android.util.AttributeSet
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import articles.ArticleListAdapter
import com.melvinia.beacon.internal.presentation.common.widget.ErrorView.ErrorAction
import com.melvinia.beacon.internal.presentation.common.widget.ErrorView.ErrorType
import com.melvinia.beacon.internal.presentation.common.widget.ListPaddingDecoration
import com.melvinia.beacon.internal.presentation.common.widget.recyclerview.SkeletonLoadingHelper
import com.melvinia.beacon.ui.R
import databinding.AnswersBinding
import di.BeaconKoinComponent
import extensions.animateGone
import extensions.applyColors
import extensions.closeKeyboard
import extensions.gone
import extensions.load
import extensions.scaleIn
import extensions.setOnFocusChangedListener
import extensions.setSearchOnAction
import extensions.showClearButton
import extensions.visible
import org.koin.core.component.inject
import paging.PaginationScrollListener
import resources.BeaconColors
import resolver.StringResolver
import utils.layoutInflater

internal class AnswersView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), BeaconKoinComponent {

    private val stringResolver by inject<StringResolver>()
    private val colors by inject<BeaconColors>()

    private lateinit var articleAdapter: ArticleListAdapter

    private lateinit var moreItemsScrollListener: PaginationScrollListener

    private val binding = AnswersBinding.inflate(layoutInflater, this, true)
    private lateinit var skeletonLoadingHelper: SkeletonLoadingHelper

    /** The delayed add of animated results, dropped when other results or states replace them. */
    private var pendingArticles: Runnable? = null

    private companion object {
        const val SEARCH_ANIM_DELAY = 300L
    }

    /**
     * Runs after the view's XML is inflated. The hint and search colors are applied here and
     * applied again by later show calls.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        updateSearchHint()
        applySearchColors()
    }

    private fun applySearchColors() {
        binding.answersAppbarSearchContainer.load(colors)
    }

    private fun setupSearchView(onSearch: (query: String, page: Int) -> Unit) {
        binding.answersSearchView.run {
            // The cursor is only shown while the search field has focus
            setCursorVisible(false)

            // Submitting from the keyboard always passes page 1, so a typed query restarts from
            // the first page rather than continuing the paging listener's count.
            setSearchOnAction(EditorInfo.IME_ACTION_SEARCH, true) {
                onSearch(binding.answersSearchView.text.toString(), 1)
                binding.answersSearchView.closeKeyboard()
            }

            setOnFocusChangedListener { hasFocus ->
                binding.answersSearchView.setCursorVisible(hasFocus)
            }
        }
    }

    /**
     * The skeleton is hidden only when results arrived, but the scroll listener is always marked
     * loaded so later pages can be requested. Results still waiting to be added are dropped.
     */
    private fun finishLoading(hasResults: Boolean = true) {
        binding.answersArticleRecycler.removeCallbacks(pendingArticles)
        if (hasResults) {
            skeletonLoadingHelper.hide()
        }
        moreItemsScrollListener.setLoaded()
    }

    private fun updateSearchHint() {
        binding.answersSearchView.setHint(stringResolver.answersSearchHint())
    }

    /**
     * The delayed add is cancelled before the reset. Otherwise an animated showArticles still
     * waiting could refill the list after it was cleared.
     */
    fun clearArticles() {
        binding.answersArticleRecycler.removeCallbacks(pendingArticles)
        articleAdapter.reset()
    }

    fun hideFooter() {
        articleAdapter.toggleFooter(add = false)
    }

    /**
     * Only prepares the UI for a search (text, clear button, skeleton). It never calls onSearch,
     * so the caller starts the actual request.
     */
    fun search(keyword: String) {
        applySearchColors()

        binding.answersSearchView.run {
            setText(keyword)
            showClearButton()
            visible()
        }

        skeletonLoadingHelper.show()

        binding.answersArticleRecycler.visible()
        binding.answersMessageView.gone()
    }

    fun showArticles(articles: List<Any>, animate: Boolean) {
        applySearchColors()
        updateSearchHint()

        binding.answersArticleRecycler.visible()
        binding.answersMessageView.gone()

        // Hides the skeleton only if it is showing. Because it also cancels any earlier delayed
        // add, results from a previous call cannot land after the clear on the next line.
        finishLoading(skeletonLoadingHelper.isShowing)
        articleAdapter.clear()

        // With animation, the items are added 400 ms after the call (SEARCH_ANIM_DELAY 300 + 100).
        // That is 100 ms after the search field starts scaling in, and scheduleLayoutAnimation
        // makes the new rows play the fade-in layout animation.
        if (animate) {
            binding.answersSearchView.scaleIn(duration = 300L, startDelay = SEARCH_ANIM_DELAY)
            pendingArticles = Runnable {
                articleAdapter.addItems(articles)
                binding.answersArticleRecycler.scheduleLayoutAnimation()
            }
            binding.answersArticleRecycler.postDelayed(pendingArticles, SEARCH_ANIM_DELAY + 100L)
        } else {
            binding.answersSearchView.visible()
            articleAdapter.addItems(articles)
        }
    }

    fun appendArticles(articles: List<Any>, showLoadingSpinner: Boolean, showMessageFooter: Boolean) {
        // Adds the footer when showMessageFooter is true and removes it otherwise, so each
        // appended page decides the footer again.
        articleAdapter.toggleFooter(showMessageFooter)

        // When no loading spinner is wanted, no further pages are expected, so the scroll listener
        // stops requesting them. Otherwise paging is turned back on for the next scroll.
        if (!showLoadingSpinner) {
            moreItemsScrollListener.disablePaging()
        } else {
            moreItemsScrollListener.enablePaging()
        }

        articleAdapter.addItems(articles)
    }

    fun showPagedArticles(
        articles: List<Any>,
        showLoadingSpinner: Boolean,
        showMessageFooter: Boolean,
        animate: Boolean
    ) {
        applySearchColors()

        binding.answersMessageView.gone()
        if (animate) {
            binding.answersSearchView.scaleIn(duration = 300L, startDelay = SEARCH_ANIM_DELAY)
        } else {
            binding.answersSearchView.visible()
        }
        binding.answersArticleRecycler.visible()

        // Runs before the clear for the same reason as in showArticles, cancelling a pending
        // delayed add. Unlike showArticles, the items here are added at once even when animate is
        // true; only the search field animates.
        finishLoading(skeletonLoadingHelper.isShowing)
        articleAdapter.clear()

        // The message footer is shown only on the last page. As in appendArticles, paging is
        // switched back on when more pages are expected.
        if (!showLoadingSpinner) {
            moreItemsScrollListener.disablePaging()
            if (showMessageFooter) {
                articleAdapter.showMessageFooter()
            }
        } else {
            moreItemsScrollListener.enablePaging()
        }

        articleAdapter.addItems(articles)
    }

    fun showError(retry: () -> Unit) {
        binding.answersArticleRecycler.gone()

        // Uses the default hasResults = true, so the skeleton is always hidden before the error
        // message replaces the list.
        finishLoading()
        binding.answersMessageView.setErrorType(
            ErrorType.GeneralError(
                title = stringResolver.answersErrorTitle(),
                description = stringResolver.generalErrorMessage(),
                errorAction = ErrorAction(
                    onButtonClick = { retry() }
                )
            )
        ).visible()
    }

    fun setListeners(
        onSearch: (query: String, page: Int) -> Unit,
        onSearchTextCleared: () -> Unit,
        articleClick: (Any) -> Unit,
        getInTouchClick: () -> Unit
    ) {
        setupSearchView(onSearch)

        val layoutManager = LinearLayoutManager(context)
        // The page number comes from the listener. A blank search field sends no request, so
        // scrolling after the text is cleared loads nothing.
        moreItemsScrollListener = object : PaginationScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                val search = binding.answersSearchView.text.toString()
                if (search.isNotBlank()) {
                    onSearch(search, page)
                }
            }
        }

        articleAdapter = ArticleListAdapter(
            onArticleClick = articleClick,
            onContactUsClick = getInTouchClick
        )
        // The recycler is given the same layoutManager instance that the scroll listener was built
        // with.
        binding.answersArticleRecycler.run {
            adapter = articleAdapter
            setLayoutManager(layoutManager)
            addItemDecoration(
                ListPaddingDecoration(
                    context,
                    interItemSpacingResId = R.dimen.hs_beacon_card_list_item_gap,
                    topSpacingResId = R.dimen.hs_beacon_card_list_first_item_top_margin,
                    bottomSpacingResId = R.dimen.hs_beacon_card_list_last_item_bottom_margin
                )
            )
            applyColors(colors)
            addOnScrollListener(moreItemsScrollListener)
            layoutAnimation = AnimationUtils.loadLayoutAnimation(
                context,
                R.anim.hs_beacon_layout_animation_fade_in_and_move_up
            )
        }

        // Wraps the recycler after its adapter and layout manager are set. search() and the show
        // methods rely on this helper existing.
        skeletonLoadingHelper = SkeletonLoadingHelper(binding.answersArticleRecycler)

        // Clearing the text only reports to the caller; the list and message view are left as they
        // are until another show method runs.
        binding.answersSearchView.setOnClearListener { onSearchTextCleared() }
    }

    /**
     * The list is emptied and faded out, then the message view scales in after a 500 ms delay.
     * finishLoading() hides the skeleton and marks loading done, so the view does not stay in a
     * loading state.
     */
    fun showNoResults(hasContact: Boolean, gotoAsk: () -> Unit) {
        applySearchColors()

        binding.answersSearchView.visible()
        articleAdapter.clear()
        binding.answersArticleRecycler.animateGone()

        finishLoading()

        // When contact is possible, the description joins three strings with single spaces, and
        // the get-in-touch label doubles as the button text that calls gotoAsk. Without contact,
        // no button action is set.
        val errorType = if (hasContact) {
            ErrorType.NoResults(
                title = stringResolver.answersErrorTitle(),
                description = "${stringResolver.noResultsMessage()} ${stringResolver.noResultsContactPrompt()} ${stringResolver.getInTouchLabel()}",
                errorAction = ErrorAction(
                    buttonText = stringResolver.getInTouchLabel(),
                    onButtonClick = { gotoAsk() }
                )
            )
        } else {
            ErrorType.NoResults(
                title = stringResolver.answersErrorTitle(),
                description = stringResolver.noResultsMessage()
            )
        }

        binding.answersMessageView
            .setErrorType(errorType)
            .scaleIn(startDelay = 500)
    }
}
