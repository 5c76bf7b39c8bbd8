package com.solbedex.classes;

import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.algorithm.PointLocator;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineSegment;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Location;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.util.LinearComponentExtracter;
import com.vividsolutions.jts.geom.util.PointExtracter;
import com.vividsolutions.jts.geom.util.PolygonExtracter;
import com.vividsolutions.jts.operation.distance.ConnectedElementLocationFilter;
import com.vividsolutions.jts.operation.distance.GeometryLocation;

import java.util.List;

/**
 * Closest-point search between two JTS geometries, checking containment first, then segment pairs,
 * line-to-point pairs and finally point pairs, stopping as soon as the best distance drops to the
 * tolerance.
 */
public final class GeometryDistance {

    /**
     * The locations of the closest points on the two input geometries.
     */
    private GeometryLocation[] locations;

    /**
     * The minimum distance found so far.
     */
    private double bestDistance = Double.MAX_VALUE;

    /**
     * The two input geometries.
     */
    private Geometry[] geometries;

    /**
     * The distance at which two geometries are deemed to be located at the same point.
     */
    private double tolerance = 0.0;

    /**
     * A flag indicating that the input geometries intersect.
     */
    private boolean intersectsFlag = false;

    /**
     * A locator is used to determine whether a point lies in the interior, on the boundary,
     * or in the exterior of an area.
     */
    private PointLocator pointLocator = new PointLocator();

    /**
     * Computes the closest points between two geometries.
     * The geometries do not have to be disjoint.
     *
     * @param g0 a geometry
     * @param g1 a geometry
     * @return an array containing two points which are the closest on each geometry
     */
    public static Coordinate[] closestPoints2(Geometry g0, Geometry g1)
    {
        // Each call builds a fresh instance, so no search state carries over between calls.
        GeometryDistance gd = new GeometryDistance(g0, g1);
        gd.computeClosest();

        // locations may still hold nulls here when no phase found a pair; the getCoordinate calls
        // then fail.
        return new Coordinate[] {
                gd.locations[0].getCoordinate(),
                gd.locations[1].getCoordinate()
        };
    }

    /**
     * Returns true if the two input geometries intersect.
     *
     * @param g0 a geometry
     * @param g1 a geometry
     * @return true if the two input geometries intersect.
     */
    public static boolean intersects(Geometry g0, Geometry g1)
    {
        // Containment, or any phase that reaches the tolerance, such as two crossing lines, counts.
        GeometryDistance gd = new GeometryDistance(g0, g1);
        gd.computeClosest();

        return gd.intersectsFlag || gd.bestDistance <= gd.tolerance;
    }

    /**
     * Constructs a GeometryDistance object.
     *
     * @param g0 a geometry
     * @param g1 a geometry
     */
    private GeometryDistance(Geometry g0, Geometry g1) {
        // The byte argument only picks the other constructor; its value is never read.
        this(g0, g1, (byte) 0);
    }

    /**
     * Constructs a GeometryDistance object with a zero tolerance.
     *
     * @param g0 a geometry
     * @param g1 a geometry
     */
    private GeometryDistance(Geometry g0, Geometry g1, byte flag) {
        geometries = new Geometry[2];
        geometries[0] = g0;
        geometries[1] = g1;
        tolerance = 0.0;
    }

    /**
     * Computes the closest points on the two geometries and stores their locations.
     */
    private void computeClosest()
    {
        // The result is computed once; later calls keep the first locations.
        if(locations != null) return;
        locations = new GeometryLocation[2];

        GeometryLocation[] containmentLocations = new GeometryLocation[2];
        checkContainment(0, containmentLocations);
        // Returning here keeps the containment result; the later phases would overwrite locations.
        if(bestDistance <= tolerance) return;

        checkContainment(1, containmentLocations);
        if(bestDistance <= tolerance) return;

        GeometryLocation[] secondaryLocations = new GeometryLocation[2];

        // extract the linear components and points of both geometries
        List lines0 = LinearComponentExtracter.getLines(geometries[0]);
        // Points and polygon rings are handled separately; polygons count here through their
        // boundary rings.
        List lines1 = LinearComponentExtracter.getLines(geometries[1]);
        List points0 = PointExtracter.getPoints(geometries[0]);
        List points1 = PointExtracter.getPoints(geometries[1]);

        // try segment-segment distances
        for(int i = 0; i < lines0.size(); i++) {
            LineString line0 = (LineString) lines0.get(i);
            for(int j = 0; j < lines1.size(); j++) {
                LineString line1 = (LineString) lines1.get(j);
                // The envelope distance is a lower bound, so a pair of lines whose boxes are
                // farther apart than the best distance cannot improve it.
                double envDist = line0.getEnvelopeInternal().distance(line1.getEnvelopeInternal());
                if(envDist > bestDistance) continue;

                Coordinate[] coordinates0 = line0.getCoordinates();
                Coordinate[] coordinates1 = line1.getCoordinates();

                // Each run of n coordinates gives n - 1 segments, so a line of 3 points gives
                // segments 0-1 and 1-2.
                for(int n = 0; n < coordinates0.length - 1; n++) {
                    for(int m = 0; m < coordinates1.length - 1; m++) {
                        double distance = CGAlgorithms.distanceLineLine(
                                coordinates0[n], coordinates0[n + 1],
                                coordinates1[m], coordinates1[m + 1]);
                        // The strict less-than keeps the first pair found at an equal distance.
                        if (distance < bestDistance) {
                            bestDistance = distance;

                            LineSegment segment0 = new LineSegment(coordinates0[n], coordinates0[n + 1]);
                            LineSegment segment1 = new LineSegment(coordinates1[m], coordinates1[m + 1]);

                            Coordinate[] closestPts = segment0.closestPoints(segment1);
                            secondaryLocations[0] = new GeometryLocation(line0, n, closestPts[0]);
                            secondaryLocations[1] = new GeometryLocation(line1, m, closestPts[1]);
                        }
                        // The break checks repeat at every loop level because Java breaks only the
                        // innermost loop.
                        if (bestDistance <= tolerance) break;
                    }
                    if (bestDistance <= tolerance) break;
                }
                if (bestDistance <= tolerance) break;
            }
            if (bestDistance <= tolerance) break;
        }
        // these will be null if no segment-segment distance was found
        assignLocations(secondaryLocations, false);
        // The other phases may still find a shorter distance, because bestDistance persists across
        // phases.
        if(bestDistance <= tolerance) return;

        // Cleared so that assignLocations skips this phase unless it finds a new best pair.
        secondaryLocations[0] = null;
        secondaryLocations[1] = null;

        // try lines of the first geometry against points of the second
        findLineToPointDistance(lines0, points1, secondaryLocations);
        assignLocations(secondaryLocations, false);
        if(bestDistance <= tolerance) return;

        // try lines of the second geometry against points of the first
        secondaryLocations[0] = null;
        secondaryLocations[1] = null;

        findLineToPointDistance(lines1, points0, secondaryLocations);
        // This pass has lines from geometry 1 in slot 0, so the pair is swapped back into geometry
        // order.
        assignLocations(secondaryLocations, true);
        if(bestDistance <= tolerance) return;

        // Now check distance between two points
        secondaryLocations[0] = null;
        secondaryLocations[1] = null;

        findPointToPointDistance(points0, points1, secondaryLocations);
        assignLocations(secondaryLocations, false);
    }

