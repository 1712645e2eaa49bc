/*
 * Shows text chips with one selected chip, marked by the view's selected state. Either a click or
 * gaining focus, as with D-pad movement, selects a chip and passes its position to onPick.
 */
package com.bramerio.tvwatch

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Chip strip; clicking or focusing a chip selects it and reports its position. */
class ChipAdapter(private val onPick: (Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var rows: List<String> = emptyList()
        set(value) { field = value; notifyDataSetChanged() }
    var selected = 0
        set(value) { val old = field; field = value; notifyItemChanged(old); notifyItemChanged(value) }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(parent.inflate(R.layout.item_chip)) {}

    override fun getItemCount() = rows.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val ui = holder.itemView as TextView
        ui.text = rows[position]
        ui.isSelected = position == selected
        val choose = {
            val pick = holder.bindingAdapterPosition
            if (pick != RecyclerView.NO_POSITION && pick != selected) {
                selected = pick; onPick(pick)
            }
        }
        ui.setOnClickListener { choose() }
        ui.setOnFocusChangeListener { _, focused -> if (focused) choose() }
    }
}
