/*
 * Builds three themed popups: a single-choice picker, a confirm prompt and an anchored dropdown
 * menu. `choose` and `confirm` both call `create`. It inflates `popup.xml` into a `Dialog` with
 * the `Popup` style and returns the dialog and its root unshown, so the caller fills the option
 * list or reveals the button row before calling `show`. `menu` builds a `PopupWindow` from
 * `popup_menu` instead. It measures the window by hand to place it beside the anchor, then
 * animates it open. In both pickers a row dismisses before calling `onPick` with its index, and
 * focus moves to the selected row after the popup is shown.
 */
package com.bramerio.tvwatch

import android.app.Activity
import android.app.Dialog
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

// Themed modal popups (themed Dialogs): a value picker
// (`popup.xml` single-choice) and a confirm (`popup.xml` buttons),
// plus an anchored dropdown menu.
object Popup {

    fun choose(
        activity: Activity,
        title: String,
        options: List<String>,
        selected: Int,
        onDismiss: () -> Unit = {},
        onPick: (Int) -> Unit,
    ) {
        // A null message makes `create` hide the message view. `onDismiss` goes to the dialog's
        // dismiss listener, so it also runs on back or an outside tap, not only after a pick.
        val (dialog, root) = create(activity, title, null, onDismiss)
        val list = root.findViewById<LinearLayout>(R.id.popupOptions)
        options.forEachIndexed { i, label ->
            val row = LayoutInflater.from(activity).inflate(R.layout.popup_option, list, false)
            val tv = row.findViewById<TextView>(R.id.optionLabel)
            tv.text = label
            // Selected = highlighted + bold + trailing check.
            val isSelected = i == selected
            row.isSelected = isSelected
            tv.setTypeface(null, if (isSelected) Typeface.BOLD else Typeface.NORMAL)
            row.findViewById<View>(R.id.optionCheck).visibility =
                if (isSelected) View.VISIBLE else View.INVISIBLE
            // Each row captures its own index `i`, so `onPick` gets the row's position in
            // `options`.
            row.setOnClickListener { dialog.dismiss(); onPick(i) }
            list.addView(row)
        }
        // Rows only take focus once the dialog is showing. The focus request is clamped to a valid
        // index, so a `selected` of -1 focuses the first row.
        dialog.show()
        // Focus the current choice, not the first.
        list.getChildAt(selected.coerceIn(0, options.size - 1))?.let { it.post { it.requestFocus() } }
    }

    // Small anchored dropdown: a `popup_menu` in its own PopupWindow.
    // Anchored to the tap, clamped to stay on-screen; closes on pick
    // or tap-outside.
    fun menu(
        anchor: View,
        title: String,
        options: List<String>,
        selected: Int,
        onDismiss: () -> Unit = {},
        onPick: (Int) -> Unit,
    ) {
        val ctx = anchor.context
        val root = LayoutInflater.from(ctx).inflate(R.layout.popup_menu, null)
        root.findViewById<TextView>(R.id.menuTitle).text = title
        val list = root.findViewById<LinearLayout>(R.id.menuOptions)
        // The last argument makes the window focusable, so D-pad keys reach the rows and back
        // closes the menu.
        val window = PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, true)

        options.forEachIndexed { i, label ->
            val row = LayoutInflater.from(ctx).inflate(R.layout.popup_menu_option, list, false)
            val tv = row.findViewById<TextView>(R.id.optionLabel)
            tv.text = label
            row.isSelected = i == selected
            tv.setTypeface(null, if (i == selected) Typeface.BOLD else Typeface.NORMAL)
            row.findViewById<View>(R.id.optionCheck).visibility =
                if (i == selected) View.VISIBLE else View.INVISIBLE
            row.setOnClickListener { window.dismiss(); onPick(i) }
            list.addView(row)
        }

