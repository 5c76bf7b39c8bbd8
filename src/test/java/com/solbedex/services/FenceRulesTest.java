/*
 * Checks the service's fence rules one fence at a time. Most tests start in dev mode, replace the
 * fetched fences with a single fence via fence(), and feed fixes of chosen accuracy. They then
 * read the results back from the NEW_DISTANCE, NEW_INTERVAL, BEACON_SCAN, REPORT_SENT and event
 * broadcasts. Some tests call confirmEvent directly on the running service instead. Line and
 * cross-path tests use the fences fetched from fences.json, because they call no fence().
 */
package com.solbedex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.solbedex.SdkTestBase;
import com.solbedex.SolbeDex;
import com.solbedex.classes.SolbedexBeacon;
import com.solbedex.classes.SolbedexEvent;
import com.solbedex.classes.SolbedexFence;
import com.solbedex.managers.SolbedexDataManager;
import com.solbedex.managers.SolbedexSettingsManager;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

/** The rules handleFences, confirmEvent and calculateIntervalAndAccuracy apply, one fence at a time. */
public class FenceRulesTest extends SdkTestBase {
    /**
     * WKT gives longitude first, so this point lies at latitude LAT_P and longitude LON_P.
     */
    private static final String P = "POINT (13.4075 52.5205)";
    private static final double LAT_P = 52.5205;
    private static final double LON_P = 13.4075;
    /**
     * Divides metres by metres per degree of latitude: 40 m is about 0.000359° north of P.
     */
    private static final double TEN_M_OUTSIDE = 52.5205 + 40 / 111319.49;   // 40 m from P: 10 m beyond a 30 m radius

    private Intent last(String action) {
        List<Intent> all = received(action);
        // Throws IndexOutOfBoundsException when no broadcast with this action has been received.
        return all.get(all.size() - 1);
    }

    private void startInDevMode() throws Exception {
        builder().setDevMode(true).build();
        startTracking();
    }

    @Test
    public void pointFenceIsLeftOnlyWhenItsBorderIsFartherThanTheFixAccuracy() throws Exception {
        startInDevMode();
        // a dwell event keeps activity recognition, and its idle pause, out of this
        fence(100, "point", P, 30, true, event("exit", 0, 0), event("dwell", 600, 0));

        // At the centre, the reported distance is 30, the way to the border of the 30 m radius.
        fix(LAT_P, LON_P, 10);
        assertEquals("30", last(SolbedexService.NEW_DISTANCE).getStringExtra("distance"));
        assertTrue(last(SolbedexService.NEW_DISTANCE).getBooleanExtra("inside", false));

        // Now 10 m outside the border, but the accuracy of 15 m is larger than those 10 m, so no
        // exit yet. With the accuracy of 5 m below, the exit is reported.
        fix(TEN_M_OUTSIDE, LON_P, 15);
        assertEquals("10", last(SolbedexService.NEW_DISTANCE).getStringExtra("distance"));
        assertFalse(last(SolbedexService.NEW_DISTANCE).getBooleanExtra("inside", true));
        assertTrue("no exit while the fix may still be inside", received(SolbedexService.REPORT_SENT).isEmpty());

        fix(TEN_M_OUTSIDE, LON_P, 5);
        assertEquals(1, received(SolbedexService.REPORT_SENT).size());
    }

    @Test
    public void polygonFenceContainsTheFixesInsideIt() throws Exception {
        startInDevMode();
        fence(101, "polygon", "POLYGON ((13.4070 52.5200, 13.4080 52.5200, 13.4080 52.5210, 13.4070 52.5210, 13.4070 52.5200))",
                0, false, event("entry", 0, 0));

        // 52.5215 is 0.0005° north of the polygon's north edge at 52.5210, about 56 m, so the fix
        // is outside and nothing is reported.
        fix(52.5215, LON_P, 10);
        assertEquals("56", last(SolbedexService.NEW_DISTANCE).getStringExtra("distance"));
        assertFalse(last(SolbedexService.NEW_DISTANCE).getBooleanExtra("inside", true));
        assertTrue(received(SolbedexService.REPORT_SENT).isEmpty());

        fix(LAT_P, LON_P, 10);
        // the nearest border is sought in degrees: the south side, 56 m, before the east and west, 34 m
        assertEquals("56", last(SolbedexService.NEW_DISTANCE).getStringExtra("distance"));
        assertTrue(last(SolbedexService.NEW_DISTANCE).getBooleanExtra("inside", false));
        assertEquals("entering it is reported", 1, received(SolbedexService.REPORT_SENT).size());
    }

