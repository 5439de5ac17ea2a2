/*
 * Possible states of a sync; the enum holds no transition rules itself.
 */
package com.renralio.mob.viewmodel

enum class SyncState { None, Syncing, Offline, Failed }
