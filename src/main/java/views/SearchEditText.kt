/*
 * Intercepts touches over the end compound drawable: releasing there clears the text, removes all
 * compound drawables and calls the clear listener. Touches elsewhere, or with no end drawable, go
 * to the normal EditText handling.
 */
package views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatEditText

/** A search field whose end drawable, when shown, clears the text and tells the clear listener. */
internal class SearchEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatEditText(context, attrs) {

    private var onClear: () -> Unit = {}

    fun setOnClearListener(listener: () -> Unit) {
        onClear = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Index 2 is the end drawable; the hit area is the last totalPaddingEnd pixels of the
        // width.
        if (compoundDrawablesRelative[2] != null && event.x >= width - totalPaddingEnd) {
            if (event.actionMasked == MotionEvent.ACTION_UP) {
                text?.clear()
                setCompoundDrawablesRelative(null, null, null, null)
                onClear()
            }
            // Every event in that area is consumed, not only the release.
            return true
        }
        return super.onTouchEvent(event)
    }
}
