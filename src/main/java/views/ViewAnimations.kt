package views

import android.view.View
import android.view.ViewPropertyAnimator
import extensions.hide
import extensions.show

private const val FADE_DURATION = 300L
private const val CLICK_DELAY = 300L

/**
 * Fades the view out and hides it, then runs [onEnd]; with [reverse] it shows the view and fades
 * it in instead.
 */
internal fun View.animateFade(
    duration: Long = FADE_DURATION,
    startDelay: Long = 0L,
    reverse: Boolean = false,
    onEnd: (() -> Unit)? = null
): ViewPropertyAnimator {
    if (reverse) {
        alpha = 0f
        show()
    }
    return animate()
        .alpha(if (reverse) 1f else 0f)
        .setDuration(duration)
        .setStartDelay(startDelay)
        .withEndAction {
            if (!reverse) hide()
            onEnd?.invoke()
        }
}

internal fun View.animateAlphaTo(alpha: Float = 0f, duration: Long): ViewPropertyAnimator =
    animate().alpha(alpha).setDuration(duration)

/** Shows this view in place of [other]: faded after [delay] when [animate], at once otherwise. */
internal fun View.crossFadeWith(other: View, animate: Boolean, delay: Long) {
    if (animate) {
        other.animateFade(startDelay = delay)
        animateFade(startDelay = delay, reverse = true)
    } else {
        other.hide()
        alpha = 1f
        show()
    }
}

/** Stops the view's running animations. */
internal fun View.detach() {
    animate().cancel()
    clearAnimation()
}

/** Runs [action] a moment after a click, so the click's own animation shows first. */
internal fun View.setOnClickWithDelay(action: (View) -> Unit) {
    setOnClickListener { view -> view.postDelayed({ action(view) }, CLICK_DELAY) }
}
