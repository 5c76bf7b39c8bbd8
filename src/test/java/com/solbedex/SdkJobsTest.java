/*
 * Runs the SDK end to end under Robolectric: the tests configure it with builder(), mostly start
 * tracking, then feed location rounds, ranged beacons or activity updates and check the
 * broadcasts, callbacks, alarms, foreground notifications and server records that result. Shared
 * state such as host, server, callbacks and the place constants comes from SdkTestBase. The nested
 * AppService records every callback it gets as a string, so one test can check the broadcasts as
 * seen by an app's own service.
 */
package com.solbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.DetectedActivity;
import com.solbedex.classes.SolbedexActionBasic;
import com.solbedex.classes.SolbedexActionData;
import com.solbedex.classes.SolbedexFenceView;
import com.solbedex.managers.SolbedexBeaconManager;
import com.solbedex.managers.SolbedexSettingsManager;
import com.solbedex.services.SolbedexService;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One test for each job of the SDK, run from its start as an app runs it. */
public class SdkJobsTest extends SdkTestBase {

    @Test
    public void startInstallsTheDeviceAndBroadcastsTheFenceList() throws Exception {
        builder().build();
        startTracking();

        // Takes only the last callback, so earlier callbacks before "started" do not affect the
        // check.
        assertEquals(Collections.singletonList("started"), callbacks.subList(callbacks.size() - 1, callbacks.size()));
        assertEquals(1L, SolbedexSettingsManager.getInstance(app).getInstallID());
        assertNotNull(shadowOf(host.service(SolbedexService.class)).getLastForegroundNotification());
        ArrayList<SolbedexFenceView> fences = received(SolbedexService.NEW_FENCE_LIST).get(0).getParcelableArrayListExtra("fences");
        List<String> names = new ArrayList<>();
        for (SolbedexFenceView fence : fences) {
            names.add(fence.getName());
        }
        // the beacon fence needs this device's UUID, the empty lot has no events
        assertEquals(Arrays.asList("Cafe Mitte", "City Park", "River Bridge"), names);
    }

    @Test
    public void walkingThroughAFenceBroadcastsItsEventsAndMessages() throws Exception {
        builder().build();
        startTracking();
        round(NEAR_CAFE);
        round(IN_CAFE);
        round(NORTH_OF_CAFE);

        // Three rounds, from near the cafe to inside it to north of it, should give exactly one
        // enter and one exit, and the two messages in that order.
        assertEquals(Collections.singletonList("Cafe Mitte"), names(SolbeDex.SolbedexEventEnter));
        assertEquals(Collections.singletonList("Cafe Mitte"), names(SolbeDex.SolbedexEventExit));
        assertEquals(Arrays.asList("Welcome", "Goodbye"), messageTitles());
        SolbedexActionData data = (SolbedexActionData) received(SolbeDex.SolbedexActionData).get(0)
                .getSerializableExtra(SolbeDex.SolbedexActionDataContent);
        assertEquals("coffee10", data.getValue("offer"));
        // The offer is present in the action data, but the message title key must read as null
        // there.
        assertNull(data.getValue("gm:msg:title"));
    }

    @Test
    public void noMessagesInsideTheSilenceWindow() throws Exception {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The window runs from one hour before the current hour to one hour after it, wrapping at
        // midnight: at hour 0 it is 23 to 1, at hour 10 it is 9 to 11.
        builder().setSilenceWindow((hour + 23) % 24, (hour + 1) % 24).build();
        startTracking();
        round(NEAR_CAFE);
        round(IN_CAFE);

        assertEquals(Collections.singletonList("Cafe Mitte"), names(SolbeDex.SolbedexEventEnter));
        // The enter event still fires inside the window; only messages and action data are held
        // back.
        assertTrue(messageTitles().isEmpty());
        assertTrue(received(SolbeDex.SolbedexActionData).isEmpty());
    }

    @Test
    public void stopEndsTrackingAndALaterStartTracksAgain() throws Exception {
        builder().build();
        startTracking();
        SolbedexService service = host.service(SolbedexService.class);

        SolbeDex.stop();
        host.idle();
        assertEquals("stopped", callbacks.get(callbacks.size() - 1));
        // After stop no alarm is pending, and a later init-location broadcast must not schedule
        // one either.
        assertNull(host.nextAlarm());
        assertTrue(shadowOf(service).isForegroundStopped());
        app.sendBroadcast(new Intent("BroadcastInitLocation"));
        host.idle();
        assertNull("the stopped service no longer listens", host.nextAlarm());

        SolbeDex.start();
        host.runServiceRequests();
        host.awaitAlarm();
        // Counted before the round because earlier rounds already sent distances; the new round
        // must add exactly one.
        int distances = received(SolbedexService.NEW_DISTANCE).size();
        round(NEAR_CAFE);
        assertEquals(distances + 1, received(SolbedexService.NEW_DISTANCE).size());
    }

