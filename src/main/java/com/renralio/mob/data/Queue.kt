/*
 * Pairs running and queued task lists; either list may be null.
 */
package com.renralio.mob.data

data class Queue(val running: List<Task>?, val queued: List<Task>?)
