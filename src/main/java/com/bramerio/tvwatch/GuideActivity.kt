package com.bramerio.tvwatch

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A TV-Guide timetable: channel rows down the side, a time header across
 * the top, and programme blocks whose WIDTH is the programme's duration, with
 * the clock running left to right. Holds a three-hour window starting at the
 * current half-hour, and D-pad Left / Right at its edges slide it 90 minutes at
 * a time, between now and a day ahead.
 */
class GuideActivity : ComponentActivity(), Remote.Screen {
    override val screenLabel get() = "Looking at the TV guide"

    companion object {
        /** The channels shown, held statically. */
        var channels: List<Item> = emptyList()

        // Each sideways jump is 90 minutes; the window shown is three hours.
        private const val STEP_MIN = 90
        private const val WINDOW_MIN = 180
        // How far ahead the guide can be browsed: 24 hours.
        private const val MAX_AHEAD_MIN = 1440
    }

    private lateinit var playlist: Playlist
    private lateinit var rows: RecyclerView

    private val handler = Handler(Looper.getMainLooper())
    // Timeline origin, initially the top of the current half-hour.
    private var windowStart = 0L
    private val windowEnd get() = windowStart + WINDOW_MIN * 60_000L
    private var stripWidth = 0
    private var focusedOnce = false
    // Where to put focus once a shifted window has been re-laid-out.
    private var pendingFocus: Pair<Int, Long>? = null

    /**
     * Floors to a 30-minute boundary (1,800,000 ms), e.g. 10:47 becomes 10:30. It is recomputed on
     * every call, so the lower clamp in shift moves forward as the clock passes each half-hour.
     */
    private fun nowFloor() = (System.currentTimeMillis() / 1_800_000) * 1_800_000

    /** Time -> pixels along the timeline. */
    private fun xFor(t: Long): Int =
        (((t - windowStart).toFloat() / (windowEnd - windowStart)) * stripWidth).toInt()

