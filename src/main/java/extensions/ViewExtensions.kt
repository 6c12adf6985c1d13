package extensions

import android.content.res.ColorStateList
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EdgeEffect
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.ui.R
import resolver.ColorResolver
import resources.BeaconColors
import views.SearchEditText
import views.animateFade

internal fun View.show() {
    visibility = View.VISIBLE
}

internal fun View.hide() {
    visibility = View.GONE
}

internal fun View.visible() = show()

internal fun View.gone() = hide()

internal fun View.setVisible(visible: Boolean) = if (visible) show() else hide()

/** Fades the view out, then removes it from the layout. */
internal fun View.animateGone() {
    animateFade()
}

/** Shows the view growing from nothing to its full size after [startDelay]. */
internal fun View.scaleIn(duration: Long = 300L, startDelay: Long = 0L) {
    scaleX = 0f
    scaleY = 0f
    show()
    animate().scaleX(1f).scaleY(1f).setDuration(duration).setStartDelay(startDelay)
}

internal fun View.load(colors: BeaconColors) {
    setBackgroundColor(colors.primary)
}

/** Tints the list's overscroll glow with the brand colour. */
internal fun RecyclerView.applyColors(colors: BeaconColors) {
    edgeEffectFactory = object : RecyclerView.EdgeEffectFactory() {
        override fun createEdgeEffect(view: RecyclerView, direction: Int) =
            EdgeEffect(view.context).apply { color = colors.primary }
    }
}

internal fun View.closeKeyboard() {
    context.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(windowToken, 0)
}

internal fun View.setOnFocusChangedListener(onFocusChanged: (hasFocus: Boolean) -> Unit) {
    setOnFocusChangeListener { _, hasFocus -> onFocusChanged(hasFocus) }
}

/** Runs [onAction] when the keyboard's [actionId] is pressed; [consume] tells if that ends the action. */
internal fun TextView.setSearchOnAction(actionId: Int, consume: Boolean, onAction: () -> Unit) {
    setOnEditorActionListener { _, id, _ ->
        if (id == actionId) {
            onAction()
            consume
        } else {
            false
        }
    }
}

internal fun SearchEditText.showClearButton() {
    setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.hs_beacon_ic_clear, 0)
}

/** Colours the field's outline and hint with the error colour, or back with the input colour. */
internal fun TextInputLayout.setInputErrorState(isError: Boolean, colors: ColorResolver) {
    val color = if (isError) colors.errorColor() else colors.inputColor()
    boxStrokeColor = color
    hintTextColor = ColorStateList.valueOf(color)
}
