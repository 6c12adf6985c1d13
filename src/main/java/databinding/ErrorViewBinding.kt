/*
 * Binding for the error_view layout: its title, detail, icon and action button are found by id and
 * kept as fields. The layout's views are inflated into a given parent, and that parent serves as
 * the binding's root.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import androidx.core.view.ViewCompat
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.melvinia.beacon.ui.R

/** The binding of layout error_view (a merge layout: its root is the parent it joins). */
internal class ErrorViewBinding(
    val root: View,
    val tvErrorTitle: TextView,
    val tvErrorDetail: TextView,
    val ivErrorIcon: ImageView,
    val errorActionButton: Button
) {
    companion object {
        /**
         * The lookup runs on parent, so the views are found only if inflation placed them inside
         * it. That requires attachToParent to be true, and parent cannot be null here.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup, attachToParent: Boolean): ErrorViewBinding {
            inflater.inflate(R.layout.error_view, parent, attachToParent)
            return bind(parent)
        }

        fun bind(view: View) = ErrorViewBinding(
            view,
            ViewCompat.requireViewById(view, R.id.tv_error_title),
            ViewCompat.requireViewById(view, R.id.tv_error_detail),
            ViewCompat.requireViewById(view, R.id.iv_error_icon),
            ViewCompat.requireViewById(view, R.id.error_action_button)
        )
    }
}
