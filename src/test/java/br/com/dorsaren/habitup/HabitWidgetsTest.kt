/*
 * Checks the today and weekly widget providers against what they read from the HabitPrefs
 * preferences. Each test commits its preferences before placing a widget, because placing it makes
 * the provider draw with whatever is stored at that moment. The tests cover Pro against non-Pro
 * layouts, list rows and their day dots, and empty or unreadable habits. They also cover redraws
 * on resize and on update broadcasts, and taps that start MainActivity.
 */
package br.com.dorsaren.habitup

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RemoteViews
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class HabitWidgetsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val host = WidgetHost(context)

    /**
     * Returns an editor that is not yet committed. Callers chain their own puts onto it and must
     * commit before placing a widget.
     */
    private fun prefs(isProMember: Boolean) = context.getSharedPreferences("HabitPrefs", Context.MODE_PRIVATE)
        .edit().putBoolean("isProMember", isProMember)

    /**
     * Day indexes 0 to 6 map to the ids dot_1 to dot_7, looked up by name.
     */
    private fun dot(row: View, day: Int) = row.findViewById<ImageView>(
        context.resources.getIdentifier("dot_${day + 1}", "id", context.packageName)
    )!!

    @Test
    fun todayWidgetShowsProgressForPro() {
        prefs(true).putInt("todayHabits", 3).putInt("completedHabits", 2)
            .putString("todayText", "Hoje").putString("widget.ofText", "de").commit()
        val id = host.placeToday()

        assertTrue(host.shown(id, R.id.habit_info))
        assertFalse(host.shown(id, R.id.pro_message))
        assertEquals("2", host.text(id, R.id.habits_count))
        assertEquals("de 3", host.text(id, R.id.of_total))
        assertEquals("Hoje", host.text(id, R.id.today_text))
        // 2 of 3 gives 66, not 67, because the percentage is truncated: 200 / 3 = 66.
        assertEquals(66, host.view(id).findViewById<ProgressBar>(R.id.progress_circle)!!.progress)
    }

    @Test
    fun todayWidgetShowsUpgradeFromResourcesWithoutPro() {
        // Nothing but the Pro flag is stored, so the upgrade texts come from the string resources.
        prefs(false).commit()
        val id = host.placeToday()

        assertFalse(host.shown(id, R.id.habit_info))
        assertTrue(host.shown(id, R.id.pro_message))
        assertEquals(context.getString(R.string.upgrade_to_pro), host.text(id, R.id.upgrade_title))
        assertEquals(context.getString(R.string.track_with_widgets), host.text(id, R.id.upgrade_message))
    }

    @Test
    fun weeklyWidgetListsHabitsForPro() {
        // Rows follow the order of the stored array, so "Run" is the second row.
        prefs(true).putString("widget.weeklyProgressText", "Semana").putString(
            "habits",
            """[{"title":"Read","color":"#FF0000","weekCompletion":[true,true,true,true,true,true,true]},
               {"title":"Run","color":"#00FF00","weekCompletion":[false,false,false,false,false,false,false]}]"""
        ).commit()
        val id = host.placeWeekly()
        val list = host.list(id)

        assertEquals("Semana", host.text(id, R.id.widget_title))
        assertFalse(host.shown(id, R.id.empty_view))
        assertEquals(2, list.childCount)
        assertEquals("Run", list.getChildAt(1).findViewById<TextView>(R.id.habit_title)!!.text.toString())
    }

    @Test
    fun weeklyWidgetShowsEmptyViewForProWithoutHabits() {
        // An empty array hides the list and shows the empty view with the resource text, since no
        // empty text is stored.
        prefs(true).putString("habits", "[]").commit()
        val id = host.placeWeekly()

        assertFalse(host.shown(id, R.id.habits_list))
        assertTrue(host.shown(id, R.id.empty_view))
        assertEquals(context.getString(R.string.no_habits_for_today), host.text(id, R.id.empty_view))
    }

    @Test
    fun weeklyWidgetShowsStoredUpgradeTextsWithoutPro() {
        // Without Pro, the upgrade texts come from the stored "widget." keys. Both the list and
        // the empty view are hidden, even though a habit is stored.
        prefs(false).putString("widget.upgradeTitle", "Seja Pro").putString("widget.upgradeMessage", "Assine")
            .putString("habits", """[{"title":"Read","color":"#FF0000","weekCompletion":[]}]""").commit()
        val id = host.placeWeekly()

        assertTrue(host.shown(id, R.id.pro_message))
        assertFalse(host.shown(id, R.id.habits_list))
        assertFalse(host.shown(id, R.id.empty_view))
        assertEquals("Seja Pro", host.text(id, R.id.upgrade_title))
        assertEquals("Assine", host.text(id, R.id.upgrade_message))
    }

    @Test
    fun rowDotsMarkDoneDaysTodayAndTheRest() {
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so today is a Sunday-first index
        // from 0 to 6. On a Wednesday (4), today is 3, done is 4, and the empty dot checked is 5.
        val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1
        // The next day, wrapping 6 to 0, so the done day always differs from today.
        val done = (today + 1) % 7
        val flags = (0..6).joinToString(",") { (it == done).toString() }
        prefs(true).putString("habits", """[{"title":"Read","color":"#FF0000","weekCompletion":[$flags]}]""").commit()
        val row = host.list(host.placeWeekly()).getChildAt(0)

        assertEquals(R.drawable.week_dot_filled, shadowOf(dot(row, done).drawable).createdFromResId)
        // The filled dot is tinted with the habit's "#FF0000", read as the opaque ARGB 0xFFFF0000.
        assertEquals(0xFFFF0000.toInt(), (dot(row, done).colorFilter as PorterDuffColorFilter).color)
        assertEquals(R.drawable.week_dot_current, shadowOf(dot(row, today).drawable).createdFromResId)
        assertEquals(R.drawable.week_dot_empty, shadowOf(dot(row, (today + 2) % 7).drawable).createdFromResId)
    }

    @Test
    fun unparseableHabitsLeaveNoRowsAndTheFactoryShowsTheEmptyView() {
        // A string that is not JSON gives the factory no rows. The provider then shows the empty
        // view just as it does for an empty array.
        prefs(true).putString("habits", "not json").commit()
        val id = host.placeWeekly()

        assertEquals(0, host.factory(id).count)
        assertFalse(host.shown(id, R.id.habits_list))
        assertTrue(host.shown(id, R.id.empty_view))
        assertEquals(context.getString(R.string.no_habits_for_today), host.text(id, R.id.empty_view))
    }

    @Test
    fun providersRedrawOnResizeAndOnUpdateBroadcastsThatCarryIds() {
        // The weekly widget is placed while non-Pro with title "A". Pro is switched on before the
        // today widget is placed, so each starts with different stored values.
        prefs(false).putString("widget.upgradeTitle", "A").commit()
        val weekly = host.placeWeekly()
        prefs(true).putInt("todayHabits", 4).putInt("completedHabits", 1).commit()
        val id = host.placeToday()
        val provider: AppWidgetProvider = host.manager.getAppWidgetProviderFor(id)
        fun completed(count: Int) = prefs(true).putInt("completedHabits", count).commit()
        // Sends the options-changed broadcast, with an empty options bundle, straight to the
        // provider of the given widget.
        fun resize(widget: Int) = host.manager.getAppWidgetProviderFor(widget).onReceive(
            context, Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, Bundle())
        )

        completed(2)
        // A resize redraws from the current preferences, so the count moves from 1 to 2.
        resize(id)
        assertEquals("2", host.text(id, R.id.habits_count))
        prefs(false).putString("widget.upgradeTitle", "B").commit()
        resize(weekly)
        assertEquals("B", host.text(weekly, R.id.upgrade_title))

        completed(3)
        // An update broadcast that carries no widget ids redraws nothing, so the count stays at
        // "2" although 3 is stored.
        provider.onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
        assertEquals("2", host.text(id, R.id.habits_count))

        // With the id in EXTRA_APPWIDGET_IDS, the same broadcast redraws and shows the stored 3.
        provider.onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        assertEquals("3", host.text(id, R.id.habits_count))
    }

    @Test
    fun tappingEitherWidgetOpensTheApp() {
        prefs(false).commit()
        for ((id, root) in listOf(host.placeToday() to R.id.habits_today_widget_layout, host.placeWeekly() to R.id.habits_widget_layout)) {
            // The click lands on each layout's root view, so the whole widget is the tap target.
            host.view(id).findViewById<View>(root)!!.performClick()
            // nextStartedActivity takes the started intents in order, so each loop pass reads the
            // start from its own click.
            assertEquals(MainActivity::class.java.name, shadowOf(context).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun tappingARowOpensTheAppWithTheHabit() {
        prefs(true).putString("habits", """[{"title":"Read","color":"#FF0000","weekCompletion":[true,true,true,true,true,true,true]}]""").commit()
        val id = host.placeWeekly()
        val factory = host.factory(id)
        // As the service's binder does on a device, the rows are marked as collection items.
        host.list(id).adapter = object : BaseAdapter() {
            override fun getCount() = factory.count
            override fun getItem(position: Int) = null
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup) = factory.getViewAt(position)
                .apply { addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }.apply(context, parent)
        }
        val list = host.list(id)
        list.performItemClick(list.getChildAt(0), 0, 0)

        val started = shadowOf(context).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // The stored habit has no id field, yet the first row's habit_id is "0".
        assertEquals("0", started.getStringExtra("habit_id"))
        assertEquals("Read", started.getStringExtra("habit_title"))
    }
}
