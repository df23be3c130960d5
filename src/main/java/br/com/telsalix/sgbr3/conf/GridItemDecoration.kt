/*
 * Splits the spacing between columns so every cell gets the same total horizontal inset, and each
 * gap between or beside cells equals gridSpacingPx.
 */
package br.com.telsalix.sgbr3.conf

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Even gaps of gridSpacingPx between and around the cells of a grid with gridSize columns.
 */
class GridItemDecoration(gridSpacingPx: Int, gridSize: Int) : RecyclerView.ItemDecoration() {
    private val mSizeGridSpacingPx: Int = gridSpacingPx
    private val mGridSize: Int = gridSize

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val column = position % mGridSize
        // With spacing 12 and 3 columns, column 0 gets left 12 and right 4, column 1 gets 8 and 8,
        // and column 2 gets 4 and 12, so neighbouring gaps add to 12; integer division can drop a
        // remainder.
        outRect.left = mSizeGridSpacingPx - column * mSizeGridSpacingPx / mGridSize
        outRect.right = (column + 1) * mSizeGridSpacingPx / mGridSize
        // Only the first row gets top spacing, while every row gets bottom spacing, so rows are
        // never separated twice.
        if (position < mGridSize) {
            outRect.top = mSizeGridSpacingPx
        }
        outRect.bottom = mSizeGridSpacingPx
    }
}
