/*
 * Draws the "today" home-screen widget from values kept in the HabitPrefs shared preferences. When
 * the stored isProMember flag is true it shows a progress ring with completed and total counts;
 * otherwise it shows an upgrade message. Periodic updates, size or option changes and explicit
 * update broadcasts each read that flag and pass every widget id to updateAppWidget. That method
 * builds a fresh RemoteViews, fills it from the same preferences, attaches a tap-to-launch intent
 * and pushes it to the AppWidgetManager. Missing keys fall back to zero counts and string
 * resources, so the widget shows whatever was last saved.
 */
package br.com.dorsaren.habitup

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews

class HabitTodayWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // The flag is read once per batch and passed down, so every id in this update shows the
        // same mode.
        val sharedPrefs = context.getSharedPreferences("HabitPrefs", Context.MODE_PRIVATE)
        val isProMember = sharedPrefs.getBoolean("isProMember", false)

        appWidgetIds.forEach { appWidgetId ->
            updateAppWidget(context, appWidgetManager, appWidgetId, isProMember)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // The base call comes first, then the widget is redrawn at once so the new size gets a
        // freshly built layout.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        val sharedPrefs = context.getSharedPreferences("HabitPrefs", Context.MODE_PRIVATE)
        val isProMember = sharedPrefs.getBoolean("isProMember", false)
        updateAppWidget(context, appWidgetManager, appWidgetId, isProMember)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                // Only broadcasts that carry the EXTRA_APPWIDGET_IDS array redraw widgets here;
                // without it this branch does nothing.
                intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)?.let { ids ->
                // Obtém o status Pro das SharedPreferences
                val sharedPrefs = context.getSharedPreferences("HabitPrefs", Context.MODE_PRIVATE)
                val isProMember = sharedPrefs.getBoolean("isProMember", false)
                ids.forEach { appWidgetId ->
                    updateAppWidget(
                        context, 
                        appWidgetManager, 
                        appWidgetId,
                        isProMember
                    )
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
        val views = RemoteViews(
            context.packageName,
            R.layout.habits_today_widget
        )

        val sharedPrefs = context.getSharedPreferences(
            "HabitPrefs",
            Context.MODE_PRIVATE
        )

        // Exactly one of the two panes is made visible in each branch, so the layout never shows
        // both the counts and the upgrade message.
        if (isProMember) {
            val totalHabits = sharedPrefs.getInt("todayHabits", 0)
            val completedHabits = sharedPrefs.getInt("completedHabits", 0)
            // getString can still return null if null was stored, so the elvis falls back to the
            // resource as well.
            val todayText = sharedPrefs.getString("todayText", context.getString(R.string.today)) ?: context.getString(R.string.today)
            val ofText = sharedPrefs.getString("widget.ofText", "of") ?: "of"

            views.setViewVisibility(R.id.habit_info, android.view.View.VISIBLE)
            views.setViewVisibility(R.id.pro_message, android.view.View.GONE)

            // Integer percent, truncated: 3 of 8 done gives 300 / 8 = 37. A total of 0 yields 0
            // instead of dividing by zero.
            val progress = if (totalHabits > 0) (completedHabits * 100 / totalHabits) else 0
            // Max is 100, so the progress value is read as a percent; false keeps the bar
            // determinate.
            views.setProgressBar(R.id.progress_circle, 100, progress, false)
            views.setTextViewText(R.id.habits_count, completedHabits.toString())
            // Produces text such as "of 8" next to the completed count.
            views.setTextViewText(R.id.of_total, "$ofText $totalHabits")
            views.setTextViewText(R.id.today_text, todayText)
        } else {
            val upgradeTitle = sharedPrefs.getString("widget.upgradeTitle", context.getString(R.string.upgrade_to_pro)) ?: context.getString(R.string.upgrade_to_pro)
            val upgradeMessage = sharedPrefs.getString("widget.upgradeMessage", context.getString(R.string.track_with_widgets)) ?: context.getString(R.string.track_with_widgets)
            
            views.setViewVisibility(R.id.habit_info, android.view.View.GONE)
            views.setViewVisibility(R.id.pro_message, android.view.View.VISIBLE)
            views.setTextViewText(R.id.upgrade_title, upgradeTitle)
            views.setTextViewText(R.id.upgrade_message, upgradeMessage)
        }

        // Configura o clique para abrir o app
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // getLaunchIntentForPackage may return null, so the flag is added only when an intent
        // exists; NEW_TASK is needed to start an activity from outside an activity.
        intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 0 and FLAG_UPDATE_CURRENT make all instances share one PendingIntent.
        // FLAG_IMMUTABLE satisfies newer Android versions, which require an explicit mutability
        // flag.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        views.setOnClickPendingIntent(R.id.habits_today_widget_layout, pendingIntent)

        // Sends the complete view set, replacing whatever the widget showed before.
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }
}
