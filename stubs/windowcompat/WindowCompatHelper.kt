/*
 * Stand-in for the UI engine's window helper: hands on to androidx.core's WindowCompat.
 */
package windowcompat

import android.view.Window
import androidx.core.view.WindowCompat

object WindowCompatHelper {
    fun setDecorFitsSystemWindows(window: Window, decorFitsSystemWindows: Boolean) =
        WindowCompat.setDecorFitsSystemWindows(window, decorFitsSystemWindows)
}
