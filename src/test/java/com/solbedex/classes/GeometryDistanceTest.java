/*
 * Checks GeometryDistance on JTS geometries parsed from WKT. closestPoints2 returns the nearest
 * pair with the first geometry's point first, and intersects reports lines that cross.
 */
package com.solbedex.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTReader;

import org.junit.Test;

/** Closest points and intersection of two geometries. */
public class GeometryDistanceTest {

    private static Geometry wkt(String text) throws Exception {
        return new WKTReader().read(text);
    }

    @Test
    public void sharedPointsAndCrossingsIntersect() throws Exception {
        Geometry square = wkt("POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0))");
        // A point inside the polygon is its own closest point on both geometries, which means a
        // distance of 0.
        Coordinate[] closest = GeometryDistance.closestPoints2(wkt("POINT (3 4)"), square);
        assertEquals(new Coordinate(3, 4), closest[0]);
        assertEquals("the point inside is shared", new Coordinate(3, 4), closest[1]);

        // The two diagonals cross at (5, 5) without sharing a vertex.
        assertTrue(GeometryDistance.intersects(wkt("LINESTRING (0 0, 10 10)"), wkt("LINESTRING (0 10, 10 0)")));
    }
}
