/*
 * Pairs a nullable LocationEvent with a fence id.
 */
package com.solbedex.fencing

import com.solbedex.api.LocationEvent

data class OfflineEvent (
    val event: LocationEvent?,
    val fenceId: Long
)
