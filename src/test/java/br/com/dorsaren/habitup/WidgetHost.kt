package br.com.dorsaren.habitup

import android.appwidget.AppWidgetManager
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Plays the launcher in the tests: places the widgets and reads what they show. */
class WidgetHost(private val context: Application) {
    val manager = shadowOf(AppWidgetManager.getInstance(context)).apply { setAlwaysRecreateViewsDuringUpdate(true) }

    init {
        // Robolectric hands each broadcast to one shared instance of every manifest receiver whose
        // filter matches, even an explicit one; deliverBroadcasts hands them on as Android does.
        shadowOf(context).registeredReceivers.forEach { context.unregisterReceiver(it.broadcastReceiver) }
    }

    /** Delivers each broadcast sent so far to a new instance of the receiver that it names. */
    fun deliverBroadcasts() {
        val sent = shadowOf(context).broadcastIntents.toList()
        shadowOf(context).clearBroadcastIntents()
        sent.forEach {
            (Class.forName(it.component!!.className).getDeclaredConstructor().newInstance() as BroadcastReceiver)
                .onReceive(context, it)
        }
    }

    fun placeToday() = manager.createWidget(HabitTodayWidgetProvider::class.java, R.layout.habits_today_widget)
    fun placeWeekly() = manager.createWidget(HabitWidgetProvider::class.java, R.layout.habits_widget)
    fun view(id: Int): View = manager.getViewFor(id)
    fun text(id: Int, viewId: Int) = view(id).findViewById<TextView>(viewId)!!.text.toString()
    fun shown(id: Int, viewId: Int) = view(id).findViewById<View>(viewId)!!.visibility == View.VISIBLE

    /** Lays the widget out, so that the list builds its rows. */
    fun list(id: Int): ListView {
        val view = view(id)
        val exactly = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY)
        view.measure(exactly, exactly)
        view.layout(0, 0, 800, 800)
        return view.findViewById(R.id.habits_list)!!
    }

    /**
     * The list's factory as the launcher binds it after an update. Robolectric's own list adapter loads
     * it only while the provider's views are first applied, and doesn't mark its rows as collection
     * items, so the tests take this part.
     */
    fun factory(id: Int) = Robolectric.buildService(HabitWidgetService::class.java).create().get()
        .onGetViewFactory(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).apply { onCreate() }
}
