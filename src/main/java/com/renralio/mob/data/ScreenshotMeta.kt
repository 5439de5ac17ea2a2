package com.renralio.mob.data

/**
 * Point-space size reported alongside a screenshot.
 */
internal class ScreenshotMeta(val point_width: Int?, val point_height: Int?)
