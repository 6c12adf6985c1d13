/*
 * Shared helpers for the Robolectric view tests. They start an activity along with the library's
 * dependency container, wrap it in the library theme, lay a view out at a fixed 480 by 800 pixels,
 * advance the paused main looper and send single touches.
 */
package com.melvinia.beacon.internal.presentation

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.view.View
import com.melvinia.beacon.ui.R
import di.BeaconKoin
import di.BeaconSettings
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts the library and gives an activity, themed for the library's views, to show them in. */
internal fun startViews(): Activity {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    BeaconKoin.start(activity, BeaconSettings(chatApiBaseUrl = null, beaconId = "beacon"))
    return activity
}

internal val Activity.themed: Context get() = ContextThemeWrapper(this, R.style.Theme_HsBeacon)

internal fun Activity.showView(view: View) {
    setContentView(view)
    // Measuring and laying out here gives the view sizes and child views as soon as the call
    // returns. idle() then runs whatever the layout posted.
    view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
    view.layout(0, 0, 480, 800)
    idle()
}

/**
 * With 0 only tasks already due run. With a positive value the looper clock moves ahead and
 * delayed tasks up to that time run too.
 */
internal fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

internal fun View.touch(action: Int, x: Float = 1f, y: Float = 1f) {
    val now = SystemClock.uptimeMillis()
    // The event is in the view's own coordinates, near the top-left corner by default, and its
    // down time equals its event time.
    dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
}
