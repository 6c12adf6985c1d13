package paging

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Asks for the next page when the list scrolls within [THRESHOLD] rows of its end, unless a page
 * is loading or paging is off. A shrunken list (a new search) starts over at page 1.
 */
internal abstract class PaginationScrollListener(
    private val layoutManager: LinearLayoutManager
) : RecyclerView.OnScrollListener() {

    private var page = 1
    private var previousTotal = 0
    private var loading = false
    private var enabled = true

    abstract fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView)

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val total = layoutManager.itemCount
        if (total < previousTotal) page = 1
        previousTotal = total
        if (!enabled || loading || total == 0) return
        if (layoutManager.findLastVisibleItemPosition() + THRESHOLD >= total) {
            loading = true
            page++
            onLoadMore(page, total, recyclerView)
        }
    }

    fun setLoaded() {
        loading = false
    }

    fun disablePaging() {
        enabled = false
    }

    /** Turns paging on and ends the running load, so the next page can be asked for. */
    fun enablePaging() {
        enabled = true
        loading = false
    }

    private companion object {
        const val THRESHOLD = 3
    }
}
