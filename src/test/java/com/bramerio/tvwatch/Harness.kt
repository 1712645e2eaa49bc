package com.bramerio.tvwatch

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bramerio.tvwatch.stubs.PanelServer
import com.bramerio.tvwatch.stubs.SyncServer
import com.bramerio.tvwatch.stubs.UpdateServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Job
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Shared set-up of the app tests: the stand-in servers on loopback and a fresh app state. */
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
abstract class Harness {
    val app: App get() = RuntimeEnvironment.getApplication() as App
    val store: Store get() = Store(app)

    @Before
    fun freshState() {
        System.setProperty("tvwatch.sync", syncServer.url)
        System.setProperty("tvwatch.updates", updates.url)
        // No release unless a test offers one, so no update dialog covers the screens.
        updates.version = null
        // Objects outlive one test's application; point them at this one.
        fun field(name: String) = Sync::class.java.getDeclaredField(name).apply { isAccessible = true }
        field("appContext").set(Sync, app)
        // A debounced push of an earlier test is cancelled, so it can't reach this test's server.
        (field("pushJobs").get(Sync) as MutableMap<*, *>).apply { values.forEach { (it as Job).cancel() } }.clear()
        (field("dirty").get(Sync) as MutableSet<*>).clear()
        (Epg::class.java.getDeclaredField("cache").apply { isAccessible = true }.get(Epg) as MutableMap<*, *>).clear()
        Repo.clearMemory()
    }

    /** Home of a saved playlist, opened from the app's start. */
    fun openHome(playlist: Playlist = savePlaylist()): HomeActivity {
        store.lastPlaylistId = playlist.id
        return next(launchApp()) as HomeActivity
    }

    /** A series' details, opened from Home through the Series grid. */
    fun openSeries(playlist: Playlist, name: String): SeriesActivity {
        val home = openHome(playlist)
        home.findViewById<View>(R.id.tileSeries).performClick()
        val browse = next(home)
        val grid = browse.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.grid)
        waitUntil { grid.childCount == 2 }
        find(grid, name).performClick()
        return next(browse) as SeriesActivity
    }

    /** A playlist on the panel stand-in. */
    fun savePlaylist(name: String = "Den", user: String = "demo", pass: String = "demo123") =
        store.addPlaylist(name, panel.url, user, pass)

    /** Runs the main looper until [done] holds. */
    fun waitUntil(seconds: Int = 15, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            // The fake clock moves on too, for delayed posts and the players' clocks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(5)
        }
        fail("condition not met in $seconds s")
    }

    /** Runs the main looper and the fake clock for [millis] of real time. */
    fun idle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        waitUntil { System.currentTimeMillis() >= end }
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get()

    /** The app from its launcher intent, as the launcher starts it. */
    fun launchApp(): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        return launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    /** Opens the screen that [from] started last, as the system would. */
    fun next(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("nothing started")
        @Suppress("UNCHECKED_CAST")
        return launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /** Every text shown under [view], in order. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun Activity.texts(): List<String> = texts(window.decorView)

    fun dialogTexts(): List<String> = texts(ShadowDialog.getLatestDialog()!!.window!!.decorView)

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()!!

    /** The clickable view under [root] that shows [text]. */
    fun find(root: View, text: String): View {
        var view = findOrNull(root, text) ?: throw AssertionError("no \"$text\" in ${texts(root)}")
        while (!view.isClickable && !view.isLongClickable) view = view.parent as View
        return view
    }

    private fun findOrNull(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findOrNull(view.getChildAt(it), text) }
        else -> null
    }

    companion object {
        val panel by lazy { PanelServer().also { it.start() } }
        val syncServer by lazy { SyncServer(panel.url).also { it.start() } }
        val updates by lazy { UpdateServer(File("target/resources.ap_")).also { it.start() } }
    }
}
