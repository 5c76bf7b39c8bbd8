/*
 * The kinds of event FenceTrigger reports. eventName is the lowercase string passed to
 * Fence.buildMessage.
 */
package com.solbedex.fencing

enum class EventType(val eventName: String) {
    ENTER("entry"),
    EXIT("exit"),
    DWELL("dwell")
}