    @Test
    public void tagsAreSentWithTheObservation() throws Exception {
        builder().setTags(Collections.singletonMap("visitor", "first")).build();
        startTracking();
        Map<String, String> tags = new LinkedHashMap<>();
        tags.put("visitor", "regular");
        // The empty value is kept so the check proves that empty tags reach the server too.
        tags.put("note", "");
        SolbeDex.setTags(tags);
        round(NEAR_CAFE);
        round(IN_CAFE);

        // setTags replaces the builder's "first" value, and the server must get the whole new map.
        assertEquals(tags, server.getTags(1));
    }

    @Test
    public void updatedInstanceIdReachesTheServer() throws Exception {
        builder().build();
        startTracking();
        SolbeDex.updateInstanceId("instance-7");

        host.await(() -> "instance-7".equals(server.getInstanceId(1)), 10_000);
        assertEquals("instance-7", SolbedexSettingsManager.getInstance(app).getInstanceId());
    }

    @Test
    public void updateFencesFetchesThemAgainAtTheNextFix() throws Exception {
        builder().build();
        startTracking();
        SolbeDex.updateFences();
        host.idle();
        round(NEAR_CAFE);

        // One list comes from the start and the second from the fetch that updateFences triggers
        // at the next fix.
        assertEquals(2, received(SolbedexService.NEW_FENCE_LIST).size());
    }

    @Test
    public void bootStartsTracking() throws Exception {
        builder().build();
        TestSupport.resetSdk();   // a new process after the reboot keeps only the stored settings

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.idle();
        host.awaitAlarm();
        round(START);

        assertEquals(1, received(SolbedexService.NEW_FENCE_LIST).size());
    }

    @Test
    public void aBeaconFenceNearbyStartsTheScanAndARangedBeaconEntersIt() throws Exception {
        builder().setUUID(SHOP_UUID).build();
        startTracking();
        round(NEAR_SHOP);
        // The default of false means a missing extra fails the check instead of passing.
        assertTrue(received(SolbedexService.BEACON_SCAN).get(0).getBooleanExtra("scanning", false));
        assertNotNull(host.service(SolbedexBeaconManager.class));
        Notification scanning = shadowOf(host.service(SolbedexService.class)).getLastForegroundNotification();
        assertNotNull(scanning.getSmallIcon());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(scanning.getChannelId()));
        // Idling the main looper runs the tasks queued there, so the ranging cycle has started
        // before the ranged regions are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The ranged region's first identifier must be the configured UUID, as
        // SolbedexBeaconManager builds it from the stored UUID.
        assertTrue("only this device's beacons", BeaconManager.getInstanceForApplication(app).getRangedRegions().stream()
                .anyMatch(region -> Identifier.parse(SHOP_UUID).equals(region.getId1())));

        rangeBeacon(SHOP_UUID, 1, 2);
        host.await(() -> !names(SolbeDex.SolbedexEventEnter).isEmpty(), 10_000);
        // The expected name carries the proximity band that the helper's beacon is meant to
        // produce.
        assertEquals(Collections.singletonList("Shop Entrance(near)"), names(SolbeDex.SolbedexEventEnter));

