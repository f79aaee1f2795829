/*
 * Exposes methods that React Native JavaScript calls to save widget data into HabitPrefs and then
 * ask widgets to redraw. Each method writes its values in one editor batch committed with apply().
 * It then broadcasts ACTION_APPWIDGET_UPDATE, listing every placed widget id, to
 * HabitTodayWidgetProvider, HabitWidgetProvider, or both. The keys written here are the ones
 * HabitTodayWidgetProvider and HabitWidgetItemFactory read, so renaming a key on one side breaks
 * the other. The habits array is serialized into a JSON string under "habits" for the item factory
 * to parse.
 */
package br.com.dorsaren.habitup

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import org.json.JSONObject

class HabitWidgetModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * The name JavaScript uses to find this module.
     */
    override fun getName() = "HabitWidgetModule"

    @ReactMethod
    fun updateTodayWidget(
        isProMember: Boolean,
        todayHabits: Int,
        completedHabits: Int,
        todayText: String,
        todayHabitsText: String,
        upgradeTitle: String,
        upgradeMessage: String,
        noHabitsText: String,
        ofText: String
    ) {
        val sharedPrefs = reactApplicationContext.getSharedPreferences(
            "HabitPrefs",
            Context.MODE_PRIVATE
        )

        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so the broadcast sent next already sees the new values.
        sharedPrefs.edit().apply {
            putBoolean("isProMember", isProMember)
            putInt("todayHabits", todayHabits)
            putInt("completedHabits", completedHabits)
            putString("todayText", todayText)
            putString("todayHabitsText", todayHabitsText)
            putString("widget.upgradeTitle", upgradeTitle)
            putString("widget.upgradeMessage", upgradeMessage)
            putString("widget.noHabitsText", noHabitsText)
            putString("widget.ofText", ofText)
            apply()
        }

        // Only the today widgets are refreshed; the habits list is left unchanged.
        updateTodayWidgets(reactApplicationContext)
    }

    @ReactMethod
    fun updateWeeklyWidget(
        isProMember: Boolean,
        habits: ReadableArray,
        upgradeTitle: String,
        upgradeMessage: String,
        weeklyProgressText: String,
        noHabitsText: String
    ) {
        val sharedPrefs = reactApplicationContext.getSharedPreferences(
            "HabitPrefs",
            Context.MODE_PRIVATE
        )

        // The same editor batch holds the settings and the serialized habits, so they are
        // committed together.
        sharedPrefs.edit().apply {
            putBoolean("isProMember", isProMember)
            putString("widget.upgradeTitle", upgradeTitle)
            putString("widget.upgradeMessage", upgradeMessage)
            putString("widget.weeklyProgressText", weeklyProgressText)
            putString("widget.noHabitsText", noHabitsText)

            // Builds the JSON text by hand. With two habits the result is "[{...},{...}]".
            val habitsJson = buildString {
                append("[")
                for (i in 0 until habits.size()) {
                    val habit = habits.getMap(i)
                    // A comma goes before every element except the first.
                    if (i > 0) append(",")
                    // A null map entry becomes an object with empty title and color.
                    val title = habit?.getString("title") ?: ""
                    val color = habit?.getString("color") ?: ""
                    // Booleans are joined as "true,false,...". A missing array becomes "[]", which
                    // the item factory cannot read as seven flags, so it then drops every habit.
                    val weekCompletion = habit?.getArray("weekCompletion")?.let { array ->
                        (0 until array.size()).joinToString(",") { j ->
                            array.getBoolean(j).toString()
                        }
                    } ?: ""
                    
                    // JSONObject.quote escapes quotes and backslashes in the strings; trimIndent
                    // strips the indentation, and the remaining newlines are valid JSON
                    // whitespace.
                    append("""
                        {
                            "title":${JSONObject.quote(title)},
                            "color":${JSONObject.quote(color)},
                            "weekCompletion":[$weekCompletion]
                        }
                    """.trimIndent())
                }
                append("]")
            }
            putString("habits", habitsJson)
            apply()
        }

        updateWeeklyWidgets(reactApplicationContext)
    }

    /**
     * Writes the union of both methods' keys in one batch, then refreshes both widget kinds.
     */
    @ReactMethod
    fun updateAllWidgets(
        isProMember: Boolean,
        todayHabits: Int,
        completedHabits: Int,
        habits: ReadableArray,
        todayText: String,
        todayHabitsText: String,
        upgradeTitle: String,
        upgradeMessage: String,
        weeklyProgressText: String,
        noHabitsText: String,
        ofText: String
    ) {
        val sharedPrefs = reactApplicationContext.getSharedPreferences(
            "HabitPrefs",
            Context.MODE_PRIVATE
        )

        sharedPrefs.edit().apply {
            putBoolean("isProMember", isProMember)
            putInt("todayHabits", todayHabits)
            putInt("completedHabits", completedHabits)
            putString("todayText", todayText)
            putString("todayHabitsText", todayHabitsText)
            putString("widget.upgradeTitle", upgradeTitle)
            putString("widget.upgradeMessage", upgradeMessage)
            putString("widget.weeklyProgressText", weeklyProgressText)
            putString("widget.noHabitsText", noHabitsText)
            putString("widget.ofText", ofText)

            val habitsJson = buildString {
                append("[")
                for (i in 0 until habits.size()) {
                    val habit = habits.getMap(i)
                    if (i > 0) append(",")
                    val title = habit?.getString("title") ?: ""
                    val color = habit?.getString("color") ?: ""
                    val weekCompletion = habit?.getArray("weekCompletion")?.let { array ->
                        (0 until array.size()).joinToString(",") { j ->
                            array.getBoolean(j).toString()
                        }
                    } ?: ""
                    
                    append("""
                        {
                            "title":${JSONObject.quote(title)},
                            "color":${JSONObject.quote(color)},
                            "weekCompletion":[$weekCompletion]
                        }
                    """.trimIndent())
                }
                append("]")
            }
            putString("habits", habitsJson)
            apply()
        }

        // Both broadcasts go out after a single apply(), so both providers read the same saved
        // state.
        updateTodayWidgets(reactApplicationContext)
        updateWeeklyWidgets(reactApplicationContext)
    }

    private fun updateTodayWidgets(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Lists every placed instance of the today widget; if none are placed the array is empty
        // and no widget redraws.
        val todayWidgetIds = appWidgetManager.getAppWidgetIds(
            ComponentName(context, HabitTodayWidgetProvider::class.java)
        )
        
        // The explicit component means only HabitTodayWidgetProvider receives this broadcast.
        val updateIntent = Intent(context, HabitTodayWidgetProvider::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, todayWidgetIds)
        }
        context.sendBroadcast(updateIntent)
    }

    private fun updateWeeklyWidgets(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Same pattern as above, aimed at every placed HabitWidgetProvider instance.
        val weeklyWidgetIds = appWidgetManager.getAppWidgetIds(
            ComponentName(context, HabitWidgetProvider::class.java)
        )
        
        val updateIntent = Intent(context, HabitWidgetProvider::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, weeklyWidgetIds)
        }
        context.sendBroadcast(updateIntent)
    }
}
