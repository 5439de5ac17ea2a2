package com.renralio.mob.data

/**
 * The screen's size in points.
 */
data class ScreenGeometry(val pointWidth: Int, val pointHeight: Int)
