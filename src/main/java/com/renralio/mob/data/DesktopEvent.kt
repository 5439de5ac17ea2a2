package com.renralio.mob.data

/** A parsed live desktop update event. */
sealed class DesktopEvent {
    /** Memory usage update. */
    data class Memory(val info: MemoryInfo) : DesktopEvent()
    /** Disk usage update. */
    data class Disk(val info: DiskInfo) : DesktopEvent()
    /** A desktop session's state changed. */
    data class Desktop(val info: DesktopInfo) : DesktopEvent()
}
