/*
 * Entry activity opened by the widget's links. It draws edge to edge and drops the Android 12+
 * splash view as soon as it exits. It relaunches itself in its own task when started inside a
 * browser's task, and keeps the latest intent current.
 */
package ai.velmetec.podcastdiscovery

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.window.SplashScreenView
import androidx.core.view.WindowCompat
import hostactivity.HostActivity

class MainActivity : HostActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        WindowCompat.setDecorFitsSystemWindows(window, false)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            splashScreen.setOnExitAnimationListener { splashScreenView: SplashScreenView ->
                splashScreenView.remove()
            }
        }

        // Restart in a new task when launched into the calling browser's task
        if (intent.getIntExtra("org.chromium.chrome.extra.TASK_ID", -1) == taskId) {
            // finish comes before the relaunch so this copy leaves the browser's task while the
            // FLAG_ACTIVITY_NEW_TASK copy starts separately.
            finish()
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }

        super.onCreate(savedInstanceState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads see this launch, such as a new widget link,
        // rather than the one that created the activity.
        setIntent(intent)
    }
}