        round(START);
        List<Intent> scans = received(SolbedexService.BEACON_SCAN);
        // Here the default is true, so a missing extra also fails the check.
        assertFalse(scans.get(scans.size() - 1).getBooleanExtra("scanning", true));
        // Moving back to START must stop the scan and the beacon service with it.
        assertNull(host.service(SolbedexBeaconManager.class));
    }

    @Test
    public void idlePausesTheFixesAndMovingResumesThem() throws Exception {
        builder().build();
        startTracking();
        round(IN_PARK);
        assertEquals(Collections.singletonList("City Park"), names(SolbeDex.SolbedexEventEnter));

        // inside a fence without dwell events, activity recognition reports idle at once
        int distances = received(SolbedexService.NEW_DISTANCE).size();
        host.gpsRound(IN_PARK[0], IN_PARK[1]);
        host.await(() -> received(SolbedexService.NEW_DISTANCE).size() > distances, 10_000);
        // With fixes paused no alarm is pending, even though the last round still sent a distance.
        assertNull(host.nextAlarm());

        sendActivity(DetectedActivity.WALKING);
        // A walking activity schedules the next fix again.
        assertNotNull(host.nextAlarm());
    }

    @Test
    public void aRefusedObservationIsReportedToTheServer() throws Exception {
        builder().build();
        SolbedexSettingsManager.getInstance(app).setInstallID(999);   // an install the server does not know
        startTracking();
        round(NEAR_CAFE);
        round(IN_CAFE);

        host.await(() -> !server.getErrorReports().isEmpty(), 10_000);
        // The report must contain this exact text.
        assertTrue(server.getErrorReports().get(0).contains("responce.body is null"));
    }

    @Test
    public void anAppServiceReceivesTheBroadcastsAsCallbacks() throws Exception {
        // Creates and starts the app's service before the SDK is built, so it is already listening
        // when tracking starts.
        ServiceController<AppService> controller = Robolectric.buildService(AppService.class).create().startCommand(0, 1);
        AppService appService = controller.get();
        assertNotNull(shadowOf(appService).getLastForegroundNotification());

        builder().build();
        startTracking();
        round(NEAR_CAFE);
        round(IN_CAFE);

        assertEquals(52.5210, appService.initLocation.getLatitude(), 1e-9);
        assertEquals(3, appService.fences.size());
        // The distance arrives as the string "50", and the inside flag is true.
        assertTrue(appService.calls.contains("distance 50 true"));
        assertTrue(appService.calls.contains("basic Welcome"));
        assertTrue(appService.calls.contains("data coffee10"));

        // Starting the service with the SDK's service action must take it out of the foreground.
        controller.withIntent(new Intent(SolbedexUserService.ACTION_SERVICE)).startCommand(0, 2);
        assertTrue(shadowOf(appService).isForegroundStopped());
        controller.destroy();
    }

    /**
     * Stands in for the library's scanning: the beacon has three identifiers, so it passes the
     * manager's filter that reads id1, id2 and id3.
     */
    private void rangeBeacon(String uuid, int major, int minor) {
        Beacon beacon = new Beacon.Builder().setId1(uuid).setId2(String.valueOf(major)).setId3(String.valueOf(minor))
                .setTxPower(-59).setRssi(-65).build();   // about 2 m away: "near"
        // Calls every registered notifier directly; SolbedexBeaconManager's notifier ignores the
        // region argument and keeps the beacon only while its ranging flag is set.
        for (RangeNotifier notifier : BeaconManager.getInstanceForApplication(app).getRangingNotifiers()) {
            // The null identifiers in this region do not matter, because the region argument is
            // not read.
            notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), new Region(uuid, null, null, null));
        }
        // the beacon manager reports what it ranged after its five-second window
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** An app's service built on SolbedexUserService. */
    public static class AppService extends SolbedexUserService {
        /**
         * Holds the callbacks in the order they arrive, as "kind value" strings that the test
         * searches.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Holds only the most recent location and fence list, overwritten on each callback.
         */
        Location initLocation;
        List<SolbedexFenceView> fences;

        @Override
        public void newInitLocation(Location location) {
            initLocation = location;
        }

        @Override
        public void newDistance(String distance, boolean inside) {
            calls.add("distance " + distance + " " + inside);
        }

        @Override
        public void beaconScan(boolean scanning) {
            calls.add("scan " + scanning);
        }

        @Override
        public void newFenceList(ArrayList<SolbedexFenceView> fences) {
            this.fences = fences;
        }

        @Override
        public void solbedexActionData(SolbedexActionData data) {
            calls.add("data " + data.getValue("offer"));
        }

        @Override
        public void solbedexActionBasic(SolbedexActionBasic basic) {
            calls.add("basic " + basic.getTitle());
        }

        /**
         * These three getters give the SDK what it needs to build this service's foreground
         * notification.
         */
        @Override
        public String getNotificationTitle() {
            return "App";
        }

        @Override
        public Integer getNotificationSmallIconId() {
            return android.R.drawable.ic_dialog_map;
        }

        @Override
        public Intent getNotificationIntent() {
            return new Intent();
        }
    }
}