    @Test
    public void crossingALineIsReportedFromBothEndsOfThePath() throws Exception {
        startInDevMode();
        // Moving south between these two rounds is expected to send two reports but only one cross
        // broadcast. That broadcast names "River Bridge", a fence fetched from fences.json.
        round(new double[]{52.5170, 13.4050});
        assertTrue(received(SolbedexService.REPORT_SENT).isEmpty());

        round(new double[]{52.5158, 13.4050});
        // Reports are sent asynchronously, so the test polls with a 10 000 ms limit.
        host.await(() -> received(SolbedexService.REPORT_SENT).size() == 2, 10_000);
        assertEquals(Collections.singletonList("River Bridge"), names(SolbeDex.SolbedexEventCross));
    }

    @Test
    public void beaconFenceIsEnteredOnlyAtItsProximityOrCloser() throws Exception {
        startInDevMode();
        fence(102, "beacon", P, 0, false, event("entry", 0, 0));
        fix(LAT_P + 0.0005, LON_P, 10);   // 56 m away: scanning starts
        assertTrue(last(SolbedexService.BEACON_SCAN).getBooleanExtra("scanning", false));

        // "far" is a weaker proximity than the fence's "near", so nothing is reported. "immediate"
        // is closer, and is reported.
        seeBeacon("far");
        assertTrue(received(SolbedexService.REPORT_SENT).isEmpty());

        seeBeacon("immediate");
        host.await(() -> received(SolbedexService.REPORT_SENT).size() == 1, 10_000);
    }

    /**
     * Replaces the seen beacons with one that matches the fence's UUID, 7 and 8. The broadcast and
     * idle() let the service handle the update before the method returns.
     */
    private void seeBeacon(String proximity) {
        SolbedexDataManager.getInstance().setBeacons(new java.util.ArrayList<>(Collections.singletonList(
                new SolbedexBeacon(SHOP_UUID, 7, 8, proximity, -59, -70))));
        app.sendBroadcast(new Intent("BroadcastBeaconUpdate"));
        host.idle();
    }

    @Test
    public void confirmedEventsChangeTheFenceAndAreAnnounced() throws Exception {
        startInDevMode();
        SolbedexService service = host.service(SolbedexService.class);

        SolbedexFence beacon = fence(102, "beacon", P, 0, false, event("entry", 0, 60));
        // The proximity "far" does not match the fence's "near", so the fence stays outside. The
        // matching confirm that follows enters it and names the location "Fence 102(near)".
        service.confirmEvent(102, "entry", "far");
        host.idle();
        assertFalse("another proximity of the fence", beacon.getInside());
        service.confirmEvent(102, "entry", "near");
        host.idle();
        assertTrue(beacon.getInside());
        assertFalse("confirmed events rest for their cooldown", beacon.getEvents().get(0).getActive());
        assertEquals(Collections.singletonList("Fence 102(near)"), names(SolbeDex.SolbedexEventEnter));

        SolbedexFence point = fence(100, "point", P, 30, true, event("exit", 0, 0), event("crossing", 0, 0));
        // The unknown id 999 is expected to change nothing: only one exit broadcast follows.
        service.confirmEvent(999, "exit");
        service.confirmEvent(100, "exit");
        service.confirmEvent(100, "crossing");
        host.idle();
        assertFalse(point.getInside());
        assertTrue("without a cooldown an event stays active", point.getEvents().get(0).getActive());
        assertEquals(Collections.singletonList("Fence 100"), names(SolbeDex.SolbedexEventExit));
        assertEquals(Collections.singletonList("Fence 100"), names(SolbeDex.SolbedexEventCross));
    }

