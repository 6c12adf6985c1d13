/*
 * Hand-written binding for the answers layout. inflate builds the view tree and hands its root to
 * bind. bind finds the search container, search field, article list and message view by id and
 * keeps them as fields.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import androidx.core.view.ViewCompat
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.presentation.common.widget.ErrorView
import com.melvinia.beacon.ui.R
import views.SearchEditText

/** The binding of layout answers. */
internal class AnswersBinding(
    val root: View,
    val answersAppbarSearchContainer: View,
    val answersSearchView: SearchEditText,
    val answersArticleRecycler: RecyclerView,
    val answersMessageView: ErrorView
) {
    companion object {
        /**
         * The root is inflated without attaching, so parent only supplies its layout params, and
         * it is added afterwards when asked. If parent is null and attachToParent is true, the add
         * is skipped.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): AnswersBinding {
            val root = inflater.inflate(R.layout.answers, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * requireViewById throws IllegalArgumentException for a missing id, so a layout change
         * without its matching edit here fails at bind time rather than later as a null.
         */
        fun bind(view: View) = AnswersBinding(
            view,
            ViewCompat.requireViewById(view, R.id.answers_appbar_search_container),
            ViewCompat.requireViewById(view, R.id.answers_search_view),
            ViewCompat.requireViewById(view, R.id.answers_article_recycler),
            ViewCompat.requireViewById(view, R.id.answers_message_view)
        )
    }
}
