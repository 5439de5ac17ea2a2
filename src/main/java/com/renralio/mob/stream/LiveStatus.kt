/*
 * Connection phases a live session reports, including an error state.
 */
package com.renralio.mob.stream

enum class LiveStatus { Idle, Connecting, Connected, Error }
