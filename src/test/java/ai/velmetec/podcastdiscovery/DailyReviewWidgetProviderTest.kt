/*
 * Drives the daily review home-screen widget under Robolectric. Widgets are bound to the provider,
 * an update broadcast is sent, the main looper is idled, and the resulting views are read back
 * from the shadow widget manager. Before each update, the snip data is written as JSON into the
 * shared preferences the provider reads, together with two position counters. Cover images load
 * off the main thread, so tests that check images wait with awaitImageLoader. The checks cover the
 * empty state, rotation across widgets, the colour and click link of each snip, the refresh alarm,
 * and failure on malformed data.
 */
package ai.velmetec.podcastdiscovery

import ai.velmetec.podcastdiscovery.start.WidgetHostShadow
import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import homewidget.WidgetDataProvider
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WidgetHostShadow::class])
class DailyReviewWidgetProviderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val widgetManager = AppWidgetManager.getInstance(context)
    /**
     * Shadowed alarm manager, used to read and fire the refresh alarm the provider schedules.
     */
    private val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val provider = ComponentName(context, DailyReviewWidgetProvider::class.java)
    /**
     * The same preferences file the provider reads; tests write snips and the currentIndex and
     * index counters here, and read currentIndex back.
     */
    private val widgetData = context.getSharedPreferences(WidgetDataProvider.PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Bound ids count as widgets of the provider, so a refresh for the whole provider reaches them
     * even when a broadcast did not list them.
     */
    private fun addWidgets(vararg ids: Int) = ids.forEach { shadowOf(widgetManager).bindAppWidgetId(it, provider) }

    /**
     * The explicit component means only this provider receives the broadcast; idling the main
     * looper runs it before the caller asserts.
     */
    private fun update(vararg ids: Int) {
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A null hex is stored as JSON null rather than left out, so the key exists but carries no
     * colour.
     */
    private fun snip(id: String, hex: String?, cover: String) =
        JSONObject().put("id", id).put("title", "Snip $id").put("backgroundHex", hex ?: JSONObject.NULL).put("coverImagePath", cover)

    /**
     * commit writes synchronously, so the data is in place before the next update reads it.
     */
    private fun writeSnips(vararg snips: JSONObject, currentIndex: Int = 0, index: Int = 0) =
        widgetData.edit().putString("dailyReviewSnips", JSONArray(snips.toList()).toString())
            .putInt("currentIndex", currentIndex).putInt("index", index).commit()

    /**
     * Writes a solid blue 40x30 PNG to a temporary file, so the rounded-corner check can compare a
     * corner pixel with the centre.
     */
    private fun coverFile(): String {
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        val file = File.createTempFile("cover", ".png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.path
    }

    /**
     * Throws a null pointer error if the id never received views.
     */
    private fun view(id: Int) = shadowOf(widgetManager).getViewFor(id)!!
    private fun text(id: Int) = view(id).requireViewById<TextView>(R.id.daily_review_widget_text).text.toString()
    private fun background(id: Int) = (view(id).background as ColorDrawable).color
    private fun image(id: Int) = view(id).requireViewById<ImageView>(R.id.daily_review_widget_image).drawable

    /**
     * Clicking the root view fires its click intent; the data of the recorded started activity is
     * the link under test.
     */
    private fun clickUri(id: Int): String {
        view(id).performClick()
        return shadowOf(context).nextStartedActivity.data.toString()
    }

    /** Waits for the cover image loader: it decodes off the main thread and posts back to it. */
    private fun awaitImageLoader() {
        // 100 rounds of 20 ms give the loader about two seconds, and idling in each round applies
        // whatever it has posted back.
        repeat(100) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun withoutSnipsShowsTheStartingReviewAndSchedulesTheRefresh() {
        addWidgets(7)
        val before = System.currentTimeMillis()
        update(7)

        // With no snips stored, the widget shows the placeholder text, hides the snip content,
        // uses the default background colour and still has an image.
        assertEquals("Create some snips to have them resurface here", text(7))
        assertEquals(View.GONE, view(7).requireViewById<View>(R.id.snip_content).visibility)
        assertEquals(Color.parseColor("#059F6F"), background(7))
        assertNotNull(image(7))
        assertEquals("https://share.app.example/daily-review?homeWidget", clickUri(7))
        // The alarm must fall 15 minutes after the update, with 5 seconds of slack for the time
        // the update itself takes.
        val delay = alarms.peekNextScheduledAlarm()!!.triggerAtMs - before
        assertTrue("$delay", delay >= 15 * 60 * 1000 && delay < 15 * 60 * 1000 + 5000)
    }

    @Test
    fun snipsRotateWithColourRoundedCoverAndLink() {
        val cover = coverFile()
        // Three snips with currentIndex 5: the first widget shows position 2 (5 wraps to 2 over
        // three snips), which is snip c, and its link carries start_at=2 with the ids in stored
        // order.
        writeSnips(snip("a", "#3F51B5", cover), snip("b", null, cover), snip("c", "#FF5722", cover), currentIndex = 5)
        addWidgets(1, 2)
        update(1, 2)
        awaitImageLoader()

        assertEquals("Snip c", text(1))
        assertEquals(Color.parseColor("#FF5722"), background(1))
        assertEquals(View.VISIBLE, view(1).requireViewById<View>(R.id.snip_content).visibility)
        assertEquals("https://share.app.example/daily-review?homeWidget&start_at=2&ids=a,b,c", clickUri(1))
        // The cover keeps its 40x30 size, but its corner pixel is transparent while the centre
        // stays blue, which shows the corners were rounded.
        val bitmap = (image(1) as BitmapDrawable).bitmap
        assertEquals(40 to 30, bitmap.width to bitmap.height)
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(0, 0))
        assertEquals(Color.BLUE, bitmap.getPixel(20, 15))
        // each widget id moves on, so the second widget shows the next snip
        assertEquals("Snip a", text(2))
        // Widget 2 took the next position, 0 (snip a), and the stored currentIndex ends at 1, one
        // past the last position shown.
        assertEquals(1, widgetData.getInt("currentIndex", -1))

        // Second round: with currentIndex 0 and index 1, the widget shows snip b and currentIndex
        // becomes 2, again one past the position shown.
        writeSnips(snip("a", "#3F51B5", cover), snip("b", null, cover), snip("c", "#FF5722", cover), currentIndex = 0, index = 1)
        update(1)
        assertEquals("Snip b", text(1))
        // Snip b has no hex, so it gets the same default colour as the empty state.
        assertEquals(Color.parseColor("#059F6F"), background(1))
        assertEquals(2, widgetData.getInt("currentIndex", -1))
    }

    @Test
    fun theRefreshAlarmUpdatesEveryWidgetOfTheProvider() {
        addWidgets(3, 4)
        // Only widget 3 is updated, which schedules the alarm; the snips written afterwards are
        // read when the alarm fires.
        update(3)
        writeSnips(snip("a", null, "/missing.png"), snip("b", null, "/missing.png"))

        // Firing the alarm refreshes both bound widgets, not just the one in the earlier
        // broadcast: a on 3, b on 4, currentIndex 2, and a new alarm is scheduled; the missing
        // cover paths do not affect the text.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Snip a", text(3))
        assertEquals("Snip b", text(4))
        assertEquals(2, widgetData.getInt("currentIndex", -1))
        assertNotNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun badWidgetDataFails() {
        val widget = DailyReviewWidgetProvider()
        addWidgets(5)
        writeSnips(snip("a", "green-ish", "/missing.png"))
        // Calling onUpdate directly with the preferences lets the exception reach the test; a
        // colour string that cannot be parsed raises IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { widget.onUpdate(context, widgetManager, intArrayOf(5), widgetData) }

        // A snip with only an id lacks the other fields and raises JSONException.
        widgetData.edit().putString("dailyReviewSnips", "[{\"id\": \"a\"}]").commit()
        assertThrows(JSONException::class.java) { widget.onUpdate(context, widgetManager, intArrayOf(5), widgetData) }
    }

    @Test
    fun anUnreadableCoverImageLeavesTheImageAsItWas() {
        // A file that is not an image: the text still updates and the content shows, but the image
        // is not replaced by a decoded bitmap.
        val unreadable = File.createTempFile("cover", ".png").apply { writeText("not an image") }.path
        writeSnips(snip("a", null, unreadable))
        addWidgets(6)
        update(6)
        awaitImageLoader()

        assertEquals("Snip a", text(6))
        assertFalse(image(6) is BitmapDrawable)
        assertTrue(view(6).requireViewById<View>(R.id.snip_content).visibility == View.VISIBLE)
    }
}