    /**
     * Marks an intersection when any location of the other geometry lies inside or on a polygon of
     * geometry index.
     */
    private void checkContainment(int index, GeometryLocation[] locations) {
        int otherIndex = index == 0 ? 1 : 0;

        List polys = PolygonExtracter.getPolygons(geometries[index]);
        // A geometry without polygons cannot contain the other, so nothing is checked.
        if(polys.size() <= 0) return;

        List locs = ConnectedElementLocationFilter.getLocations(geometries[otherIndex]);
        for(int i = 0; i < locs.size(); i++) {
            GeometryLocation loc = (GeometryLocation) locs.get(i);

            for(int n = 0; n < polys.size(); n++) {
                Polygon poly = (Polygon) polys.get(n);
                Coordinate pt = loc.getCoordinate();

                // a point of the other geometry that is not outside the polygon marks an
                // intersection, at distance zero, with that point shared by both geometries
                if(Location.EXTERIOR != pointLocator.locate(pt, poly)) {
                    intersectsFlag = true;
                    bestDistance = 0.0;
                    locations[0] = loc;
                    locations[1] = new GeometryLocation(poly, pt);
                }

                if(bestDistance <= tolerance) break;
            }

            if(bestDistance <= tolerance) break;
        }

        if(bestDistance <= tolerance) {
            this.locations[otherIndex] = locations[0];
            this.locations[index] = locations[1];
        }
    }

    private void findLineToPointDistance(List lines, List points, GeometryLocation[] locations) {
        for(int i = 0; i < lines.size(); i++) {
            LineString line = (LineString) lines.get(i);
            for(int n = 0; n < points.size(); n++) {
                Point point = (Point) points.get(n);
                double envelopeDistance = line.getEnvelopeInternal().distance(point.getEnvelopeInternal());

                // skip pairs whose envelopes are farther apart than the best distance
                if(envelopeDistance > bestDistance) continue;

                Coordinate[] coordinates = line.getCoordinates();
                Coordinate pt = point.getCoordinate();
                for(int m = 0; m < coordinates.length - 1; m++) {
                    double distance = CGAlgorithms.distancePointLine(pt, coordinates[m], coordinates[m + 1]);

                    // Only an improvement records a new pair; the point side always uses segment
                    // index 0.
                    if(distance < bestDistance) {
                        LineSegment segment = new LineSegment(coordinates[m], coordinates[m + 1]);
                        Coordinate segClosestPoint = segment.closestPoint(pt);

                        bestDistance = distance;
                        locations[0] = new GeometryLocation(line, m, segClosestPoint);
                        locations[1] = new GeometryLocation(point, 0, pt);
                    }

                    if(bestDistance <= tolerance) break;
                }
                if(bestDistance <= tolerance) break;
            }
            if(bestDistance <= tolerance) break;
        }


    }

    /**
     * Brute-force comparison of every point pair, n times m distance checks.
     */
    private void findPointToPointDistance(List points, List points1, GeometryLocation[] locations) {
        for(int i = 0; i < points.size(); i++) {
            Point point = (Point) points.get(i);
            for(int n = 0; n < points1.size(); n++) {
                Point point1 = (Point) points1.get(n);
                double distance = point.getCoordinate().distance(point1.getCoordinate());

                if(distance< bestDistance) {
                    bestDistance = distance;
                    locations[0] = new GeometryLocation(point, 0, point.getCoordinate());
                    locations[1] = new GeometryLocation(point1, 0, point1.getCoordinate());
                }

                if(bestDistance <= tolerance) break;
            }
            if(bestDistance <= tolerance) break;
        }
    }

    private void assignLocations(GeometryLocation[] locations, boolean inverse) {
        // A null first slot means the phase found no better pair, so the earlier locations stay.
        if(locations[0] == null) return;

        if(inverse) {
            this.locations[0] = locations[1];
            this.locations[1] = locations[0];
        }
        else {
            this.locations[0] = locations[0];
            this.locations[1] = locations[1];
        }
    }
}
