/*
 * Feeds a RecyclerView with plain TextView rows. Each article row shows the item's toString() text
 * and passes the item to onArticleClick. When footer is set, one extra row after all articles
 * calls onContactUsClick. Rows are told apart by position alone: positions below items.size are
 * articles, and the position just past them is the footer. Every change sends its own notify call,
 * so only the touched rows animate.
 */
package articles

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.ui.R

/** The article list: one row per article showing its text, then the optional contact-us footer. */
internal class ArticleListAdapter(
    private val onArticleClick: (Any) -> Unit,
    private val onContactUsClick: () -> Unit
) : RecyclerView.Adapter<ArticleListAdapter.RowHolder>() {

    private val items = mutableListOf<Any>()
    private var footer = false

    class RowHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    /**
     * With 3 articles and the footer on this gives 4, and the footer then sits at position 3,
     * which is items.size.
     */
    override fun getItemCount() = items.size + if (footer) 1 else 0

    override fun getItemViewType(position: Int) = if (position < items.size) ARTICLE else FOOTER

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(
        TextView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // The footer's text and click listener are set here, once per holder, because
            // onBindViewHolder binds nothing for the footer position.
            if (viewType == FOOTER) {
                setText(R.string.hs_beacon_message_footer)
                setOnClickListener { onContactUsClick() }
            }
        }
    )

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        if (position < items.size) {
            val item = items[position]
            holder.text.text = item.toString()
            holder.text.setOnClickListener { onArticleClick(item) }
        }
    }

    fun addItems(articles: List<Any>) {
        items.addAll(articles)
        // The new rows start where the old list ended: with 5 held and 3 added, items.size becomes
        // 8 and rows 5 to 7 are reported inserted.
        notifyItemRangeInserted(items.size - articles.size, articles.size)
    }

    /** Removes the articles and the footer. */
    fun clear() {
        items.clear()
        footer = false
        notifyDataSetChanged()
    }

    fun reset() = clear()

    fun toggleFooter(add: Boolean) {
        // Returning early when nothing changes keeps the insert and remove notices in step with
        // getItemCount, which a repeated insert would break.
        if (add == footer) return
        footer = add
        if (add) notifyItemInserted(items.size) else notifyItemRemoved(items.size)
    }

    fun showMessageFooter() = toggleFooter(add = true)

    private companion object {
        const val ARTICLE = 0
        const val FOOTER = 1
    }
}
