package br.com.dorsaren.habitup

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The start. It plays the JavaScript app and React Native's runtime, which can't run here: it makes the
 * React Native context, takes HabitWidgetModule from HabitWidgetPackage, places one widget of each kind,
 * calls updateAllWidgets with the values of the JSON file named by -Dwidgets.input and prints what each
 * widget shows. It is run by the README's command, not as a test.
 */
@RunWith(RobolectricTestRunner::class)
class HabitWidgetExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val host = WidgetHost(context)
        val module = HabitWidgetPackage().createNativeModules(BridgeReactContext(context))
            .single { it.name == "HabitWidgetModule" } as HabitWidgetModule
        val widgets = mapOf("Today widget" to host.placeToday(), "Weekly widget" to host.placeWeekly())

        val input = JSONObject(File(System.getProperty("widgets.input")).readText())
        val habits = JavaOnlyArray()
        val habitsJson = input.getJSONArray("habits")
        for (i in 0 until habitsJson.length()) {
            val habit = habitsJson.getJSONObject(i)
            val week = habit.getJSONArray("weekCompletion")
            habits.pushMap(JavaOnlyMap.of(
                "title", habit.getString("title"),
                "color", habit.getString("color"),
                "weekCompletion", JavaOnlyArray.from(List(week.length()) { week.getBoolean(it) })
            ))
        }
        // The JavaScript app takes Pro membership from its billing; here that billing answers unpaid.
        module.updateAllWidgets(
            false, input.getInt("todayHabits"), input.getInt("completedHabits"), habits,
            input.getString("todayText"), input.getString("todayHabitsText"), input.getString("upgradeTitle"),
            input.getString("upgradeMessage"), input.getString("weeklyProgressText"),
            input.getString("noHabitsText"), input.getString("ofText")
        )
        host.deliverBroadcasts()

        widgets.forEach { (name, id) ->
            println("$name:")
            show(host.view(id))
        }
    }

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is TextView -> if (view.text.isNotBlank()) println("  ${view.text}")
            is ViewGroup -> for (i in 0 until view.childCount) show(view.getChildAt(i))
        }
    }
}
