package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Spaces the list's rows: a top margin above the first, a gap between, a bottom margin below the last. */
internal class ListPaddingDecoration(
    context: Context,
    interItemSpacingResId: Int,
    topSpacingResId: Int,
    bottomSpacingResId: Int
) : RecyclerView.ItemDecoration() {

    private val gap = context.resources.getDimensionPixelSize(interItemSpacingResId)
    private val top = context.resources.getDimensionPixelSize(topSpacingResId)
    private val bottom = context.resources.getDimensionPixelSize(bottomSpacingResId)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        outRect.top = if (position == 0) top else gap
        outRect.bottom = if (position == state.itemCount - 1) bottom else 0
    }
}
