/*
 * Supplies the rows of a collection widget's list. Each row shows a habit title and seven week
 * dots, and a dot is filled with the habit's color when that day is completed. The habit list is
 * parsed from the "habits" JSON string in HabitPrefs on creation and on every data-set change, and
 * getCount and getViewAt then read that in-memory list. If parsing fails or yields no habits, the
 * factory pushes a habits_widget layout to its own widget id that shows the empty-state text and
 * hides the list.
 */
package br.com.dorsaren.habitup

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import org.json.JSONArray
import java.util.Calendar

class HabitWidgetItemFactory(
    private val context: Context,
    intent: Intent
) : RemoteViewsService.RemoteViewsFactory {

    /**
     * Comes from the service intent; INVALID_APPWIDGET_ID if the extra is missing.
     */
    private val appWidgetId = intent.getIntExtra(
        AppWidgetManager.EXTRA_APPWIDGET_ID,
        AppWidgetManager.INVALID_APPWIDGET_ID
    )
    private var habits: List<HabitItem> = emptyList()
    
    // Função para obter o dia da semana atual (0 = domingo, 6 = sábado)
    private fun getCurrentDayOfWeek(): Int {
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 matches the weekCompletion
        // index. Wednesday (4) gives 3, which is dot_4.
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1
    }

    override fun onCreate() {
        updateHabitsList()
    }

    override fun onDataSetChanged() {
        updateHabitsList()
    }

    override fun onDestroy() {
        habits = emptyList()
    }

    override fun getCount(): Int = habits.size

    override fun getViewAt(position: Int): RemoteViews {
        // Out-of-range positions get a blank row instead of throwing.
        if (position < 0 || position >= habits.size) {
            return RemoteViews(context.packageName, R.layout.habit_list_item)
        }

        val habit = habits[position]
        val views = RemoteViews(context.packageName, R.layout.habit_list_item)
        
        // Set habit title
        views.setTextViewText(R.id.habit_title, habit.title)
        
        // Update week dots
        for (i in 0..6) {
            // Dot views are looked up by name: i = 0 resolves dot_1 and i = 6 resolves dot_7.
            val dotId = context.resources.getIdentifier("dot_${i+1}", "id", context.packageName)
            // Parsing always builds exactly seven flags, so indices 0..6 are in range.
            val isCompleted = habit.weekCompletion[i]
            val isCurrentDay = i == getCurrentDayOfWeek()
            
            // A completed day is always drawn filled; the current-day marker only appears on days
            // not yet completed.
            if (isCompleted) {
                views.setImageViewResource(dotId, R.drawable.week_dot_filled)
                // parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
                // IllegalArgumentException otherwise.
                views.setInt(dotId, "setColorFilter", Color.parseColor(habit.color))
            } else {
                views.setImageViewResource(
                    dotId,
                    if (isCurrentDay) R.drawable.week_dot_current else R.drawable.week_dot_empty
                )
            }
        }

        // Configura o intent para abrir o app ao clicar no hábito
        val fillInIntent = Intent().apply {
            // When a row is tapped, the platform merges these extras into the list's
            // pending-intent template.
            putExtra("habit_id", habit.id)
            putExtra("habit_title", habit.title)
        }
        
        // Configura o clique no item
        views.setOnClickFillInIntent(R.id.habit_list_item, fillInIntent)

        return views
    }

    override fun getLoadingView(): RemoteViews? = null
    override fun getViewTypeCount(): Int = 1
    /**
     * The row position doubles as its id, which matches the index-based HabitItem ids.
     */
    override fun getItemId(position: Int): Long = position.toLong()
    override fun hasStableIds(): Boolean = true

    private fun updateHabitsList() {
        val sharedPrefs = context.getSharedPreferences("HabitPrefs", Context.MODE_PRIVATE)
        // The default "[]" parses to an empty list, which leads to the empty-state view.
        val habitsJson = sharedPrefs.getString("habits", "[]")
        val noHabitsText = sharedPrefs.getString("widget.noHabitsText", context.getString(R.string.no_habits_for_today))

        try {
            val jsonArray = JSONArray(habitsJson)
            habits = List(jsonArray.length()) { index ->
                val jsonObject = jsonArray.getJSONObject(index)
                // Reads indices 0..6. A shorter array throws JSONException, which is caught below
                // and discards the whole list.
                val weekCompletion = BooleanArray(7) { i ->
                    jsonObject.getJSONArray("weekCompletion").getBoolean(i)
                }
                
                // The id is the array position, not a value from the JSON.
                HabitItem(
                    id = index.toString(), // Usando o índice como ID
                    title = jsonObject.getString("title"),
                    color = jsonObject.getString("color"),
                    weekCompletion = weekCompletion.toList()
                )
            }
        } catch (e: Exception) {
            // Any malformed entry empties the entire list, not just that habit.
            e.printStackTrace()
            habits = emptyList()
        }

        // Runs after every refresh, so the empty-state layout is pushed again each time no habits
        // load.
        if (habits.isEmpty()) {
            val views = RemoteViews(context.packageName, R.layout.habits_widget).apply {
                setViewVisibility(R.id.empty_view, android.view.View.VISIBLE)
                setViewVisibility(R.id.habits_list, android.view.View.GONE)
                setTextViewText(R.id.empty_view, noHabitsText)
            }
            val appWidgetManager = AppWidgetManager.getInstance(context)
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