    private val tick = object : Runnable {
        override fun run() {
            findViewById<TextView>(R.id.guideClock).text = Epg.timeAmPm(System.currentTimeMillis())
            // Re-draw so the "now" hairline creeps forward with the clock.
            if (stripWidth > 0) {
                drawTimeHeader()
                rows.adapter?.notifyItemRangeChanged(0, channels.size, "now")
            }
            handler.postDelayed(this, 30_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        wireBack()

        val store = Store(this)
        playlist = store.playlist(intent.getStringExtra("playlist") ?: "") ?: run { finish(); return }

        findViewById<TextView>(R.id.guideCategory).text = intent.getStringExtra("category") ?: ""

        // Snap the window to the start of the current half-hour.
        windowStart = nowFloor()
        rows = findViewById(R.id.guideRows)
        rows.layoutManager = LinearLayoutManager(this)
        // Block re-binds shouldn't flash — programme titles update in place.
        rows.itemAnimator = null

        if (channels.isEmpty()) {
            findViewById<TextView>(R.id.guideEmpty).apply { visibility = View.VISIBLE; text = "No channels here" }
            return
        }

        // This is posted so that rows.width has been measured.
        rows.post {
            // The 210 dp channel column is offset the same way in the time header.
            stripWidth = rows.width - dp(210)   // minus the channel column
            drawTimeHeader()
            rows.adapter = RowAdapter()
            // Land focus on the first channel at the current time.
            rows.post { focusRow(0, System.currentTimeMillis()) }
        }
        // This starts the 30-second clock loop, which onDestroy cancels.
        tick.run()
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    // ---- timeline header ----------------------------------------------------

    private fun drawTimeHeader() {
        val header = findViewById<FrameLayout>(R.id.timeHeader)
        header.removeAllViews()
        // A clock label at every half-hour across the window.
        var t = windowStart
        while (t < windowEnd) {
            header.addView(TextView(this).apply {
                text = Epg.timeAmPm(t)
                textSize = 12f
                setTextColor(ContextCompat.getColor(this@GuideActivity, R.color.text_dim))
                gravity = Gravity.CENTER_VERTICAL
            }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
                .apply { leftMargin = dp(210) + xFor(t) + dp(6) })
            t += 30 * 60_000L
        }
        // The "now" hairline (accent), if the current time is inside the window.
        val now = System.currentTimeMillis()
        if (now in windowStart until windowEnd) {
            header.addView(View(this).apply { setBackgroundColor(ContextCompat.getColor(this@GuideActivity, R.color.accent)) },
                FrameLayout.LayoutParams(dp(2), ViewGroup.LayoutParams.MATCH_PARENT).apply { leftMargin = dp(210) + xFor(now) })
        }
    }

    // ---- focus + selection --------------------------------------------------

    private fun showDetails(ch: Item, p: Program?) {
        val title = findViewById<TextView>(R.id.detailTitle)
        val meta = findViewById<TextView>(R.id.detailMeta)
        val desc = findViewById<TextView>(R.id.detailDesc)
        if (p == null) {
            title.text = ch.name
            meta.text = if (Epg.hasGuide(ch)) "Loading guide…" else "No guide information for this channel"
            desc.text = "Press OK to watch."
        } else {
            val mins = (p.end - p.start) / 60_000
            val live = if (p.isNow()) "  ·  ON NOW" else ""
            title.text = p.title.ifBlank { "Untitled" }
            meta.text = "${Epg.timeAmPm(p.start)} – ${Epg.timeAmPm(p.end)}  ·  ${mins} min  ·  ${ch.name}$live"
            desc.text = p.description.ifBlank { "No description." }
        }
    }

    /** Slide the window by [deltaMin], clamped between now and a day ahead. */
    private fun shift(row: Int, deltaMin: Int, focusT: Long) {
        // The earliest allowed start is the current half-hour and the latest is a day after it, so
        // the window's end can reach 27 hours ahead. When the clamp leaves the start unchanged,
        // nothing is redrawn.
        val newStart = (windowStart + deltaMin * 60_000L).coerceIn(nowFloor(), nowFloor() + MAX_AHEAD_MIN * 60_000L)
        if (newStart == windowStart) return
        windowStart = newStart
        // This is set before the rebind so that onBindViewHolder for this row picks it up and
        // restores focus on the rebuilt strip.
        pendingFocus = row to focusT
        drawTimeHeader()
        rows.adapter?.notifyDataSetChanged()
    }

    private fun focusRow(pos: Int, atT: Long) {
        // A row that is not laid out has no holder, so nothing gets focus.
        val holder = rows.findViewHolderForAdapterPosition(pos) as? RowHolder ?: return
        val strip = holder.strip
        for (i in 0 until strip.childCount) {
            val v = strip.getChildAt(i)
            val r = v.tag as? LongRange ?: continue
            // Blocks are added in time order, so this picks the block covering atT, or else the
            // first one after it. The untagged hairline is skipped.
            if (atT in r || atT < r.first) { v.requestFocus(); return }
        }
        // Fallback: the last focusable block.
        (0 until strip.childCount).map { strip.getChildAt(it) }.lastOrNull { it.isFocusable }?.requestFocus()
    }

    private fun play(position: Int) = Nav.open(this, playlist, channels, position)

    // ---- rows ---------------------------------------------------------------

    inner class RowHolder(view: View) : RecyclerView.ViewHolder(view) {
        val strip: FrameLayout = view.findViewById(R.id.strip)
        val vh = VH(view)
    }

    inner class RowAdapter : RecyclerView.Adapter<RowHolder>() {
        override fun getItemCount() = channels.size
        override fun onCreateViewHolder(parent: ViewGroup, vt: Int) =
            RowHolder(parent.inflate(R.layout.item_guide_row))

        /**
         * The payload is ignored, so the clock's "now" update rebuilds the whole strip.
         */
        override fun onBindViewHolder(h: RowHolder, pos: Int, p: MutableList<Any>) { onBindViewHolder(h, pos) }

        override fun onBindViewHolder(h: RowHolder, pos: Int) {
            val ch = channels[pos]
            h.vh.name.text = ch.name
            h.vh.image.load(ch.image, R.drawable.ic_live)

            val strip = h.strip
            // This is captured before removeAllViews, which takes focus away from the old blocks.
            val hadFocus = strip.hasFocus()
            // One millisecond past the focused block's start, as its start is also the end of the
            // block before it.
            val focusedAt = (strip.focusedChild?.tag as? LongRange)?.let { it.first + 1 }
            strip.removeAllViews()

            val programmes = Epg.cached(ch)
            // The holder may have been recycled for another channel before loading finishes, so
            // only a still-matching position is refreshed.
            if (programmes == null) Epg.load(playlist, ch) { if (h.bindingAdapterPosition == pos) notifyItemChanged(pos) }

            // Lay out filler blocks + programme blocks spanning the visible window.
            val visible = (programmes ?: emptyList()).filter { it.end > windowStart && it.start < windowEnd }
            if (visible.isEmpty()) {
                // With nothing inside the window, a single block spans the full three hours.
                addBlock(strip, ch, pos, null, windowStart, windowEnd, if (programmes == null && Epg.hasGuide(ch)) "Loading…" else "No guide information")
            } else {
                var cursor = windowStart
                for (p in visible) {
                    // Gaps of a minute or less are absorbed, and longer gaps get a dim filler
                    // block.
                    if (p.start > cursor + 60_000) addBlock(strip, ch, pos, null, cursor, p.start, "")
                    // Programmes that straddle the edges are clipped to the window, so the edge
                    // checks in addBlock compare against these clipped times.
                    addBlock(strip, ch, pos, p, maxOf(p.start, windowStart), minOf(p.end, windowEnd), p.title)
                    cursor = p.end
                }
                // A trailing filler is added only when more than a minute is left uncovered.
                if (cursor < windowEnd - 60_000) addBlock(strip, ch, pos, null, cursor, windowEnd, "")
            }

            // "Now" hairline.
            val now = System.currentTimeMillis()
            if (now in windowStart until windowEnd) {
                strip.addView(View(this@GuideActivity).apply {
                    setBackgroundColor(ContextCompat.getColor(this@GuideActivity, R.color.accent))
                    alpha = 0.8f
                    isFocusable = false
                }, FrameLayout.LayoutParams(dp(2), ViewGroup.LayoutParams.MATCH_PARENT).apply { leftMargin = xFor(now) })
            }

            // Restore focus after a window shift, or keep it on first build.
            pendingFocus?.let { (row, t0) ->
                if (row == pos) { pendingFocus = null; strip.post { focusRow(row, t0) } }
            }
            // A tick or guide-load rebind of the focused row keeps focus on a block that starts
            // later than now, and otherwise moves it to the block at the current time.
            if (hadFocus && pendingFocus == null) strip.post { focusRow(pos, maxOf(now, focusedAt ?: now)) }
            // Only the first bind of row 0 claims initial focus.
            if (!focusedOnce && pos == 0) { focusedOnce = true; strip.post { focusRow(0, now) } }
        }

        private fun addBlock(strip: FrameLayout, ch: Item, row: Int, p: Program?, start: Long, end: Long, label: String) {
            val v = strip.inflate(R.layout.item_guide_block)
            val left = xFor(start)
            // The 3 dp leaves a visible gap between blocks. The 8 dp floor keeps very short
            // programmes wide enough to focus. For example, on a 1,800 px strip a 180-minute
            // window is 10 px per minute, so a 30-minute block is 300 px minus the gap.
            val width = (xFor(end) - left - dp(3)).coerceAtLeast(dp(8))
            v.findViewById<TextView>(R.id.blockTitle).text = label
            v.findViewById<TextView>(R.id.blockTime).apply {
                text = if (p != null && width > dp(90)) "${Epg.time(p.start)} – ${Epg.time(p.end)}" else ""
                visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
            }
            v.isSelected = p != null && p.isNow()
            // focusRow reads this range to find the block for a time.
            v.tag = start..end
            v.setOnFocusChangeListener { _, f -> if (f) showDetails(ch, p) }
            v.setOnClickListener { play(row) }
            v.setOnKeyListener { _, keyCode, e ->
                if (e.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                val atFirst = start <= windowStart
                val atLast = end >= windowEnd
                // Right targets the old windowEnd, which lies inside the shifted window. Left
                // targets one millisecond before the old start, which lands on the block just
                // before it. At the earliest window, Left is consumed so focus cannot leave the
                // strip.
                when {
                    // D-pad Right at the window's end → look further ahead.
                    keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && atLast ->
                        { shift(row, STEP_MIN, windowEnd); true }
                    // D-pad Left at the start → step back towards now.
                    keyCode == KeyEvent.KEYCODE_DPAD_LEFT && atFirst && windowStart > nowFloor() ->
                        { shift(row, -STEP_MIN, windowStart - 1); true }
                    // Consume Left at the very start.
                    keyCode == KeyEvent.KEYCODE_DPAD_LEFT && atFirst -> true
                    else -> false
                }
            }
            if (p == null && label.isEmpty()) v.alpha = 0.5f
            strip.addView(v, FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT).apply { leftMargin = left + dp(2) })
        }
    }
}
