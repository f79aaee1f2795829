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
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RemoteViews
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class HabitWidgetsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val host = shadowOf(AppWidgetManager.getInstance(context)).apply {
        setAlwaysRecreateViewsDuringUpdate(true)
    }

    private fun prefs(isProMember: Boolean) = context.getSharedPreferences("HabitPrefs", Context.MODE_PRIVATE)
        .edit().putBoolean("isProMember", isProMember)

    private fun placeToday() = host.createWidget(HabitTodayWidgetProvider::class.java, R.layout.habits_today_widget)
    private fun placeWeekly() = host.createWidget(HabitWidgetProvider::class.java, R.layout.habits_widget)
    private fun text(id: Int, viewId: Int) = host.getViewFor(id).findViewById<TextView>(viewId)!!.text.toString()
    private fun shown(id: Int, viewId: Int) = host.getViewFor(id).findViewById<View>(viewId)!!.visibility == View.VISIBLE

    /** Lays the widget out as a launcher would, so that the list builds its rows. */
    private fun list(id: Int): ListView {
        val view = host.getViewFor(id)
        val exactly = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY)
        view.measure(exactly, exactly)
        view.layout(0, 0, 800, 800)
        return view.findViewById(R.id.habits_list)!!
    }

    /**
     * The list's factory as a launcher binds it. Robolectric's own list adapter neither reloads it after
     * the provider's update nor marks its rows as collection items, so the tests play that part.
     */
    private fun factory(id: Int) = Robolectric.buildService(HabitWidgetService::class.java).create().get()
        .onGetViewFactory(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).apply { onCreate() }

    private fun dot(row: View, day: Int) = row.findViewById<ImageView>(
        context.resources.getIdentifier("dot_${day + 1}", "id", context.packageName)
    )!!

    @Test
    fun todayWidgetShowsProgressForPro() {
        prefs(true).putInt("todayHabits", 3).putInt("completedHabits", 2)
            .putString("todayText", "Hoje").putString("widget.ofText", "de").commit()
        val id = placeToday()

        assertTrue(shown(id, R.id.habit_info))
        assertFalse(shown(id, R.id.pro_message))
        assertEquals("2", text(id, R.id.habits_count))
        assertEquals("de 3", text(id, R.id.of_total))
        assertEquals("Hoje", text(id, R.id.today_text))
        assertEquals(66, host.getViewFor(id).findViewById<ProgressBar>(R.id.progress_circle)!!.progress)
    }

    @Test
    fun todayWidgetShowsUpgradeFromResourcesWithoutPro() {
        prefs(false).commit()
        val id = placeToday()

        assertFalse(shown(id, R.id.habit_info))
        assertTrue(shown(id, R.id.pro_message))
        assertEquals(context.getString(R.string.upgrade_to_pro), text(id, R.id.upgrade_title))
        assertEquals(context.getString(R.string.track_with_widgets), text(id, R.id.upgrade_message))
    }

    @Test
    fun weeklyWidgetListsHabitsForPro() {
        prefs(true).putString("widget.weeklyProgressText", "Semana").putString(
            "habits",
            """[{"title":"Read","color":"#FF0000","weekCompletion":[true,true,true,true,true,true,true]},
               {"title":"Run","color":"#00FF00","weekCompletion":[false,false,false,false,false,false,false]}]"""
        ).commit()
        val id = placeWeekly()
        val list = list(id)

        assertEquals("Semana", text(id, R.id.widget_title))
        assertFalse(shown(id, R.id.empty_view))
        assertEquals(2, list.childCount)
        assertEquals("Run", list.getChildAt(1).findViewById<TextView>(R.id.habit_title)!!.text.toString())
    }

    @Test
    fun weeklyWidgetShowsEmptyViewForProWithoutHabits() {
        prefs(true).putString("habits", "[]").commit()
        val id = placeWeekly()

        assertFalse(shown(id, R.id.habits_list))
        assertTrue(shown(id, R.id.empty_view))
        assertEquals(context.getString(R.string.no_habits_for_today), text(id, R.id.empty_view))
    }

    @Test
    fun weeklyWidgetShowsStoredUpgradeTextsWithoutPro() {
        prefs(false).putString("widget.upgradeTitle", "Seja Pro").putString("widget.upgradeMessage", "Assine")
            .putString("habits", """[{"title":"Read","color":"#FF0000","weekCompletion":[]}]""").commit()
        val id = placeWeekly()

        assertTrue(shown(id, R.id.pro_message))
        assertFalse(shown(id, R.id.habits_list))
        assertFalse(shown(id, R.id.empty_view))
        assertEquals("Seja Pro", text(id, R.id.upgrade_title))
        assertEquals("Assine", text(id, R.id.upgrade_message))
    }

    @Test
    fun rowDotsMarkDoneDaysTodayAndTheRest() {
        val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1
        val done = (today + 1) % 7
        val flags = (0..6).joinToString(",") { (it == done).toString() }
        prefs(true).putString("habits", """[{"title":"Read","color":"#FF0000","weekCompletion":[$flags]}]""").commit()
        val row = list(placeWeekly()).getChildAt(0)

        assertEquals(R.drawable.week_dot_filled, shadowOf(dot(row, done).drawable).createdFromResId)
        assertEquals(0xFFFF0000.toInt(), (dot(row, done).colorFilter as PorterDuffColorFilter).color)
        assertEquals(R.drawable.week_dot_current, shadowOf(dot(row, today).drawable).createdFromResId)
        assertEquals(R.drawable.week_dot_empty, shadowOf(dot(row, (today + 2) % 7).drawable).createdFromResId)
    }

    @Test
    fun unparseableHabitsLeaveNoRowsAndTheFactoryShowsTheEmptyView() {
        prefs(true).putString("habits", "not json").commit()
        val id = placeWeekly()

        assertEquals(0, factory(id).count)
        assertFalse(shown(id, R.id.habits_list))
        assertTrue(shown(id, R.id.empty_view))
        assertEquals(context.getString(R.string.no_habits_for_today), text(id, R.id.empty_view))
    }


    @Test
    fun providersRedrawOnResizeAndOnUpdateBroadcastsThatCarryIds() {
        prefs(true).putInt("todayHabits", 4).putInt("completedHabits", 1).commit()
        val id = placeToday()
        val provider: AppWidgetProvider = host.getAppWidgetProviderFor(id)
        fun completed(count: Int) = prefs(true).putInt("completedHabits", count).commit()

        completed(2)
        provider.onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, Bundle()))
        assertEquals("2", text(id, R.id.habits_count))

        completed(3)
        provider.onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
        assertEquals("2", text(id, R.id.habits_count))

        provider.onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        assertEquals("3", text(id, R.id.habits_count))
    }

    @Test
    fun tappingEitherWidgetOpensTheApp() {
        prefs(false).commit()
        for ((id, root) in listOf(placeToday() to R.id.habits_today_widget_layout, placeWeekly() to R.id.habits_widget_layout)) {
            host.getViewFor(id).findViewById<View>(root)!!.performClick()
            assertEquals(MainActivity::class.java.name, shadowOf(context).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun tappingARowOpensTheAppWithTheHabit() {
        prefs(true).putString("habits", """[{"title":"Read","color":"#FF0000","weekCompletion":[true,true,true,true,true,true,true]}]""").commit()
        val id = placeWeekly()
        val factory = factory(id)
        host.getViewFor(id).findViewById<ListView>(R.id.habits_list)!!.adapter = object : BaseAdapter() {
            override fun getCount() = factory.count
            override fun getItem(position: Int) = null
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup) = factory.getViewAt(position)
                .apply { addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }.apply(context, parent)
        }
        val list = list(id)
        list.performItemClick(list.getChildAt(0), 0, 0)

        val started = shadowOf(context).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals("0", started.getStringExtra("habit_id"))
        assertEquals("Read", started.getStringExtra("habit_title"))
    }
}
