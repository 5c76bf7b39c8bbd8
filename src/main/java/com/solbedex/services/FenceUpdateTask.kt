/*
 * Calls update on each fence held by SolbedexDataManager and does nothing when the fence list is
 * null.
 */
package com.solbedex.services

import com.solbedex.managers.SolbedexDataManager
import java.util.TimerTask

internal class FenceUpdateTask: TimerTask() {
    override fun run() {
        val manager = SolbedexDataManager.getInstance()
        val fences = manager.fences
        if (fences != null) {
            for (fence in fences) {
                fence.update()
            }
        }
    }
}
