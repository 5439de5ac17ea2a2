package com.renralio.mob.data

/** mobd's answer to a maintenance request: the operation to follow. */
data class MaintenanceStarted(val operationId: String)
