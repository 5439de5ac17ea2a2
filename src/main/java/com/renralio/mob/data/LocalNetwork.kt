/*
 * Whether the system keeps Mob off the local network: true where the platform has the local
 * network permission and it is not granted. refresh reads the grant again.
 */
package com.renralio.mob.data

import android.content.Context
import android.content.pm.PackageManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object LocalNetwork {
    private const val PERMISSION = "android.permission.ACCESS_LOCAL_NETWORK"

    private val _blocked = MutableStateFlow(false)
    val blocked: StateFlow<Boolean> = _blocked.asStateFlow()

    fun refresh(context: Context) {
        // Platforms without the permission never block.
        val known = runCatching { context.packageManager.getPermissionInfo(PERMISSION, 0) }.isSuccess
        _blocked.value = known && context.checkSelfPermission(PERMISSION) != PackageManager.PERMISSION_GRANTED
    }
}
