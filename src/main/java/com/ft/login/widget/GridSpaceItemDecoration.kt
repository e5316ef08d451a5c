/*
 * Gives grid cells equal padding at the left and right outer edges and even gaps between columns,
 * with optional header and footer items handled apart from the grid.
 */
package com.ft.login.widget

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class GridSpaceItemDecoration(
        val context: Context,
        val spanCount: Int,
        val rowSpacing: Int,
        val columnSpacing: Int,
        val horizontalPadding: Int,
        private val hasHeader: Boolean = true,
        private val hasFooter: Boolean = true
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Position is counted from the first grid item. A header, or a view with no adapter
        // position, comes out negative and gets no offsets.
        var position = if (hasHeader) parent.getChildAdapterPosition(view) - 1 else parent.getChildAdapterPosition(view)

        if (position < 0) return
        val header = if (hasHeader) 1 else 0

        // The footer is the last adapter item. It gets only the left padding, with no top or right
        // offset.
        if (hasFooter && position == ((parent.adapter?.itemCount ?: 0) - 1 - header)) {
            outRect.left = horizontalPadding
        } else {
            var column = position % spanCount

            // Example with spanCount 3, horizontalPadding 30 and columnSpacing 12: left is 30, 14
            // and -2 and right is -2, 14 and 30 for columns 0, 1 and 2. That leaves 30 at both
            // outer edges, and each pair of neighbours adds up to a gap of 12.
            outRect.left = horizontalPadding - column * 2 * horizontalPadding / spanCount + columnSpacing * column / spanCount

            outRect.right = columnSpacing - columnSpacing * (column + 1) / spanCount - (horizontalPadding - (column + 1) * 2 * horizontalPadding / spanCount)

            // Items in the first row get no top spacing.
            if (position >= spanCount) {
                outRect.top = rowSpacing
            }
        }
    }
}