    @Test
    public void intervalAndGpsPriorityFollowTheNearestBorder() throws Exception {
        startInDevMode();
        SolbedexDataManager.getInstance().setFences(new SolbedexFence[0]);
        fix(START[0], START[1], 10);
        // With no fences at all, the interval is 600 and the accuracy is 1.
        assertEquals(600, last(SolbedexService.NEW_INTERVAL).getIntExtra("interval", 0));
        assertEquals(1, last(SolbedexService.NEW_INTERVAL).getIntExtra("accuracy", 0));

        fence(100, "point", P, 30, false, event("entry", 0, 0));
        fix(TEN_M_OUTSIDE, LON_P, 10);
        // 10 m from a border with a 10 m fix, the interval drops to 5 and the GPS priority rises
        // to 2.
        assertEquals(5, last(SolbedexService.NEW_INTERVAL).getIntExtra("interval", 0));
        assertEquals(2, SolbedexSettingsManager.getInstance(app).getGPSPriority());

        // high accuracy was tried and the fix is still poor: back to balanced power
        fix(TEN_M_OUTSIDE, LON_P, 40);
        assertEquals(1, SolbedexSettingsManager.getInstance(app).getGPSPriority());
    }

    @Test
    public void movingOutOfTheFetchedZoneFetchesFencesAgain() throws Exception {
        startInDevMode();
        // 1500 m north of START, the fetched location is cleared and the interval is 5. The round
        // back at START then fetches a second fence list.
        fix(START[0] + 1500 / 111319.49, START[1], 10);
        assertEquals(5, last(SolbedexService.NEW_INTERVAL).getIntExtra("interval", 0));
        assertNull(SolbedexDataManager.getInstance().getInitLocation());

        round(START);
        assertEquals(2, received(SolbedexService.NEW_FENCE_LIST).size());
    }

    @Test
    public void activityRecognitionFollowsTheServiceAcrossAStopAndStart() throws Exception {
        // Unlike the other tests, this one runs without dev mode.
        builder().build();
        startTracking();
        round(IN_PARK);
        idleInPark();
        SolbeDex.stop();
        host.idle();

        SolbeDex.start();
        host.runServiceRequests();
        host.awaitAlarm();
        int distances = idleInPark();
        // After the restart, the idle report reaches the new service, which then schedules no fix.
        assertNull("the new service hears that the device is idle", host.nextAlarm());

        // A RUNNING transition brings exactly one new distance and a scheduled alarm again.
        sendActivity(com.google.android.gms.location.DetectedActivity.RUNNING);
        assertEquals(1, received(SolbedexService.NEW_DISTANCE).size() - distances);
        assertTrue(host.nextAlarm() != null);
    }

    /** A fix in the park, which the device has entered; activity recognition says it is idle. */
    private int idleInPark() throws Exception {
        // Counted first, so the wait below needs a distance broadcast newer than this one.
        int distances = received(SolbedexService.NEW_DISTANCE).size();
        host.gpsRound(IN_PARK[0], IN_PARK[1]);
        host.await(() -> received(SolbedexService.NEW_DISTANCE).size() > distances, 10_000);
        return distances;
    }

    @Test
    public void inactiveFencesAreSkippedUntilTheirCooldownPasses() throws Exception {
        startInDevMode();
        SolbedexEvent rested = event("entry", 0, 60);
        rested.setActive(false);
        // The only event rests, so the fence is skipped: its distance is "N/A" and it is not
        // inside, even though the fix is at its centre.
        fence(100, "point", P, 30, false, rested);
        fix(LAT_P, LON_P, 10);

        assertEquals("N/A", last(SolbedexService.NEW_DISTANCE).getStringExtra("distance"));
        assertFalse(last(SolbedexService.NEW_DISTANCE).getBooleanExtra("inside", true));
        // the next fix comes when the 60 s cooldown has passed, with 5 s to spare
        int interval = last(SolbedexService.NEW_INTERVAL).getIntExtra("interval", 0);
        assertTrue(String.valueOf(interval), interval > 55 && interval <= 65);
    }
}
