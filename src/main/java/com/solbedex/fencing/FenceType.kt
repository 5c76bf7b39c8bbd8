/*
 * Three fence kinds, each carrying a lowercase type name string.
 */
package com.solbedex.fencing

enum class FenceType(val typeName: String) {
    POINT("point"),
    POLYGON("polygon"),
    LINE("line")
}
