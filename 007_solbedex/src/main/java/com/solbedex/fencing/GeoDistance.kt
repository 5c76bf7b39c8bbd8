/*
 * Turns the gap between two JTS geometries into meters with the haversine formula, makes the
 * result negative when the first geometry is inside the second, ranks proximity labels, and wraps
 * JTS intersects for FenceTrigger. Coordinates are read as longitude in x and latitude in y, in
 * degrees.
 */
package com.solbedex.fencing

import com.solbedex.classes.GeometryUtils
import com.vividsolutions.jts.geom.Geometry
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object GeoDistance {
    /**
     * The radius is in meters, so c times this value gives the result in meters.
     */
    private const val earthRadius = 6378137.0

    @JvmStatic
    fun distanceMeters(geometry1: Geometry?, geometry2: Geometry?): Double {
        // A missing geometry gives Double.MAX_VALUE, so callers see it as farther than any real
        // fence.
        if (geometry1 == null || geometry2 == null) {
            val map = HashMap<String, String>()

            if (geometry1 == null) {
                map["geometry1"] = "null"
            }
            if (geometry2 == null) {
                map["geometry2"] = "null"
            }

            return Double.MAX_VALUE
        }

        // Wrap coordinates back into the -180..180 range
        for (i in 0 until geometry1.getCoordinates().size) {
            // Shifts each value by 360 to bring it back toward -180..180. For example, x 190
            // becomes -170.
            if (geometry1.getCoordinates()[i].x > 180.0) {
                geometry1.getCoordinates()[i].x = geometry1.getCoordinates()[i].x - 360.0
            }
            if (geometry1.getCoordinates()[i].y > 180.0) {
                geometry1.getCoordinates()[i].y = geometry1.getCoordinates()[i].y - 360.0
            }
            if (geometry1.getCoordinates()[i].x < -180.0) {
                geometry1.getCoordinates()[i].x = geometry1.getCoordinates()[i].x + 360.0
            }
            if (geometry1.getCoordinates()[i].y < -180.0) {
                geometry1.getCoordinates()[i].y = geometry1.getCoordinates()[i].y + 360.0
            }
        }
        // Element 0 is the point on geometry1. The other end of the distance is geometry2's own
        // coordinate.
        val nearestPoints = GeometryUtils.nearestPoints(geometry1, geometry2)
        val geometry1Closest = nearestPoints[0]
        val geometry2Closest = geometry2.coordinate
        val isInside = GeometryUtils.inside(geometry1, geometry2)
        var x1 = geometry1Closest.x
        var y1 = geometry1Closest.y
        var x2 = geometry2Closest.x
        var y2 = geometry2Closest.y
        // Scales the degree values to radians, since sin and cos below take radians.
        x1 *= 0.017453292519943295
        x2 *= 0.017453292519943295
        y1 *= 0.017453292519943295
        y2 *= 0.017453292519943295
        // Haversine distance between the closest points
        val dLng: Double = x2 - x1
        val dLat: Double = y2 - y1
        val a: Double = sin(dLat / 2).pow(2.0) +
                cos(y1) * cos(y2) * sin(dLng / 2).pow(2.0)
        // Example: two points 1 degree of latitude apart give c of about 0.01745, so dist is about
        // 111,319 m.
        val c: Double = 2 * atan2(sqrt(a), sqrt(1 - a))
        var dist: Double = earthRadius * c

        // Inside the geometry the distance is reported as negative
        if (isInside) {
            dist *= -1
        }

        return dist
    }

    @JvmStatic
    fun isCloserOrEqual(proximity1: String, proximity2: String): Boolean {
        val proxMap: Map<String, Int> = hashMapOf(
            "immediate" to 0,
            "near" to 1,
            "far" to 2,
            "unknown" to 3
        )

        val index1 = proxMap[proximity1]!!
        val index2 = proxMap[proximity2]!!

        return index1 <= index2
    }

    @JvmStatic
    fun intersects(geometry1: Geometry, geometry2: Geometry): Boolean {
        return geometry1.intersects(geometry2)
    }
}
