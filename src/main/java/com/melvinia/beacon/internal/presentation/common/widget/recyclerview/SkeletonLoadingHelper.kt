/*
 * Shows or hides placeholder rows on a RecyclerView by adding or removing one shared item
 * decoration, and isShowing records which state is current. The decoration draws after the list's
 * own content, so the rows appear over whatever the list holds.
 */
package com.melvinia.beacon.internal.presentation.common.widget.recyclerview

import android.graphics.Canvas
import android.graphics.Paint
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.ui.R

/**
 * Draws placeholder rows over the list while it loads. They are drawn, not added, so the list's
 * items and its paging stay untouched.
 */
internal class SkeletonLoadingHelper(private val recyclerView: RecyclerView) {

    /**
     * The paint and sizes are read once, when the helper is built, so later resource or theme
     * changes are not picked up.
     */
    private val skeleton = object : RecyclerView.ItemDecoration() {
        private val paint = Paint().apply { color = recyclerView.context.getColor(R.color.hs_beacon_skeleton) }
        private val rowHeight = recyclerView.resources.getDimensionPixelSize(R.dimen.hs_beacon_skeleton_row_height)
        private val gap = recyclerView.resources.getDimensionPixelSize(R.dimen.hs_beacon_card_list_item_gap)

        override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            // Rows are laid out from the top whatever the list contains. With gap 8 and rowHeight
            // 40, row 2 starts at 8 + 2 × 48 = 104 and ends at 144, and all five rows span the
            // full width.
            repeat(ROWS) { row ->
                val top = gap + row * (rowHeight + gap)
                canvas.drawRect(0f, top.toFloat(), parent.width.toFloat(), (top + rowHeight).toFloat(), paint)
            }
        }
    }

    var isShowing = false
        private set

    fun show() {
        // This guard stops the same decoration from being added twice, which would draw every row
        // twice.
        if (isShowing) return
        isShowing = true
        recyclerView.addItemDecoration(skeleton)
    }

    fun hide() {
        isShowing = false
        recyclerView.removeItemDecoration(skeleton)
    }

    private companion object {
        const val ROWS = 5
    }
}
