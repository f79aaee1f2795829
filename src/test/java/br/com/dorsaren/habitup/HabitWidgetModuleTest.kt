/*
 * Checks that each of the module's three update calls stores its values in the HabitPrefs
 * preferences and redraws the widgets of its kind. Each test places a widget first, then calls the
 * module, then calls deliverBroadcasts before reading the views. The preference asserts hold
 * before delivery, but the views show the new values only once the held broadcasts have reached
 * their receivers.
 */
package br.com.dorsaren.habitup

import android.content.Context
import android.widget.ProgressBar
import android.widget.TextView
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HabitWidgetModuleTest {
    private val context = RuntimeEnvironment.getApplication()
    private val host = WidgetHost(context)
    private val module = HabitWidgetPackage().createNativeModules(BridgeReactContext(context))
        .single { it.name == "HabitWidgetModule" } as HabitWidgetModule
    /**
     * A getter, so every read fetches the preferences again; the file name must match the one the
     * module writes to.
     */
    private val prefs get() = context.getSharedPreferences("HabitPrefs", Context.MODE_PRIVATE)

    /**
     * Builds a one-habit list with a fixed color. A null weekCompletion leaves the key out
     * entirely, rather than storing an empty array; otherwise all seven days get the same flag.
     */
    private fun habits(title: String, weekCompletion: Boolean?) = JavaOnlyArray.of(
        JavaOnlyMap.of("title", title, "color", "#3366FF").apply {
            if (weekCompletion != null) putArray("weekCompletion", JavaOnlyArray.from(List(7) { weekCompletion }))
        }
    )

    /**
     * list() lays the widget out first; without that the list has no child rows to read.
     */
    private fun rowTitles(id: Int) = host.list(id).let { list ->
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.habit_title)!!.text.toString() }
    }

    @Test
    fun updateTodayWidgetStoresCountsAndRedrawsTodayWidgets() {
        val id = host.placeToday()
        module.updateTodayWidget(true, 4, 3, "Hoje", "Hábitos de hoje", "Seja Pro", "Assine", "Nada", "de")
        host.deliverBroadcasts()

        assertEquals(4, prefs.getInt("todayHabits", 0))
        assertEquals("Hábitos de hoje", prefs.getString("todayHabitsText", null))
        assertEquals("3", host.text(id, R.id.habits_count))
        assertEquals("de 4", host.text(id, R.id.of_total))
        // 3 completed of 4 gives 3 * 100 / 4 = 75.
        assertEquals(75, host.view(id).findViewById<ProgressBar>(R.id.progress_circle)!!.progress)
    }

    @Test
    fun updateWeeklyWidgetStoresHabitsAndRedrawsWeeklyWidgets() {
        val id = host.placeWeekly()
        // The quotes in the title check that they survive the round trip through the stored JSON
        // string and the list row unchanged.
        module.updateWeeklyWidget(true, habits("Say \"hi\"", true), "Seja Pro", "Assine", "Semana", "Nada")
        host.deliverBroadcasts()

        assertEquals("Say \"hi\"", JSONArray(prefs.getString("habits", null)).getJSONObject(0).getString("title"))
        assertEquals("Semana", host.text(id, R.id.widget_title))
        assertEquals(listOf("Say \"hi\""), rowTitles(id))
    }

    @Test
    fun updateAllWidgetsRedrawsBothKinds() {
        val today = host.placeToday()
        val weekly = host.placeWeekly()
        module.updateAllWidgets(
            true, 2, 1, habits("Read", false), "Hoje", "Hábitos", "Seja Pro", "Assine", "Semana", "Nada", "de"
        )
        host.deliverBroadcasts()

        assertEquals("de 2", host.text(today, R.id.of_total))
        // updateAllWidgets stores the weekly title under a key with the "widget." prefix, not
        // under its bare name.
        assertEquals("Semana", prefs.getString("widget.weeklyProgressText", null))
        assertEquals(listOf("Read"), rowTitles(weekly))
    }

    @Test
    fun habitWithoutWeekCompletionLeavesTheListEmpty() {
        val id = host.placeWeekly()
        // The habit has no weekCompletion key. The factory then builds no row for it, so the list
        // stays empty and the empty view shows.
        module.updateWeeklyWidget(true, habits("Read", null), "Seja Pro", "Assine", "Semana", "Nada")
        host.deliverBroadcasts()

        assertTrue(rowTitles(id).isEmpty())
        assertEquals(0, host.factory(id).count)
        assertTrue(host.shown(id, R.id.empty_view))
    }
}
