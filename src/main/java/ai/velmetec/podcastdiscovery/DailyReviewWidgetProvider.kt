/*
 * Renders a home-screen widget that rotates through snips stored as a JSON string in the widget's
 * SharedPreferences. Each update parses the list. It then shows either the next snip in turn or an
 * empty-state prompt that opens the review screen. A snip's display is its title, background
 * color, cover image and a tap target carrying all ids and the start position. The cover image
 * arrives asynchronously and is pushed with a partial update after the full update has gone out.
 * Every update also sets a one-shot alarm 15 minutes ahead, whose broadcast returns through
 * onReceive and triggers the next update, keeping the rotation going.
 */
package ai.velmetec.podcastdiscovery

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.edit
import homewidget.WidgetDataProvider
import homewidget.WidgetLaunchIntent
import imageloading.BitmapTarget
import imageloading.ImageLoader
import org.json.JSONArray
import transformations.RoundedCornersTransformation

class DailyReviewWidgetProvider : WidgetDataProvider() {
    /**
     * One parsed snip; backgroundHex is null when the JSON value is null or absent, and the widget
     * then falls back to the default color.
     */
    data class DailyReviewSnip(
        val id: String,
        val title: String,
        val backgroundHex: String?,
        val coverImagePath: String
    )

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences
    ) {
        /**
         * Snips are reloaded for each widget id and showSnip advances the stored position on every
         * call, so several widgets on screen show consecutive snips.
         */
        appWidgetIds.forEach { appWidgetId ->
            RemoteViews(context.packageName, R.layout.daily_review_widget).apply {
                val snips = loadSnips(widgetData)
                if (snips.isNotEmpty()) {
                    showSnip(context, appWidgetManager, appWidgetId, this, snips, widgetData)
                } else {
                    setTextViewText(R.id.daily_review_widget_text, "Create some snips to have them resurface here")
                    setImageViewResource(R.id.daily_review_widget_image, R.drawable.ic_starting_review)
                    setViewVisibility(R.id.snip_content, View.GONE)
                    applyBackgroundColor("#059F6F")
                    bindHomeClickIntent(context, this)
                    appWidgetManager.updateAppWidget(appWidgetId, this)
                    Log.i("DailyReviewWidgetProvider", "No daily review")
                }
            }
            // Runs once per widget, but each call builds an equal PendingIntent, and
            // AlarmManager.set replaces an alarm with the same PendingIntent, so only one alarm
            // stays pending.
            scheduleAutoUpdate(context)
        }
    }

    fun loadSnips(widgetData: SharedPreferences): List<DailyReviewSnip> {
        // A missing key yields "[]" and so an empty list, which sends onUpdate into the empty
        // state.
        val snipsJson = widgetData.getString("dailyReviewSnips", "[]") // JSON array of snips (id, title, background color hex, cover image path)
        val snipsArray = JSONArray(snipsJson)
        return (0 until snipsArray.length()).map { i ->
            val snipObject = snipsArray.getJSONObject(i)
            // getString throws JSONException when id, title or coverImagePath is absent, failing
            // the whole update; isNull covers both an explicit null and a missing backgroundHex.
            DailyReviewSnip(
                id = snipObject.getString("id"),
                title = snipObject.getString("title"),
                backgroundHex = if (!snipObject.isNull("backgroundHex")) snipObject.getString("backgroundHex") else null,
                coverImagePath = snipObject.getString("coverImagePath")
            )
        }
    }

    fun scheduleAutoUpdate(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, DailyReviewWidgetProvider::class.java).apply {
            action = "ACTION_AUTO_UPDATE"
        }
        val pendingIntent = PendingIntent.getBroadcast(context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE)

        // 15 * 60 * 1000 = 900000 ms; set is one-shot, so the cycle continues only because each
        // update reschedules.
        val triggerTime = System.currentTimeMillis() + 15 * 60 * 1000

        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent)
    }

    fun RemoteViews.applyBackgroundColor(backgroundHex: String?) {
        // Color.parseColor throws IllegalArgumentException for a malformed hex string; null falls
        // back to the empty-state color.
        setInt(R.id.daily_review_widget_root, "setBackgroundColor", Color.parseColor(backgroundHex ?: "#059F6F"))
    }

    fun RemoteViews.loadCoverImage(
        coverImagePath: String,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        context: Context
    ) {
        // Loading is asynchronous: the caller sends the full update before the bitmap exists, and
        // CoverImageCallback patches only the image in later.
        ImageLoader.get()
            .load(coverImagePath)
            .transform(RoundedCornersTransformation(8f))
            .into(CoverImageCallback(this, appWidgetManager, appWidgetId))
    }

    fun bindReviewClickIntent(context: Context, views: RemoteViews, snips: List<DailyReviewSnip>, index: Int) {
        // Example: snips with ids a, b, c shown at index 1 give start_at=1&ids=a,b,c, so the app
        // can open the whole list at the displayed snip.
        val ids = snips.joinToString(",") { it.id }
        val uri = Uri.parse("https://share.app.example/daily-review?homeWidget&start_at=$index&ids=$ids")
        val pendingIntent = WidgetLaunchIntent.getActivity(context, MainActivity::class.java, uri)
        views.setOnClickPendingIntent(R.id.daily_review_widget_root, pendingIntent)
    }

    fun bindHomeClickIntent(context: Context, views: RemoteViews) {
        val uri = Uri.parse("https://share.app.example/daily-review?homeWidget")
        val pendingIntent = WidgetLaunchIntent.getActivity(context, MainActivity::class.java, uri)
        views.setOnClickPendingIntent(R.id.daily_review_widget_root, pendingIntent)
    }

    fun showSnip(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        views: RemoteViews,
        snips: List<DailyReviewSnip>,
        widgetData: SharedPreferences
    ) {
        val currentIndex = widgetData.getInt("currentIndex", 0)
        // Example: currentIndex 4, index 0, three snips gives (4+0)%3 = 1, so snip 1 is shown and
        // 2 is stored. The stored value can reach snips.size, which the modulo wraps next time,
        // and the modulo also keeps the position valid when the list shrinks.
        val index = (currentIndex + widgetData.getInt("index", 0)) % snips.size
        widgetData.edit { putInt("currentIndex", index + 1) }

        val snip = snips[index]
        views.setTextViewText(R.id.daily_review_widget_text, snip.title)
        views.setViewVisibility(R.id.snip_content, View.VISIBLE)
        views.applyBackgroundColor(snip.backgroundHex)
        views.loadCoverImage(snip.coverImagePath, appWidgetManager, appWidgetId, context)
        bindReviewClickIntent(context, views, snips, index)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // Only the self-scheduled alarm is handled here; every widget id of this provider is
        // refreshed, not just one.
        if (intent.action == "ACTION_AUTO_UPDATE") {
            val widgetManager = AppWidgetManager.getInstance(context)
            val componentName =
                ComponentName(context.packageName, DailyReviewWidgetProvider::class.java.name)
            val appWidgetIds = widgetManager.getAppWidgetIds(componentName)
            onUpdate(context, widgetManager, appWidgetIds)
        }
    }

    private class CoverImageCallback(
        private val views: RemoteViews, private val appWidgetManager: AppWidgetManager,
        private val appWidgetId: Int
    ) : BitmapTarget {
        /**
         * Failures and clears are ignored, so the image view keeps what the layout or an earlier
         * update set.
         */
        override fun onLoadFailed(e: Exception, errorDrawable: Drawable?) { }

        override fun onLoadCleared(placeholder: Drawable?) {}

        override fun onBitmapLoaded(bitmap: Bitmap, from: ImageLoader.LoadedFrom) {
            views.setImageViewBitmap(R.id.daily_review_widget_image, bitmap)
            // A partial update merges only the bitmap change, so the text, color and click intent
            // sent earlier stay in place.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views)
        }
    }
}
