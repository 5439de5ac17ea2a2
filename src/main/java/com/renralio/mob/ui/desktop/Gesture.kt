/*
 * Lists the gesture kinds a touch sequence can be classified as, from Undecided to Done.
 */
package com.renralio.mob.ui.desktop

internal enum class Gesture { Undecided, Drag, TwoFinger, Zoom, Scroll, Done }
