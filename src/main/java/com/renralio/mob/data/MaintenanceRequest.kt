package com.renralio.mob.data

/** Asks mobd to restart or upgrade ([action]), to [version] for an upgrade. */
data class MaintenanceRequest(val action: String, val version: String?)
