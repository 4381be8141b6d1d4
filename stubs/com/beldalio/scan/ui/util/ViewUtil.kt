/*
 * Stand-in for the scan UI library's view helpers (com.beldalio.scan.ui.util).
 */
package com.beldalio.scan.ui.util

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes

fun Context.getColorByRes(@ColorRes colorRes: Int): Int = resources.getColor(colorRes, theme)

fun TextView.setTextSizeByRes(@DimenRes dimenRes: Int) =
    setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(dimenRes))

fun View.hide() {
    visibility = View.INVISIBLE
}

fun View.show() {
    visibility = View.VISIBLE
}
