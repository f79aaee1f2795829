package br.com.dorsaren.habitup

import android.content.Intent
import android.widget.RemoteViewsService

/**
 * Hands the weekly widget's list its rows; the provider names this service in setRemoteAdapter.
 */
class HabitWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
        HabitWidgetItemFactory(applicationContext, intent)
}