        // Measure, capping the height at 70% of the screen so a long
        // list scrolls.
        val screen = anchor.rootView.height
        // Width is unconstrained so the menu takes its natural width. Height is capped at 70% of
        // the root view, for example at most 756 px when the root is 1080 px tall.
        root.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec((screen * 0.7).toInt(), View.MeasureSpec.AT_MOST),
        )
        val w = root.measuredWidth
        val h = root.measuredHeight
        // The window takes the capped measured height rather than `WRAP_CONTENT`, so a long list
        // scrolls inside it.
        window.height = h

        // Open upward off the anchor, right edge aligned; flip below
        // only when there's no room above.
        val loc = IntArray(2)
        anchor.getLocationInWindow(loc)
        // This lines up the right edges. For an anchor at x=1500 with width 200 and a menu 400
        // wide, x=1300. The clamp then keeps the left edge at least `dp(16)` in.
        var x = loc[0] + anchor.width - w
        x = x.coerceAtLeast(ctx.dp(16))
        // Above means the top edge sits at `dp(16)` or lower. Otherwise y moves below the anchor's
        // bottom with the same `dp(10)` gap.
        var y = loc[1] - h - ctx.dp(10)
        val above = y >= ctx.dp(16)
        if (!above) y = loc[1] + anchor.height + ctx.dp(10)

        // Transparent window background = no window frame.
        window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        window.isOutsideTouchable = true
        window.elevation = ctx.dp(12).toFloat()
        window.setOnDismissListener { onDismiss() }
        // `x` and `y` come from `getLocationInWindow`, so they are given against the anchor's root
        // view with no gravity offset.
        window.showAtLocation(anchor.rootView, Gravity.NO_GRAVITY, x, y)

        // Grow toward the anchor: scale from whichever edge faces the
        // button (bottom when above, top when below).
        root.pivotX = (loc[0] + anchor.width / 2f - x).coerceIn(0f, w.toFloat())
        // `pivotX` is the anchor's centre measured within the menu, clamped to the menu width.
        // `pivotY` is the edge nearest the anchor.
        root.pivotY = if (above) h.toFloat() else 0f
        // These are the start values; the animation below takes all three to 1 over 160 ms.
        root.scaleX = 0.85f; root.scaleY = 0.4f; root.alpha = 0f
        root.animate().scaleX(1f).scaleY(1f).alpha(1f)
            .setDuration(160).setInterpolator(DecelerateInterpolator()).start()

        list.getChildAt(selected.coerceIn(0, options.size - 1))?.let { it.post { it.requestFocus() } }
    }

    fun confirm(
        activity: Activity,
        title: String,
        message: String,
        confirmLabel: String,
        onConfirm: () -> Unit,
    ) {
        // An empty lambda is passed because `confirm` needs no dismiss callback.
        val (dialog, root) = create(activity, title, message) {}
        // This shows the cancel/confirm row in place of the option list that `choose` uses.
        root.findViewById<View>(R.id.popupButtons).visibility = View.VISIBLE
        root.findViewById<View>(R.id.popupOptions).visibility = View.GONE
        val cancel = root.findViewById<TextView>(R.id.popupCancel)
        val confirm = root.findViewById<TextView>(R.id.popupConfirm)
        confirm.text = confirmLabel
        cancel.setOnClickListener { dialog.dismiss() }
        // Only the confirm button calls `onConfirm`; cancel, back or an outside tap just closes
        // the dialog.
        confirm.setOnClickListener { dialog.dismiss(); onConfirm() }
        dialog.show()
        cancel.requestFocus() // safe default
    }

    private fun create(
        activity: Activity,
        title: String,
        message: String?,
        onDismiss: () -> Unit,
    ): Pair<Dialog, View> {
        val root = LayoutInflater.from(activity).inflate(R.layout.popup, null)
        root.findViewById<TextView>(R.id.popupTitle).text = title
        val msg = root.findViewById<TextView>(R.id.popupMessage)
        msg.text = message
        // A null, empty or whitespace-only message removes the view, so no blank gap is left.
        msg.visibility = if (message.isNullOrBlank()) View.GONE else View.VISIBLE
        val dialog = Dialog(activity, R.style.Popup)
        dialog.setContentView(root)
        // Width is fixed at `dp(420)` and height wraps the content. The call is skipped if the
        // dialog has no window.
        dialog.window?.setLayout(activity.dp(420), ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.setOnDismissListener { onDismiss() }
        return dialog to root
    }
}
