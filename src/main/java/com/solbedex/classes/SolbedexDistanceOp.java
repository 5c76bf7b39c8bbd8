/*
 * Answers two questions about a pair of JTS geometries. isInside asks whether a probe location of
 * one lies inside or on a polygon of the other. nearestPoints finds the pair of points realising
 * the shortest distance. Each static call builds a fresh op whose computeDistance() runs the
 * containment tests, then brute-force line-line, line-point and point-point passes sharing
 * minDistance and closestLocations. closestLocations[i] always refers to geometries[i].
 */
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
 * Computes closest points and containment between two {@link Geometry}s.
 */
public final class SolbedexDistanceOp {
    private Geometry[] geometries;
    /**
     * Stays 0, so passes stop early only when the geometries meet. For two crossing lines, the
     * first zero-distance segment pair ends the whole search.
     */
    private double terminateDistance = 0.0;
    private PointLocator pointLocator = new PointLocator();

    private GeometryLocation[] closestLocations;
    /**
     * Only the distance passes lower this value; the containment tests never do.
     */
    private double minDistance = Double.MAX_VALUE;
    private boolean containedFlag = false;


    private SolbedexDistanceOp(Geometry g0, Geometry g1, byte terminate) {
        geometries = new Geometry[2];
        geometries[0] = g0;
        geometries[1] = g1;
        terminateDistance = 0;
    }

    private SolbedexDistanceOp(Geometry g0, Geometry g1) {
        this(g0, g1, (byte) 0);
    }

    /**
     * Computes a pair of {@link Coordinate}s as points that are at the distance apart
     * equal to the minimum distance between the two given Geometry objects.
     *
     * @param g0 a Geometry
     * @param g1 another Geometry
     * @return the pair of Coordinates of the points realizing the minimum distance
     */
    public static Coordinate[] nearestPoints(Geometry g0, Geometry g1) {
        // If no pass found a pair, an entry of closestLocations is still null and getCoordinate
        // throws NullPointerException.
        SolbedexDistanceOp distOp = new SolbedexDistanceOp(g0, g1);
        distOp.computeDistance();
        return new Coordinate[]{
                distOp.closestLocations[0].getCoordinate(),
                distOp.closestLocations[1].getCoordinate()};
    }

    /**
     * Runs the whole computation but returns only the containment flag. Both directions are
     * tested, so swapping g0 and g1 gives the same answer. For example, a point on a polygon's
     * edge returns true.
     */
    public static boolean isInside(Geometry g0, Geometry g1) {
        SolbedexDistanceOp distOp = new SolbedexDistanceOp(g0, g1);
        distOp.computeDistance();
        return distOp.containedFlag;
    }

    /**
     * Computes the distance between the geometries.
     */
    private void computeDistance() {

        // already computed
        if (closestLocations != null) return;


        // A non-null closestLocations marks the op as computed, so repeated calls return at once.
        closestLocations = new GeometryLocation[2];

        // check whether either geometry is a polygon, and if so test for various conditions

        computePolygonLocations();
        if (minDistance <= terminateDistance) return;

        computeLineAndPointLocations();
    }

    private void computePolygonLocations() {
        GeometryLocation[] locPts = new GeometryLocation[2];
        checkPolygonContainment(0, locPts);
        if (minDistance <= terminateDistance) return;
        checkPolygonContainment(1, locPts);
    }

    private void checkPolygonContainment(int polyGeomIndex, GeometryLocation[] locPtPoly) {
        int otherIndex = 1 - polyGeomIndex;
        // test if a polygon exists in geometry, then check if test geometry is contained in it
        List polys = PolygonExtracter.getPolygons(geometries[polyGeomIndex]);
        if (polys.size() > 0) {
            // ConnectedElementLocationFilter yields one representative location per connected
            // element. A line that crosses a polygon therefore counts only if that single location
            // lies inside or on the polygon.
            List testPts = ConnectedElementLocationFilter.getLocations(geometries[otherIndex]);
            checkPointsInPolygons(testPts, polys);
            if (minDistance <= terminateDistance) {
                // terminate search early
                closestLocations[otherIndex] = locPtPoly[0];
                closestLocations[polyGeomIndex] = locPtPoly[1];
                return;
            }
        }
    }

    private void checkPointsInPolygons(List points, List polygonals) {
        for (int i = 0; i < points.size(); i++) {
            GeometryLocation pt = (GeometryLocation) points.get(i);
            for (int j = 0; j < polygonals.size(); j++) {
                Polygon poly = (Polygon) polygonals.get(j);
                checkPointInPolygon(pt, poly);
                if (minDistance <= terminateDistance) return;
            }
        }
    }

    private void checkPointInPolygon(GeometryLocation pt, Polygon poly) {
        Coordinate p = pt.getCoordinate();
        int loc = pointLocator.locate(p, poly);
        // INTERIOR and BOUNDARY both set the flag, which is never cleared. Because minDistance is
        // left unchanged, the distance passes still run after containment is found.
        if (Location.EXTERIOR != loc) {
            containedFlag = true;
        }
    }

