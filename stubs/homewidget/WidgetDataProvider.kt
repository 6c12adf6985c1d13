/*
 * Stand-in for the home-widget plug-in's provider base: an AppWidgetProvider whose onUpdate hands
 * the widget data, the SharedPreferences that the app's UI engine writes, to the 4-argument onUpdate.
 */
package homewidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.SharedPreferences

abstract class WidgetDataProvider : AppWidgetProvider() {
    companion object {
        const val PREFERENCES = "HomeWidgetPreferences"
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        onUpdate(context, appWidgetManager, appWidgetIds, context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE))
    }

    abstract fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences
    )
}
