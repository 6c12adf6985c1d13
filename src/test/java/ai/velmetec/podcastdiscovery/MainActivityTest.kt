/*
 * Starts MainActivity under Robolectric and checks how it handles its launch intent. A normal
 * launch stays open, draws edge to edge (the window does not fit system windows) and starts
 * nothing else. A later intent replaces the activity's intent. When the launching intent carries a
 * browser task id equal to the activity's own task id, the activity finishes and relaunches itself
 * with FLAG_ACTIVITY_NEW_TASK; any other task id leaves it in place.
 */
package ai.velmetec.podcastdiscovery

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val application = RuntimeEnvironment.getApplication()

    @Test
    fun launcherIntentOpensEdgeToEdgeAndKeepsTheNewestIntent() {
        val launch = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val activity = controller.get()
        assertFalse(activity.isFinishing)
        assertFalse(activity.window.decorFitsSystemWindows())
        assertNull(shadowOf(application).nextStartedActivity)

        val click = Intent(Intent.ACTION_VIEW, Uri.parse("https://share.app.example/daily-review?homeWidget"))
        controller.newIntent(click)
        // newIntent must leave the newest click intent as the activity's intent, not the launcher
        // intent.
        assertEquals(click, activity.intent)
    }

    @Test
    fun startedInsideTheBrowsersTaskRelaunchesInANewTask() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(application, MainActivity::class.java))
        val activity = controller.get()
        // The extra is added after get() but before create(), so it is already on the intent when
        // the activity is created.
        activity.intent.putExtra("org.chromium.chrome.extra.TASK_ID", activity.taskId)
        controller.create()

        assertTrue(activity.isFinishing)
        val relaunch = shadowOf(application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, relaunch.component?.className)
        assertTrue(relaunch.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun anotherTaskIdStaysInPlace() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(application, MainActivity::class.java))
        // One more than the activity's own task id, so the two ids differ.
        controller.get().intent.putExtra("org.chromium.chrome.extra.TASK_ID", controller.get().taskId + 1)
        controller.create()

        assertFalse(controller.get().isFinishing)
        assertNull(shadowOf(application).nextStartedActivity)
    }
}
