/*
 * The app's start under Robolectric, which stands in for the Android host: launches MainActivity
 * through the launcher intent, adds one widget, writes the widget data from the JSON file named by
 * -Dwidget.data, delivers APPWIDGET_UPDATE, fires the refresh alarm, and prints what the widget shows.
 * Run: mvn -q test-compile exec:exec@app-start -Dwidget.data=<file>
 */
package ai.velmetec.podcastdiscovery.start

import ai.velmetec.podcastdiscovery.DailyReviewWidgetProvider
import ai.velmetec.podcastdiscovery.MainActivity
import ai.velmetec.podcastdiscovery.R
import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import homewidget.WidgetDataProvider
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.Date
import kotlin.system.exitProcess

/**
 * Runs AppStart through JUnit outside a test runner and prints each failure's stack trace. It
 * exits with 0 on success and 1 otherwise, so the exec goal's exit status reflects the run.
 */
fun main() {
    val result = JUnitCore.runClasses(AppStart::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * Robolectric supplies the Android classes, and WidgetHostShadow is registered as
 * AppWidgetManager's shadow so that partial widget updates land on the views already shown.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WidgetHostShadow::class])
class AppStart {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val widgetManager = AppWidgetManager.getInstance(context)
    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val widgetId = 1

    @Test
    fun start() {
        // Throws a NullPointerException if the manifest declares no launcher activity.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        println("launcher intent started ${launch.component?.className}; running: ${!activity.get().isFinishing}")

        // Binds the id to the provider, so the update below has a widget to draw into.
        shadowOf(widgetManager).bindAppWidgetId(widgetId, ComponentName(context, DailyReviewWidgetProvider::class.java))
        // Throws if -Dwidget.data is unset or the file isn't a JSON object, and dailyReviewSnips
        // must be an array; a missing currentIndex or index is stored as 0.
        val data = JSONObject(File(System.getProperty("widget.data")).readText())
        // commit() writes synchronously, so the data is already stored when the provider handles
        // the broadcast.
        context.getSharedPreferences(WidgetDataProvider.PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString("dailyReviewSnips", data.getJSONArray("dailyReviewSnips").toString())
            .putInt("currentIndex", data.optInt("currentIndex"))
            .putInt("index", data.optInt("index"))
            .commit()

        // The explicit component sends the broadcast only to the provider, with the bound id as
        // its widget list.
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setComponent(ComponentName(context, DailyReviewWidgetProvider::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId)))
        printWidget("after APPWIDGET_UPDATE")

        // Fires the earliest scheduled alarm; fails with a NullPointerException when no alarm is
        // scheduled.
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm()!!)
        val click = printWidget("after ACTION_AUTO_UPDATE alarm")

        activity.newIntent(click)
        println("widget click delivered to MainActivity: ${activity.get().intent.data}; running: ${!activity.get().isFinishing}")
    }

    /** Prints what the widget shows once the cover image, if any, has arrived; returns its click intent. */
    private fun printWidget(step: String): Intent {
        // Polls for up to five seconds, idling the main looper each round, until the cover image
        // is a bitmap or the snip content is not visible.
        val deadline = System.currentTimeMillis() + 5000
        var view: View
        do {
            shadowOf(Looper.getMainLooper()).idle()
            view = shadowOf(widgetManager).getViewFor(widgetId)
            val image = view.requireViewById<ImageView>(R.id.daily_review_widget_image).drawable
            // Waiting makes sense only while the snip is shown; with it gone, no image is
            // expected.
            val waiting = view.requireViewById<View>(R.id.snip_content).visibility == View.VISIBLE && image !is BitmapDrawable
            if (waiting) Thread.sleep(20)
        } while (waiting && System.currentTimeMillis() < deadline)
        val image = view.requireViewById<ImageView>(R.id.daily_review_widget_image).drawable
        view.performClick()
        // Robolectric records the activity a click starts; nextStartedActivity takes it off that
        // record and is null when nothing started, which makes click.data fail below.
        val click = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        println("$step:")
        println("  text: ${view.requireViewById<TextView>(R.id.daily_review_widget_text).text}")
        println("  snip_content: ${if (view.requireViewById<View>(R.id.snip_content).visibility == View.VISIBLE) "visible" else "gone"}")
        // Masks off the alpha byte, so for example 0xFF1A2B3C prints #1A2B3C; the cast fails if
        // the background is not a ColorDrawable.
        println("  background: #%06X".format((view.background as ColorDrawable).color and 0xFFFFFF))
        println("  cover image: ${if (image is BitmapDrawable) "set, ${image.bitmap.width}x${image.bitmap.height}" else "not set ($image)"}")
        println("  click opens: ${click.data}")
        println("  next alarm: ${Date(shadowOf(alarmManager).peekNextScheduledAlarm()!!.triggerAtMs)}")
        return click
    }
}
