/*
 * Renders a home-screen habit widget from the "HabitPrefs" SharedPreferences. It shows an upgrade
 * prompt for non-Pro users, an empty state for Pro users with no habits, or a habit list filled by
 * HabitWidgetService. Each entry point reads the isProMember flag and passes it to updateAppWidget
 * for every widget id. updateAppWidget builds the views with createRemoteViews, pushes them, and
 * then tells Pro lists to reload their rows. Displayed texts come from preference keys where
 * present, with string resources as the fallback.
 */
package br.com.dorsaren.habitup

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.RemoteViews

class HabitWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val prefs = context.getSharedPreferences("HabitPrefs", Context.MODE_PRIVATE)
        // A missing key reads as false, so until the flag is stored every widget shows the upgrade
        // prompt.
        val isProMember = prefs.getBoolean("isProMember", false)

        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId, isProMember)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // Options change when the widget is resized, so the widget is rebuilt with the current Pro
        // flag.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        val prefs = context.getSharedPreferences("HabitPrefs", Context.MODE_PRIVATE)
        val isProMember = prefs.getBoolean("isProMember", false)
        updateAppWidget(context, appWidgetManager, appWidgetId, isProMember)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                // A broadcast without the ids extra redraws nothing.
                if (appWidgetIds != null) {
                    val prefs = context.getSharedPreferences("HabitPrefs", Context.MODE_PRIVATE)
                    val isProMember = prefs.getBoolean("isProMember", false)
                    for (appWidgetId in appWidgetIds) {
                        updateAppWidget(context, appWidgetManager, appWidgetId, isProMember)
                    }
                }
            }
        }
    }

    private fun updateAppWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        isProMember: Boolean
    ) {
        val views = createRemoteViews(context, appWidgetId, isProMember)
        // Each call pushes a complete RemoteViews, which replaces whatever the widget showed
        // before.
        appWidgetManager.updateAppWidget(appWidgetId, views)
        
        if (isProMember) {
            // Only Pro widgets with habits have a remote adapter, so only Pro widgets ask the list
            // to refetch its rows.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.habits_list)
        }
    }

    private fun createRemoteViews(
        context: Context, 
        appWidgetId: Int, 
        isProMember: Boolean
    ): RemoteViews {
        // Every branch below sets the visibility of the views it uses, so a widget that switches
        // between states never keeps a stale section visible.
        val views = RemoteViews(context.packageName, R.layout.habits_widget)
        
        // Get current habits data
        val prefs = context.getSharedPreferences("HabitPrefs", Context.MODE_PRIVATE)
        val habitsString = prefs.getString("habits", "[]")
        // Emptiness is an exact text match: a missing key defaults to "[]" and counts as empty,
        // but any other text, even "[ ]", counts as having habits.
        val hasHabits = habitsString != "[]"
        
        if (isProMember) {
            // Show Pro features
            views.setViewVisibility(R.id.pro_message, android.view.View.GONE)
            
            if (hasHabits) {
                views.setViewVisibility(R.id.habits_list, android.view.View.VISIBLE)
                views.setViewVisibility(R.id.empty_view, android.view.View.GONE)
                
                // Set the widget title from SharedPreferences, falling back to the resource string
                val widgetTitle = prefs.getString("widget.weeklyProgressText", context.getString(R.string.weekly_progress))
                // The title is only written in this branch, so the other states keep the layout's
                // own title text.
                views.setTextViewText(R.id.widget_title, widgetTitle)
                
                // Set up the ListView
                val serviceIntent = Intent(context, HabitWidgetService::class.java)
                serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // The id is put into the URI so that each widget's intent is distinct under
                // Intent.filterEquals. Without it, widgets 5 and 6 would share one adapter and
                // show the same rows.
                serviceIntent.data = Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME))
                views.setRemoteAdapter(R.id.habits_list, serviceIntent)
            } else {
                // Show empty state
                views.setViewVisibility(R.id.habits_list, android.view.View.GONE)
                views.setViewVisibility(R.id.empty_view, android.view.View.VISIBLE)
                
                // Set empty view text from localized strings if available
                val emptyText = prefs.getString("widget.noHabitsText", context.getString(R.string.no_habits_for_today))
                // The text lands on empty_view itself, which this branch has just made visible.
                views.setTextViewText(R.id.empty_view, emptyText)
            }
        } else {
            // Show upgrade message for non-Pro users
            views.setViewVisibility(R.id.habits_list, android.view.View.GONE)
            views.setViewVisibility(R.id.empty_view, android.view.View.GONE)
            views.setViewVisibility(R.id.pro_message, android.view.View.VISIBLE)
            
            // Set localized upgrade texts if available
            val upgradeTitle = prefs.getString("widget.upgradeTitle", context.getString(R.string.upgrade_to_pro))
            // The title and message fall back to resources independently, so one key can be
            // overridden without the other.
            val upgradeMessage = prefs.getString("widget.upgradeMessage", context.getString(R.string.track_with_widgets))
            views.setTextViewText(R.id.upgrade_title, upgradeTitle)
            views.setTextViewText(R.id.upgrade_message, upgradeMessage)
        }
        
        // Set up click to open the app
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // getLaunchIntentForPackage can return null, and the safe call then skips adding the flag.
        launchIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        
        // Request code 0 with FLAG_UPDATE_CURRENT means every widget shares one PendingIntent,
        // whose extras are replaced on each update. It is FLAG_MUTABLE because it is also the
        // list's template, and an immutable one would drop the rows' fill-in extras.
        val pendingIntent = PendingIntent.getActivity(
            context, 
            0, 
            launchIntent, 
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
        
        // Only set pending intent template for habits_list when it's a RemoteViewsService adapter
        if (isProMember && hasHabits) {
            // Rows from the factory supply fill-in intents that are merged into this template,
            // which is only valid on a collection view with an adapter.
            views.setPendingIntentTemplate(R.id.habits_list, pendingIntent)
        }
        
        // Set click listener on the entire widget layout
        views.setOnClickPendingIntent(R.id.habits_widget_layout, pendingIntent)
        
        return views
    }
}