    private void computeLineAndPointLocations() {
        GeometryLocation[] locPtLine = new GeometryLocation[2];

        // Polygon rings are linear components too, so a polygon enters these passes as its
        // boundary. A point inside a polygon therefore gets its distance to the ring, not 0.
        List lines0 = LinearComponentExtracter.getLines(geometries[0]);
        List lines1 = LinearComponentExtracter.getLines(geometries[1]);
        List points0 = PointExtracter.getPoints(geometries[0]);
        List points1 = PointExtracter.getPoints(geometries[1]);

        // check Line-Line distances
        computeLinePairDistances(lines0, lines1, locPtLine);
        storeClosestLocations(locPtLine, false);
        if (minDistance <= terminateDistance) return;

        // reset locations
        locPtLine[0] = null;
        // Clearing the slots lets storeClosestLocations detect a pass that found nothing closer,
        // so it keeps the earlier pair.
        locPtLine[1] = null;

        // check Line 0 - Point 1 distances
        computeLinePointDistances(lines0, points1, locPtLine);
        storeClosestLocations(locPtLine, false);
        if (minDistance <= terminateDistance) return;

        // reset locations
        locPtLine[0] = null;
        locPtLine[1] = null;

        // check Line 1 - Point 0  distances
        computeLinePointDistances(lines1, points0, locPtLine);
        // computeLinePointDistance puts the line's location in slot 0 and the point's in slot 1.
        // Here the line comes from geometry 1, so the slots are swapped to keep index i matched to
        // geometries[i].
        storeClosestLocations(locPtLine, true);
        if (minDistance <= terminateDistance) return;

        // reset locations
        locPtLine[0] = null;
        locPtLine[1] = null;

        // check Point - Point distances
        computePointDistances(points0, points1, locPtLine);
        storeClosestLocations(locPtLine, false);
    }

    private void computeLinePairDistances(List lines0, List lines1, GeometryLocation[] locGeom) {
        // check Line - Line distances
        for (int i = 0; i < lines0.size(); i++) {
            LineString line0 = (LineString) lines0.get(i);
            for (int j = 0; j < lines1.size(); j++) {
                LineString line1 = (LineString) lines1.get(j);
                computeLineLineDistance(line0, line1, locGeom);
                if (minDistance <= terminateDistance) return;
            }
        }
    }

    private void computeLinePointDistances(List lines, List points, GeometryLocation[] locGeom) {
        for (int i = 0; i < lines.size(); i++) {
            LineString line = (LineString) lines.get(i);
            for (int j = 0; j < points.size(); j++) {
                Point pt = (Point) points.get(j);
                computeLinePointDistance(line, pt, locGeom);
                if (minDistance <= terminateDistance) return;
            }
        }
    }

    private void computePointDistances(List pts0, List pts1, GeometryLocation[] locGeom) {
        for (int i = 0; i < pts0.size(); i++) {
            Point pt0 = (Point) pts0.get(i);
            for (int j = 0; j < pts1.size(); j++) {
                Point pt1 = (Point) pts1.get(j);
                // Coordinate.distance is the planar x/y distance: (0,0) and (3,4) give 5.
                double dist = pt0.getCoordinate().distance(pt1.getCoordinate());
                if (dist < minDistance) {
                    minDistance = dist;
                    locGeom[0] = new GeometryLocation(pt0, 0, pt0.getCoordinate());
                    locGeom[1] = new GeometryLocation(pt1, 0, pt1.getCoordinate());
                }
                if (minDistance <= terminateDistance) return;
            }
        }
    }

    private void computeLineLineDistance(LineString line0, LineString line1, GeometryLocation[] locGeom) {

        // The gap between envelopes is a lower bound on any segment distance, so lines whose boxes
        // are already farther apart than the best so far are skipped.
        if (line0.getEnvelopeInternal().distance(line1.getEnvelopeInternal()) > minDistance)
            return;

        Coordinate[] coord0 = line0.getCoordinates();
        Coordinate[] coord1 = line1.getCoordinates();

        // brute force approach!
        for (int i = 0; i < coord0.length - 1; i++) {
            // Segments are consecutive coordinate pairs, so a line with n coordinates has n-1 of
            // them. The segment index is stored in the GeometryLocation.
            for (int j = 0; j < coord1.length - 1; j++) {
                double dist = CGAlgorithms.distanceLineLine(coord0[i], coord0[i + 1], coord1[j], coord1[j + 1]);
                // The strict comparison keeps the first pair found when distances tie.
                if (dist < minDistance) {
                    minDistance = dist;
                    LineSegment seg0 = new LineSegment(coord0[i], coord0[i + 1]);
                    LineSegment seg1 = new LineSegment(coord1[j], coord1[j + 1]);
                    Coordinate[] closestPt = seg0.closestPoints(seg1);
                    locGeom[0] = new GeometryLocation(line0, i, closestPt[0]);
                    locGeom[1] = new GeometryLocation(line1, j, closestPt[1]);
                }
                if (minDistance <= terminateDistance) return;
            }
        }
    }

    private void computeLinePointDistance(LineString line, Point pt, GeometryLocation[] locGeom) {

        if (line.getEnvelopeInternal().distance(pt.getEnvelopeInternal()) > minDistance)
            return;

        Coordinate[] coord0 = line.getCoordinates();
        Coordinate coord = pt.getCoordinate();

        // brute force approach!
        for (int i = 0; i < coord0.length - 1; i++) {
            double dist = CGAlgorithms.distancePointLine(coord, coord0[i], coord0[i + 1]);
            if (dist < minDistance) {
                minDistance = dist;
                LineSegment seg = new LineSegment(coord0[i], coord0[i + 1]);
                Coordinate segClosestPoint = seg.closestPoint(coord);
                locGeom[0] = new GeometryLocation(line, i, segClosestPoint);
                locGeom[1] = new GeometryLocation(pt, 0, coord);
            }
            if (minDistance <= terminateDistance) return;
        }
    }

    private void storeClosestLocations(GeometryLocation[] locGeom, boolean swapIndices) {
        // A null first slot means the pass improved nothing, so the previous closestLocations
        // stay.
        if (locGeom[0] == null) return;

        if (swapIndices) {
            closestLocations[0] = locGeom[1];
            closestLocations[1] = locGeom[0];
        } else {
            closestLocations[0] = locGeom[0];
            closestLocations[1] = locGeom[1];
        }
    }


}
