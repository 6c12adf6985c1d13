/*
 * Binding for the article_rating layout and its included feedback section. The rating content,
 * title, positive and negative buttons, two Lottie animations and the touch overlay are found by
 * id. The include is bound as its own ArticleRatingFeedbackBinding, reached through
 * feedbackInclude.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import androidx.core.view.ViewCompat
import android.view.ViewGroup
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.melvinia.beacon.ui.R

/** The binding of layout article_rating, with its included article_rating_feedback. */
internal class ArticleRatingBinding(
    val root: View,
    val ratingViewContent: View,
    val ratingTitle: TextView,
    val btnPositiveRating: View,
    val btnNegativeRating: View,
    val positiveLottieRatingAnimation: LottieAnimationView,
    val negativeLottieRatingAnimation: LottieAnimationView,
    val touchOverlay: View,
    val feedbackInclude: ArticleRatingFeedbackBinding
) {
    companion object {
        /**
         * This is the same pattern as the other bindings: the layout is inflated unattached with
         * parent's layout params, then added only when attachToParent is true and parent is not
         * null.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ArticleRatingBinding {
            val root = inflater.inflate(R.layout.article_rating, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The include is found by its include id, feedback_include, and then searched for
         * feedback_text. Renaming either id makes requireViewById throw while binding.
         */
        fun bind(view: View) = ArticleRatingBinding(
            view,
            ViewCompat.requireViewById(view, R.id.rating_view_content),
            ViewCompat.requireViewById(view, R.id.rating_title),
            ViewCompat.requireViewById(view, R.id.btn_positive_rating),
            ViewCompat.requireViewById(view, R.id.btn_negative_rating),
            ViewCompat.requireViewById(view, R.id.positive_lottie_rating_animation),
            ViewCompat.requireViewById(view, R.id.negative_lottie_rating_animation),
            ViewCompat.requireViewById(view, R.id.touch_overlay),
            ArticleRatingFeedbackBinding.bind(ViewCompat.requireViewById(view, R.id.feedback_include))
        )
    }
}

/** The binding of layout article_rating_feedback. */
internal class ArticleRatingFeedbackBinding(val root: View, val feedbackText: TextView) {
    /**
     * view must be the included layout's root, not the whole article_rating view, because only
     * feedback_text is looked up inside it.
     */
    companion object {
        fun bind(view: View) = ArticleRatingFeedbackBinding(view, ViewCompat.requireViewById(view, R.id.feedback_text))
    }
}
