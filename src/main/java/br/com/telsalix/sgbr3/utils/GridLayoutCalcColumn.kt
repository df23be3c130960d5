/*
 * Estimates how many fixed-width columns fit across the screen.
 */
package br.com.telsalix.sgbr3.utils

import android.content.Context

object GridLayoutCalcColumn {
    fun calculateNoOfColumns(context: Context, columnWidthDp: Float): Int {
        val displayMetrics = context.resources.displayMetrics
        // Pixels over density gives dp, for example 1080 / 2.75 ≈ 392.7, and 392.7 / 120 + 0.5 →
        // 3.
        val screenWidthDp = displayMetrics.widthPixels / displayMetrics.density
        return (screenWidthDp / columnWidthDp + 0.5).toInt() // +0.5 for correct rounding to nearest integer
    }
}
