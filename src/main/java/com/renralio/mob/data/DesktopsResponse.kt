/*
 * Desktop list plus host memory and disk readings; any may be absent.
 */
package com.renralio.mob.data

data class DesktopsResponse(
    val desktops: List<DesktopInfo>?,
    val memory: MemoryInfo?,
    val disk: DiskInfo?,
)
