/*
 * Shows category rows, each a name and a count label, and keeps one selected row, highlighted
 * through the row view's selected state. Clicking a row moves the selection there and passes the
 * position to onPick.
 */
package com.bramerio.tvwatch

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Category list; clicking a row selects it and reports its position. */
class CategoryAdapter(private val onPick: (Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /** Category name and count label per row. */
    var rows: List<Pair<String, String>> = emptyList()
        set(value) { field = value; notifyDataSetChanged() }
    /**
     * Setting this rebinds the old and new positions so that only one row looks selected. It does
     * not call onPick.
     */
    var selected = 0
        set(value) { val old = field; field = value; notifyItemChanged(old); notifyItemChanged(value) }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(parent.inflate(R.layout.item_category)) {}

    override fun getItemCount() = rows.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val ui = holder.itemView
        ui.findViewById<TextView>(R.id.name).text = rows[position].first
        ui.findViewById<TextView>(R.id.count).text = rows[position].second
        ui.isSelected = position == selected
        ui.setOnClickListener {
            // The position is read at click time, because the bound position can be stale.
            // NO_POSITION means the row is being removed or is not laid out.
            val pick = holder.bindingAdapterPosition
            if (pick == RecyclerView.NO_POSITION) return@setOnClickListener
            selected = pick
            onPick(pick)
        }
    }
}
