package com.bramerio.tvwatch

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

// Image whose height follows its width by a fixed ratio.
class RatioImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ImageView(context, attrs) {

    // height / width
    var ratio: Float = 1.5f
        set(value) {
            field = value
            // Re-measures so the height follows the new ratio.
            requestLayout()
        }

    init {
        clipToOutline = true // artwork takes the container's rounded edges
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Height follows the width given by the parent.
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // The parent's height spec is ignored; for example, a width of 200 with ratio 1.5 gives a
        // height of 300.
        setMeasuredDimension(w, (w * ratio).toInt())
    }
}
