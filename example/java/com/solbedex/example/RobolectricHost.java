package com.solbedex.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the Android host's part for the SDK under Robolectric: starts and stops the services the SDK
 * asks for, fires its alarms and hands location fixes to LocationManager, on a device with BLE.
 */
public class RobolectricHost {
    private static final int FIXES_PER_REQUEST = 4;

    private final Application app;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private long fixTime = System.currentTimeMillis();

    public RobolectricHost(Application app) {
        this.app = app;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // a device with Bluetooth LE, switched on
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothManager bluetooth = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(bluetooth.getAdapter()).setEnabled(true);
    }

    /** Creates and starts each service that was asked for, and destroys each one asked to stop. */
    @SuppressWarnings("unchecked")
    public void runServiceRequests() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                try {
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                    controller = Robolectric.buildService(type, intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
    }

    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }

    public ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        return shadowOf(alarmManager).peekNextScheduledAlarm();
    }

    /** Fires the next scheduled alarm, as the alarm manager would when it is due. */
    public void fireAlarm() throws PendingIntent.CanceledException {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        if (alarm == null) {
            throw new IllegalStateException("no alarm is scheduled");
        }
        PendingIntent operation = alarm.operation;
        alarmManager.cancel(operation);
        operation.send();
        idle();
    }

    /** Hands the fixes of one location request to LocationManager's fused provider. */
    public void deliverFix(double latitude, double longitude, float accuracy) {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < FIXES_PER_REQUEST; i++) {
            fixTime += 1000;
            Location location = new Location(LocationManager.FUSED_PROVIDER);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAccuracy(accuracy);
            location.setTime(fixTime);
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + fixTime * 1_000_000L);
            shadowOf(locationManager).simulateLocation(location);
        }
        idle();
    }

    /** One GPS round: fires the alarm, hands the fixes over and waits for the SDK to settle. */
    public void gpsRound(double latitude, double longitude) throws Exception {
        fireAlarm();
        deliverFix(latitude, longitude, 10f);
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        runServiceRequests();
    }

    /** Runs the main looper until the condition holds; the SDK's server calls answer on other threads. */
    public void await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                // what the SDK posted before the condition came true is delivered too
                idle();
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("timed out waiting for the SDK");
            }
            Thread.sleep(20);
        }
    }

    public void awaitAlarm() throws InterruptedException {
        await(() -> nextAlarm() != null, 10_000);
    }
}
