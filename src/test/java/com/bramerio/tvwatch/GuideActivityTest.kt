package com.bramerio.tvwatch

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GuideActivityTest : Harness() {

    @Test
    fun rowsShowEachChannelsProgrammesAndOkPlaysTheChannel() {
        val home = openHome()
        home.findViewById<View>(R.id.tileLive).performClick()
        val browse = next(home) as BrowseActivity
        waitUntil { browse.findViewById<RecyclerView>(R.id.grid).childCount == 3 }
        browse.findViewById<View>(R.id.guideBtn).performClick()
        val guide = next(browse)
        val rows = guide.findViewById<RecyclerView>(R.id.guideRows)
        fun strip(row: Int) = texts(rows.getChildAt(row).findViewById<FrameLayout>(R.id.strip)).filter { it.isNotBlank() }
        waitUntil { rows.childCount == 3 && "Business Hour" in strip(0) && "Late Desk" in strip(1) }
        assertEquals(listOf("World News", "City News", "Sports One"), (0 until 3).map { texts(rows.getChildAt(it))[0] })
        assertTrue(strip(0).containsAll(listOf("Morning Report", "Business Hour", "Weather Now")))
        assertEquals(listOf("No guide information"), strip(2))

        // The 30-second clock tick leaves focus on a later programme the viewer moved to.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        assertTrue(find(rows.getChildAt(0), "Business Hour").requestFocus())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertEquals("Business Hour", texts(rows.findFocus())[0])

        find(rows.getChildAt(1), "City Live").performClick()
        val started = shadowOf(guide).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component!!.className)
        assertEquals(1, started.getIntExtra("channelIndex", -1))
    }
}
