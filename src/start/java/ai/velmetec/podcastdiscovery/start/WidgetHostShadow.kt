/*
 * The home screen's part that Robolectric's AppWidgetManager leaves out: a partial update merges
 * the given views into the widget's views already shown, as the launcher does.
 */
package ai.velmetec.podcastdiscovery.start

import android.appwidget.AppWidgetManager
import android.widget.RemoteViews
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager

@Implements(AppWidgetManager::class)
class WidgetHostShadow : ShadowAppWidgetManager() {
    @Implementation
    protected fun partiallyUpdateAppWidget(appWidgetId: Int, views: RemoteViews) {
        views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId))
    }
}
