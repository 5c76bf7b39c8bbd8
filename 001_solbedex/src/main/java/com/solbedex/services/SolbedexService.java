/*
 * Runs location and beacon geofence tracking as an Android service: it registers the device with a
 * server, fetches nearby fences, and then wakes itself with alarms to check each new location
 * against them. Startup goes from onStartCommand to installDevice, then getInstallID or
 * initTracking, which sets the first GPS alarm; location and beacon updates come back as local
 * broadcasts to actionReceiver. handleFences decides entry, exit, dwell, crossing and beacon
 * proximity for every fence, and sends an observation when one of these triggers. The server's
 * reply goes through confirmEvent, which updates fence state and rebroadcasts the events to the
 * app. calculateIntervalAndAccuracy then picks the next alarm delay from the nearest fence
 * distance and the average speed. Fields such as minDistance, intervalPending, crossingTriggered
 * and canSendObservation carry state between these steps, so the order of calls matters.
 */
package com.solbedex.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.solbedex.SolbeDex;
import com.solbedex.api.ApiService;
import com.solbedex.api.BeaconRequest;
import com.solbedex.api.InstallRequest;
import com.solbedex.api.InstallResponse;
import com.solbedex.api.InstanceUpdateRequest;
import com.solbedex.api.InstanceUpdateResponse;
import com.solbedex.api.LocationRequest2;
import com.solbedex.api.LocationResponse;
import com.solbedex.api.ObservationRequest;
import com.solbedex.api.ObservationResponse;
import com.solbedex.api.ServerEvent;
import com.solbedex.checks.UtilFunctions;
import com.solbedex.classes.Beacon2;
import com.solbedex.classes.FenceEvent;
import com.solbedex.classes.Fence;
import com.solbedex.classes.GeometryUtils;
import com.solbedex.classes.ProximityFence;
import com.solbedex.classes.SolbedexActionBasic;
import com.solbedex.classes.SolbedexActionData;
import com.solbedex.classes.SolbedexError;
import com.solbedex.classes.SolbedexGeometryItem;
import com.solbedex.managers.SolbedexBeaconManager;
import com.solbedex.managers.SolbedexDataManager;
import com.solbedex.managers.SolbedexGPSManager;
import com.solbedex.managers.ActivityTransitionManager;
import com.solbedex.managers.PreferenceStore;
import com.solbedex.managers.ErrorReporter;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateArrays;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implements ActivityStateListener so that handleFences can register this service with
 * ActivityTransitionManager.startTracking(this) and receive idle or moving changes while a device
 * waits inside a fence to dwell.
 */
public class SolbedexService extends Service implements ActivityTransitionManager.ActivityStateListener {
    /**
     * Broadcast after every handleFences pass that had fences, with extras "distance" (rounded
     * metres as text, or "N/A") and "inside" (boolean).
     */
    public static final String NEW_DISTANCE = "SOLBEDEX_NEW_DISTANCE";
    /**
     * Broadcast only in dev mode, carrying the computed interval, average speed, raw speed, GPS
     * accuracy and the chosen priority code.
     */
    public static final String NEW_INTERVAL = "SOLBEDEX_NEW_INTERVAL";
    public static final String NEW_FENCE_LIST = "SOLBEDEX_NEW_FENCE_LIST";
    public static final String REPORT_SENT = "SOLBEDEX_REPORT_SENT";
    /**
     * Broadcast whenever beacon scanning starts or stops, with a boolean "scanning" extra.
     */
    public static final String BEACON_SCAN = "SOLBEDEX_BEACON_SCAN";
    /**
     * NEW_INSTANCE_ID and UPDATE_FENCES are actions that this service listens for in
     * actionReceiver, not ones it sends.
     */
    public static final String NEW_INSTANCE_ID = "SOLBEDEX_NEW_INSTANCE_ID";
    public static final String UPDATE_FENCES = "SOLBEDEX_UPDATE_FENCES";
    /**
     * Static and cleared in onDestroy; while it is set, later onStartCommand calls of the running
     * service return early and skip the startup work.
     */
    private static boolean isRunning = false;
    Context context;
    private final String baseUrl = "https://api.geofences.example";
    private AlarmManager alarmManager;
    private PendingIntent gpsPendingIntent;
    /**
     * Sent as the radius parameter with every fence request, both on a new init location and on
     * retries.
     */
    private final int searchRadius = 10000;
    /**
     * Milliseconds, used as both the first delay and the period of fenceTimer, so every fence is
     * ticked about once per second.
     */
    private final int timerPeriod = 1000;
    /**
     * Retry delays in seconds, indexed by retryAttempt minus one: the first retry waits 30 s, the
     * second 180 s, and every later one 1800 s.
     */
    private final int[] retryIntervals = {30, 180, 1800};
    /**
     * The GPS interval in seconds is always clamped to the range minInterval to maxInterval (5 to
     * 600) before an alarm is set in calculateIntervalAndAccuracy.
     */
    private final int minInterval = 5;
    private final int maxInterval = 600;
    /**
     * Metres from calculateDistance; a proximity fence closer than this starts beacon scanning and
     * is the only range in which a matching beacon can count as inside.
     */
    private final int proximityDistance = 150;
    /**
     * Average speed in m/s seeds the running average; minAverageSpeed is its floor and
     * speedEpsilon is added on each update so the value stays above zero before clamping.
     */
    private final float defaultAverageSpeed = 28.0F;
    private final float minAverageSpeed = 0.5F;
    private final float speedEpsilon = 0.0001F;
    /**
     * Radius in metres used by the haversine formula in calculateDistance, so every fence distance
     * is in metres.
     */
    private final double earthRadius = 6.378137E06;
    /**
     * When the nearest fence is closer than this many metres, calculateIntervalAndAccuracy asks
     * for high-accuracy location updates.
     */
    private final int highAccuracyDistance = 50;
    /**
     * While high accuracy is on, a reading worse than this many metres drops the request back to
     * balanced power for that round.
     */
    private final int accuracyThreshold = 30;
    /**
     * Location readings with accuracy of this many metres or more are not checked against fences;
     * the receiver just waits for the next update.
     */
    private final int maxGpsAccuracy = 200;
    /**
     * Set to true on each new current location and cleared by calculateIntervalAndAccuracy, so the
     * interval is worked out at most once per location even though both handleFences and the
     * observation callbacks call it.
     */
    private boolean intervalPending = true;
    /**
     * Makes startBeaconUpdate and cancelBeaconUpdate idempotent: each acts only when the scan
     * state actually changes.
     */
    private boolean beaconUpdating = false;
    /**
     * Cleared when beacon scanning starts and set again on the first beacon broadcast or on
     * cancel, so no observation is sent between starting a scan and receiving its first results.
     */
    private boolean canSendObservation = true;
    boolean devMode = false;
    /**
     * Remembers that high accuracy was requested, so calculateIntervalAndAccuracy can drop back to
     * balanced power after a poor reading.
     */
    private boolean highAccuracyMode = false;
    /**
     * Smallest fence distance from the last handleFences pass; Double.MAX_VALUE means no fence was
     * measured, and calculateIntervalAndAccuracy divides it by the average speed.
     */
    private double minDistance;
    private float averageSpeed = defaultAverageSpeed;
    /**
     * Set when a line fence is crossed, so the observation is sent with the previous location and
     * then sent again with the current one once the server answers.
     */
    private boolean crossingTriggered = false;
    /**
     * True from updateFences until a fence response arrives; while it is set,
     * calculateIntervalAndAccuracy stores the interval but does not reschedule the GPS alarm.
     */
    boolean fencesUpdating = false;
    /**
     * Last computed GPS delay in seconds, reused whenever a retry or a poor reading needs to
     * reschedule.
     */
    private int gpsInterval = minInterval;
    /**
     * Counts consecutive failures for the install and fence retries, from 0 to 3; clearAttempts
     * resets it after any server response.
     */
    private int retryAttempt = 0;
    /**
     * False while activity recognition reports idle; when it is false, no new GPS alarm is set
     * until setActivityStateMoving runs.
     */
    private boolean isMoving = true;
    /**
     * Serialises handleFences passes so that the fence list, minDistance and crossingTriggered are
     * not changed by two passes at once.
     */
    private ReentrantLock fenceLock;
    private TimerTask fenceTask;
    private Timer fenceTimer;
    private Handler handler;
    /**
     * Shared HTTP client, passed to ErrorReporter and used to create ApiService for every request.
     */
    public Retrofit mRetrofit;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Prepares everything that does not need the alarm service: the GPS alarm intent, the HTTP
     * client, the per-second fence ticker, the optional foreground notification and the broadcast
     * receiver.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        context = this;

        // Dev mode is read once here, so changing the preference later does not affect a running
        // service.
        devMode = PreferenceStore.getInstance(context).isDevMode();

        if (devMode)
            Log.d("SolbedexService", "Creating service...");

        if (devMode)
            Log.d("SolbedexService", "Dev Mode is ON.");

        // 1 = balanced power accuracy
        PreferenceStore.getInstance(context).setGpsPriority(1);

        SolbedexDataManager.getInstance();

        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent each time, which is
        // what lets cancelGPSUpdate remove the alarm that setGPSUpdate set.
        Intent gpsIntent = new Intent(context, SolbedexGPSManager.class);
        gpsPendingIntent = PendingIntent.getBroadcast(context, 0, gpsIntent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));

        // Request and response bodies are logged only in dev mode; otherwise the interceptor keeps
        // its default level.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();

        if (devMode)
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Built but not passed to the client below
        ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2)
                .supportsTlsExtensions(true)
                .allEnabledTlsVersions()
                .allEnabledCipherSuites()
                .build();

        // Both connect and read give up after 15 s, which triggers the onFailure path of each
        // request.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .readTimeout(15, TimeUnit.SECONDS)
                .connectTimeout(15, TimeUnit.SECONDS)
                .addInterceptor(logging)
                .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT))
                .build();

        // Gson converts the request and response classes, and every ApiService call is resolved
        // against baseUrl.
        mRetrofit = new Retrofit.Builder().baseUrl(baseUrl)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create()).build();

        fenceLock = new ReentrantLock();

        // Runs on the Timer's own thread, not the main thread, and ticks whatever fence array the
        // data manager holds at that moment; a null list is skipped.
        fenceTask = new TimerTask() {
            @Override
            public void run() {
                Fence[] fences = SolbedexDataManager.getInstance().getFences();
                if (fences != null) {
                    for (Fence fence : fences)
                        fence.tick();
                }
            }
        };

        fenceTimer = new Timer();
        fenceTimer.schedule(fenceTask, timerPeriod, timerPeriod);

        // Bound to the main looper, so retries posted through runAfterDelay run on the main
        // thread.
        handler = new Handler(Looper.getMainLooper());

        boolean isForegroundServiceForced = PreferenceStore.getInstance(context).isForegroundForced();
        String notificationTitle = PreferenceStore.getInstance(context).getNotificationTitle();
        String notificationText = PreferenceStore.getInstance(context).getNotificationText();
        int notificationIcon = PreferenceStore.getInstance(context).getNotificationSmallIcon();
        String channelId = "SolbeDexForeground";

        // The notification title, text and icon come from PreferenceStore, so the app must set
        // them before the service is created for them to appear.
        if (isForegroundServiceForced) {
            if (devMode)
                Log.d("SolbedexService", "Forced Foreground enabled");

            NotificationCompat.Builder notificationBuilder;

            // From API 26 a notification needs a channel, so one is created at minimum importance
            // with the same id as its name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder = new NotificationCompat.Builder(context, channelId);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

                if (notificationManager != null) {
                    NotificationChannel mainChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_MIN);
                    notificationBuilder.setChannelId(channelId);
                    notificationManager.createNotificationChannel(mainChannel);
                }
            } else
                notificationBuilder = new NotificationCompat.Builder(context);

            notificationBuilder.setSmallIcon(notificationIcon)
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationText)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setWhen(System.currentTimeMillis());

            Notification notification = notificationBuilder.build();
            startForeground(1337, notification);
        }

        // Init location, current location and beacon update broadcasts drive the tracking loop;
        // the other two actions are commands from the app.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BroadcastInitLocation");
        intentFilter.addAction("BroadcastCurrentLocation");
        intentFilter.addAction("BroadcastBeaconUpdate");
        intentFilter.addAction(NEW_INSTANCE_ID);
        intentFilter.addAction(UPDATE_FENCES);

        // From API 33 the receiver has to declare whether it is exported; RECEIVER_NOT_EXPORTED
        // limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(actionReceiver, intentFilter);
    }

    /**
     * Receives the tracking broadcasts on the main thread and sends each one to the step it
     * drives: fetching fences, checking fences, refreshing beacons, updating the instance id or
     * refreshing fences.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                // A new init location is the point around which fences are fetched; without one,
                // only the GPS alarm is set again at the current interval.
                case "BroadcastInitLocation":
                    Location initLocation = SolbedexDataManager.getInstance().getInitLocation();

                    if (initLocation != null) {
                        if (devMode)
                            Log.d("SolbedexService", "------- New init location = " + initLocation.getLatitude() + ", " + initLocation.getLongitude() + " -------");

                        getFences(initLocation, searchRadius);
                    } else {
                        if (devMode)
                            Log.d("SolbedexService", "initLocation or currentLocation are null, waiting for next GPS update...");

                        setGPSUpdate(gpsInterval);
                    }
                    break;
                // The distance from the init location is only logged here;
                // calculateIntervalAndAccuracy measures it again to decide whether to refetch
                // fences.
                case "BroadcastCurrentLocation":
                    Location firstLocation = SolbedexDataManager.getInstance().getInitLocation();
                    Location currentLocation = SolbedexDataManager.getInstance().getCurrentLocation();

                    if (firstLocation != null && currentLocation != null) {
                        float distance = currentLocation.distanceTo(firstLocation);

                        if (devMode)
                            Log.d("SolbedexService", "------- New location = " + currentLocation.getLatitude() + ", " + currentLocation.getLongitude() + "; Distance = " + distance + "m -------");

                        // Re-arms interval calculation for this new location before any path can
                        // reach calculateIntervalAndAccuracy.
                        intervalPending = true;

                        float accuracyValue = currentLocation.getAccuracy();

                        // Example: a reading with 45 m accuracy is checked against fences, while
                        // one with 250 m is skipped and only the alarm is set again.
                        if (accuracyValue < maxGpsAccuracy) {
                            handleFences();
                        } else {
                            if (devMode)
                                Log.d("SolbedexService", "GPS accuracy is bad (" + accuracyValue + "m), waiting for next GPS update...");

                            // When the device is idle no alarm is set, so the next location waits
                            // until onActivityStateChanged reports moving.
                            if (isMoving)
                                setGPSUpdate(gpsInterval);
                            else if (devMode)
                                Log.d("SolbedexService", "Device is in idle state, GPS update will come after changing to moving state");
                        }
                    } else {

                        if (devMode)
                            Log.d("SolbedexService", "initLocation or currentLocation are null, waiting for next GPS update...");

                        setGPSUpdate(gpsInterval);
                    }
                    break;
                // Each beacon broadcast allows observations again and, if fences are loaded,
                // checks them against the latest beacon list.
                case "BroadcastBeaconUpdate":
                    if (devMode)
                        Log.d("SolbedexService", "------- New beacon update -------");

                    if (!canSendObservation)
                        canSendObservation = true;

                    if (SolbedexDataManager.getInstance().getFences() != null)
                        handleFences();

                    break;
                // An install id below zero means the device is not registered yet, so the new
                // instance id is sent only after registration.
                case NEW_INSTANCE_ID:
                    if (devMode)
                        Log.d("SolbedexService", "------- New instance id -------");

                    String newInstanceId = PreferenceStore.getInstance(SolbedexService.this.context).getInstanceId();

                    Log.d("SolbedexService", "Instance ID: " + String.valueOf(newInstanceId));

                    long installId = PreferenceStore.getInstance(SolbedexService.this.context).getInstallId();

                    if (installId >= 0)
                        updateInstanceId(newInstanceId, installId);

                    break;
                case UPDATE_FENCES:
                    if (devMode)
                        Log.d("SolbedexService", "------- Updating fences -------");

                    updateFences();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Makes sure the library object exists, then runs the one-time startup: gets the alarm
     * service, logs GPS and Bluetooth state, and starts registration on a worker thread.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (devMode)
            Log.d("SolbedexService", "Starting service...");

        if (!SolbeDex.isCreated()) {
            if (devMode)
                Log.d("SolbedexService", "SolbeDex instance is not running. Creating now...");

            String appKey = PreferenceStore.getInstance(context).getAppKey();
            new SolbeDex.Builder(getApplicationContext(), appKey, null).build();
        }

        // While this service runs, returns before alarmManager is assigned again, so the first
        // start's setup stays in place.
        if (isRunning)
            return START_STICKY;

        isRunning = true;

        // Assigned here rather than in onCreate; setGPSUpdate depends on it, so no GPS alarm can
        // be set before this line has run.
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (devMode)
            Log.d("SolbedexService", "Android SDK Version: " + Build.VERSION.SDK_INT);

        if (!UtilFunctions.isGpsEnabled(context)) {
            if (devMode)
                Log.d("SolbedexService", "GPS is not enabled!");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (!UtilFunctions.isBleEnabled(context)) {
                if (devMode)
                    Log.d("SolbedexService", "Bluetooth is not enabled!");
            }
        } else {
            if (devMode)
                Log.d("SolbedexService", "Your phone is not compatible with Bluetooth LE");

            // On devices before API 18 the app callback gets a BLE_ERROR, but startup still goes
            // on with GPS-only tracking.
            if (PreferenceStore.getInstance(context).getCallback() != null)
                PreferenceStore.getInstance(context).getCallback().onError(new SolbedexError(SolbedexError.ErrorCode.BLE_ERROR, "BLE is not supported"));
        }

        // installDevice only reads preferences and enqueues Retrofit calls, so this thread ends
        // quickly and the responses arrive through the callbacks.
        new Thread(new Runnable() {
            @Override
            public void run() {

                installDevice();
            }
        }).start();

        // onStarted fires as soon as the worker thread is launched, not after registration or the
        // first location.
        if (PreferenceStore.getInstance(context).getCallback() != null)
            PreferenceStore.getInstance(context).getCallback().onStarted();

        return START_STICKY;
    }

    /**
     * Removes everything onCreate and tracking set up: it unregisters the receiver, cancels the
     * GPS alarm, stops the beacon service and stops the fence ticker.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (devMode)
            Log.d("SolbedexService", "Stopping service...");

        if (PreferenceStore.getInstance(context).isForegroundForced())
            stopForeground(true);

        unregisterReceiver(actionReceiver);
        cancelGPSUpdate();
        cancelBeaconUpdate();

        fenceTimer.cancel();

        // Lets the next start of the service run its startup again.
        isRunning = false;

        if (PreferenceStore.getInstance(context).getCallback() != null)
            PreferenceStore.getInstance(context).getCallback().onStopped();

    }

    /**
     * Only on API 19 (KITKAT) this sets a one-shot RTC alarm that starts this service again one
     * second after the task is removed.
     */
    public void onTaskRemoved(Intent rootIntent) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            if (PreferenceStore.getInstance(context).isForegroundForced())
                stopForeground(true);

            Intent restartServiceIntent = new Intent(this, this.getClass());

            AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
            PendingIntent restartServicePendingIntent = PendingIntent.getService(this, 0, restartServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmService.setExact(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartServicePendingIntent);
        }
    }

    /**
     * Does nothing without an app key; otherwise it registers the device when no install id is
     * stored (negative value) or goes straight to tracking when one exists.
     */
    public void installDevice() {
        String appKey = PreferenceStore.getInstance(context).getAppKey();
        String instanceId = PreferenceStore.getInstance(context).getInstanceId();

        if (appKey.isEmpty()) {
            if (devMode)
                Log.d("SolbedexService", "You haven't set your application key...");
        } else {
            if (PreferenceStore.getInstance(context).getInstallId() < 0) {
                if (devMode)
                    Log.d("SolbedexService", "Install ID is not set");

                getInstallID(appKey, instanceId);
            } else {
                if (devMode)
                    Log.d("SolbedexService", "Install ID is set");

                initTracking();
            }
        }
    }

    /**
     * Keeps at most one pending GPS alarm by cancelling first; interval is in seconds and is added
     * to the current wall-clock time, so 5 fires about five seconds from now even while the device
     * sleeps.
     */
    public void setGPSUpdate(int interval) {
        cancelGPSUpdate();

        if (devMode)
            Log.d("SolbedexService", "Starting GPS update after " + interval + " sec");

        Calendar triggerCal = Calendar.getInstance();
        triggerCal.add(Calendar.SECOND, interval);
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerCal.getTimeInMillis(), gpsPendingIntent);
    }

    /**
     * Any exception from cancel is swallowed, including the case where onStartCommand has not yet
     * assigned alarmManager.
     */
    public void cancelGPSUpdate() {
        if (devMode)
            Log.d("SolbedexService", "Cancelling GPS update");

        try {
            alarmManager.cancel(gpsPendingIntent);
        } catch (Exception ignored) {
            if (devMode)
                Log.d("SolbedexService", "Error cancelling GPS update");
        }
    }

    /**
     * Starts SolbedexBeaconManager once per scan session, marks scanning in the data manager and
     * broadcasts BEACON_SCAN; observations stay blocked until the first beacon update arrives.
     */
    public void startBeaconUpdate() {
        if (!beaconUpdating) {
            beaconUpdating = true;

            canSendObservation = false;

            if (devMode)
                Log.d("SolbedexService", "Starting beacon update");

            // On API 26 and later this service first calls startForeground with its own
            // notification id on a channel created here, then starts the beacon service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String NOTIFICATION_CHANNEL_ID = "ForegroundServiceChannel";
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

                if (notificationManager != null)
                    notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_MIN));

                Notification notification =
                        new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                                .setSmallIcon(PreferenceStore.getInstance(context).getNotificationSmallIcon())
                                .setContentTitle("Foreground Service")
                                .setContentText("test").build();
                startForeground(2, notification);

                context.startService(new Intent(context, SolbedexBeaconManager.class));
            } else
                context.startService(new Intent(context, SolbedexBeaconManager.class));

            SolbedexDataManager.getInstance().setScanning(true);

            Intent BRIntent = new Intent();
            BRIntent.setAction(BEACON_SCAN);
            BRIntent.putExtra("scanning", true);
            context.sendBroadcast(BRIntent);
        }
    }

    /**
     * Undoes startBeaconUpdate only if a scan is running: it stops the beacon service, clears the
     * scanning flag and allows observations again.
     */
    public void cancelBeaconUpdate() {
        if (beaconUpdating) {
            beaconUpdating = false;

            canSendObservation = true;

            if (devMode)
                Log.d("SolbedexService", "Cancelling beacon update");

            context.stopService(new Intent(context, SolbedexBeaconManager.class));

            SolbedexDataManager.getInstance().setScanning(false);

            Intent BRIntent = new Intent();
            BRIntent.setAction(BEACON_SCAN);
            BRIntent.putExtra("scanning", false);
            context.sendBroadcast(BRIntent);
        }
    }

    /**
     * A one-second first alarm, so tracking starts almost at once after registration or when a
     * stored install id is found.
     */
    final void initTracking() {
        if (devMode)
            Log.d("SolbedexService", "Initialising tracking services...");

        setGPSUpdate(1);
    }

    /**
     * Registers the device with the server; whatever the response, tracking starts. A network
     * failure or missing connection retries after 30, 180, then 1800 seconds.
     */
    final void getInstallID(final String appKey, final String instanceId) {
        if (devMode)
            Log.d("SolbedexService", "Getting Install ID...");

        if (UtilFunctions.isInternetAvailable(context)) {
            ApiService api = mRetrofit.create(ApiService.class);

            if (devMode) {
                Log.d("SolbedexService", "appKey:***");
                Log.d("SolbedexService", "instanceId:" + instanceId);
                Log.d("SolbedexService", "Build.MANUFACTURER:" + Build.MANUFACTURER);
                Log.d("SolbedexService", "Build.MODEL:" + Build.MODEL);
                Log.d("SolbedexService", "UtilFunctions.getTotalMemorySize(mCtx):" + UtilFunctions.getTotalMemory(context));
                Log.d("SolbedexService", "String.valueOf(Build.VERSION.SDK_INT):" + Build.VERSION.SDK_INT);
            }

            // The request carries the app key, the instance id and the device's manufacturer,
            // model, total memory, platform name and SDK level.
            Call<InstallResponse> call = api.getInstallId(
                    "/install",
                    new InstallRequest(appKey, instanceId, Build.MANUFACTURER, Build.MODEL, UtilFunctions.getTotalMemory(context), "Android", String.valueOf(Build.VERSION.SDK_INT))
            );

            if (devMode)
                Log.d("SolbedexService", "Request:" + String.valueOf(api));

            call.enqueue(new Callback<InstallResponse>() {
                @Override
                public void onResponse(Call<InstallResponse> call, Response<InstallResponse> response) {
                    // Any response, even one with no body, resets the backoff, so the next failure
                    // waits 30 s again.
                    clearAttempts();

                    if (response.body() != null) {
                        InstallResponse body = response.body();

                        if (devMode)
                            Log.d("SolbedexService", "Response:" + String.valueOf(body.getStatus()));

                        if (devMode)
                            Log.d("SolbedexService", "Getting Install ID has succeeded!\r\n");

                        // The install id is saved only when present; without it tracking still
                        // starts, and the next installDevice call will try to register again.
                        if (body.getInstallId() != null)
                            PreferenceStore.getInstance(context).saveInstallID(body.getInstallId());
                        else {
                            if (devMode)
                                Log.d("SolbedexService", "Response body is null!");

                            Map<String, String> errorData = new HashMap<>();

                            NullPointerException nullPointerException = new NullPointerException("responce.body is null");
                            ErrorReporter.reportException(context, mRetrofit, nullPointerException, errorData);
                        }

                        initTracking();
                    } else {
                        if (devMode)
                            Log.d("SolbedexService", "Response body is null!");

                        Map<String, String> errorData = new HashMap<>();

                        NullPointerException nullPointerException = new NullPointerException("responce.body is null");
                        ErrorReporter.reportException(context, mRetrofit, nullPointerException, errorData);

                        initTracking();
                    }
                }

                @Override
                public void onFailure(Call<InstallResponse> call, Throwable t) {
                    if (devMode)
                        Log.d("SolbedexService", "Getting Install ID has failed!");

                    // Example: a first failure schedules a retry in 30 s, a second in 180 s, and
                    // the third and any later ones in 1800 s each.
                    int interval = getAttemptRetryInterval();

                    if (devMode)
                        Log.d("SolbedexService", "Getting Install ID after " + interval + " seconds");

                    // runAfterDelay clears every pending handler task, so this retry replaces any
                    // fence retry that was waiting.
                    runAfterDelay(new Runnable() {
                        @Override
                        public void run() {
                            getInstallID(appKey, instanceId);
                        }
                    }, interval * 1000);
                }
            });
        } else {
            if (devMode)
                Log.d("SolbedexService", "No internet connection!");

            int interval = getAttemptRetryInterval();

            if (devMode)
                Log.d("SolbedexService", "Getting Install ID after " + interval + " seconds");

            runAfterDelay(new Runnable() {
                @Override
                public void run() {
                    getInstallID(appKey, instanceId);
                }
            }, interval * 1000);
        }
    }

    /**
     * Sends the new instance id together with the device details for an existing install; there is
     * no retry on failure or when offline, and only an empty body is reported.
     */
    private void updateInstanceId(final String instanceId, long installId) {
        if (devMode)
            Log.d("SolbedexService", "Updating Instance ID...");

        if (UtilFunctions.isInternetAvailable(context)) {
            ApiService api = mRetrofit.create(ApiService.class);

            Call<InstanceUpdateResponse> call = api.updateInstanceId(
                    "/install/" + installId + "/",
                    new InstanceUpdateRequest(instanceId, Build.MANUFACTURER, Build.MODEL, UtilFunctions.getTotalMemory(context), "Android", String.valueOf(Build.VERSION.SDK_INT))
            );

            call.enqueue(new Callback<InstanceUpdateResponse>() {
                @Override
                public void onResponse(Call<InstanceUpdateResponse> call, Response<InstanceUpdateResponse> response) {
                    if (response.body() != null) {
                        InstanceUpdateResponse body = response.body();

                        if (devMode)
                            Log.d("SolbedexService", "Updating Instance ID has succeeded!");

                        if (devMode)
                            Log.d("SolbedexService", String.valueOf(body.getStatus()));
                    } else {
                        if (devMode)
                            Log.d("SolbedexService", "Updating Instance ID has failed!");

                        Map<String, String> errorData = new HashMap<>();

                        NullPointerException nullPointerException = new NullPointerException("responce.body is null");
                        ErrorReporter.reportException(context, mRetrofit, nullPointerException, errorData);
                    }
                }

                @Override
                public void onFailure(Call<InstanceUpdateResponse> call, Throwable t) {
                    if (devMode)
                        Log.d("SolbedexService", "Updating Instance ID has failed!");
                }
            });
        } else {
            if (devMode)
                Log.d("SolbedexService", "No internet connection!");
        }
    }

    /**
     * Fetches the fences around a location and stores them in the data manager; any server
     * response or network failure reschedules GPS at gpsInterval, and being offline retries with
     * backoff.
     */
    final void getFences(final Location location, final int radius) {
        if (devMode)
            Log.d("SolbedexService", "Getting SolbeDex fences...");

        if (UtilFunctions.isInternetAvailable(context)) {
            ApiService api = mRetrofit.create(ApiService.class);
            long installId = PreferenceStore.getInstance(context).getInstallId();

            Call<LocationResponse> call = api.getLocations(
                    "/install/location",
                    installId,
                    location.getLatitude(),
                    location.getLongitude(),
                    radius
            );

            call.enqueue(new Callback<LocationResponse>() {
                @Override
                public void onResponse(Call<LocationResponse> call, Response<LocationResponse> response) {
                    // After any response the backoff resets, and fencesUpdating is cleared so
                    // calculateIntervalAndAccuracy can set alarms again.
                    clearAttempts();

                    fencesUpdating = false;

                    if (response.body() != null) {
                        LocationResponse body = response.body();

                        if (devMode)
                            Log.d("SolbedexService", "Getting SolbeDex fences has succeeded!");

                        if (devMode)
                            Log.d("SolbedexService", String.valueOf(body.getStatus()));

                        if (body.getLocations() != null) {
                            // The response list is copied into a new array, which replaces the
                            // whole fence list that handleFences and the ticker read.
                            Fence[] fences = new Fence[body.getLocations().size()];

                            for (int i = 0; i < fences.length; i++) {
                                fences[i] = body.getLocations().get(i);
                            }

                            SolbedexDataManager.getInstance().setFences(fences);
                        } else {
                            if (devMode)
                                Log.d("SolbedexService", "Response body is null!");

                            Map<String, String> errorData = new HashMap<>();

                            NullPointerException nullPointerException = new NullPointerException("responce.body is null");
                            ErrorReporter.reportException(context, mRetrofit, nullPointerException, errorData);
                        }

                        setGPSUpdate(gpsInterval);
                    } else {
                        if (devMode)
                            Log.d("SolbedexService", "Response body is null!");

                        Map<String, String> errorData = new HashMap<>();

                        NullPointerException nullPointerException = new NullPointerException("responce.body is null");
                        ErrorReporter.reportException(context, mRetrofit, nullPointerException, errorData);

                        setGPSUpdate(gpsInterval);
                    }
                }

                @Override
                public void onFailure(Call<LocationResponse> call, Throwable t) {
                    if (devMode)
                        Log.d("SolbedexService", "Getting SolbeDex fences has failed!");

                    // A network failure does not retry the fetch; the next GPS alarm and the
                    // init-location broadcast drive the next attempt.
                    setGPSUpdate(gpsInterval);
                }
            });
        } else {
            if (devMode)
                Log.d("SolbedexService", "No internet connection!");

            // Offline retries use the same backoff counter as registration.
            int interval = getAttemptRetryInterval();

            if (devMode)
                Log.d("SolbedexService", "Getting fences after " + interval + " seconds");

            runAfterDelay(new Runnable() {
                @Override
                public void run() {
                    // The retry reads the init location when it runs, not when it was scheduled,
                    // so it uses whatever location is stored by then.
                    getFences(SolbedexDataManager.getInstance().getInitLocation(), searchRadius);
                }
            }, interval * 1000);
        }
    }

    /**
     * removeCallbacksAndMessages(null) drops every task pending on this handler, so only the
     * latest scheduled retry survives.
     */
    final void runAfterDelay(Runnable runnable, long delay) {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(runnable, delay);
    }

    /**
     * Starts a fence refresh: sets fencesUpdating so calculateIntervalAndAccuracy cannot replace
     * the 5 s alarm, and clears the init location before that alarm fires.
     */
    private void updateFences() {
        fencesUpdating = true;

        SolbedexDataManager.getInstance().setInitLocation(null);

        setGPSUpdate(minInterval);

        if (devMode)
            Log.d("SolbedexService", "Updating fences after 5s");
    }

    /**
     * Checks the current location and beacons against every fence with an active event, records
     * the nearest distance and inside state, starts or stops beacon scanning and activity
     * tracking, and sends an observation or works out the next interval.
     */
    private void handleFences() {
        // The finally block releases the lock on every path, including the early return after an
        // observation is sent.
        fenceLock.lock();
        try {
            Location current = SolbedexDataManager.getInstance().getCurrentLocation();
            Location previous = SolbedexDataManager.getInstance().getPreviousLocation();
            Fence[] fences = SolbedexDataManager.getInstance().getFences();
            ArrayList<Beacon2> beacons = SolbedexDataManager.getInstance().getBeacons();

            // Reset at the start of each pass; fences skipped below do not lower minDistance, so
            // with none checked it stays at Double.MAX_VALUE.
            minDistance = Double.MAX_VALUE;
            crossingTriggered = false;

            // These flags only gather this pass's decisions; none of them changes fence state,
            // which changes later when the server's events reach confirmEvent.
            boolean isStartActivityTrack = false;
            boolean isSendReport = false;
            boolean isProximity = false;
            boolean isInside = false;

            if (devMode)
                Log.d("SolbedexService", "Handling fences...");

            // WKT takes longitude first, so latitude -33.86 and longitude 151.2 become "POINT
            // (151.2 -33.86)", which matches the x = longitude convention used in
            // calculateDistance.
            String point = "POINT (" + current.getLongitude() + " " + current.getLatitude() + ")";
            WKTReader wktReader = new WKTReader();
            Geometry locationPoint = null;

            try {
                locationPoint = wktReader.read(point);
            } catch (ParseException e) {
                e.printStackTrace();

                Map<String, String> errorData = new HashMap<>();
                errorData.put("location_text", point);

                ErrorReporter.reportException(context, mRetrofit, e, errorData);
            }

            // With no parsed point or no fences, beacon scanning stops and the pass goes straight
            // to the interval step without sending NEW_DISTANCE.
            if (locationPoint == null || fences == null || fences.length == 0) {
                cancelBeaconUpdate();
            } else {

                for (Fence fence : fences) {
                    if (devMode)
                        Log.d("SolbedexService", "Fence - " + fence.getName());

                    if (devMode)
                        Log.d("SolbedexService", "    States:");

                    if (devMode)
                        Log.d("SolbedexService", "        Entered - " + fence.isEntered() + "");

                    boolean isFenceEventActive = false;

                    // A fence is checked only while at least one of its events is still active;
                    // confirmEventType turns events off once the server confirms them.
                    for (FenceEvent event : fence.getEvents()) {
                        if (devMode)
                            Log.d("SolbedexService", "        Event - " + "id(" + event.getId() + ") type(" + event.getType() + ") active(" + event.isActive() + ")");

                        if (event.isActive())
                            isFenceEventActive = true;
                    }

                    if (!isFenceEventActive) {
                        Log.d("SolbedexService", "There are no active events for this fence! Skipping it...");
                    } else {
                        // The distance is negative when the point lies inside the fence geometry,
                        // and Double.MAX_VALUE if either geometry is missing.
                        double distance = calculateDistance(fence.getGeometry(), locationPoint);

                        // Point and polygon fences use the inside/outside branch below, line
                        // fences use a crossing test, and every other type is treated as a
                        // ProximityFence.
                        if (!fence.getType().equals("point") && !fence.getType().equals("polygon")) {
                            if (fence.getType().equals("line")) {
                                if (devMode)
                                    Log.d("SolbedexService", "Distance to " + fence.getName() + " zone = " + distance);

                                // The path from the previous location to the current one is the
                                // segment tested against the line fence, so a previous location
                                // must exist.
                                String lineString = "LINESTRING (" + previous.getLongitude() + " " + previous.getLatitude() + ", " + current.getLongitude() + " " + current.getLatitude() + ")";
                                Geometry linePath = null;

                                try {
                                    linePath = wktReader.read(lineString);
                                } catch (ParseException e) {
                                    e.printStackTrace();

                                    Map<String, String> errorData = new HashMap<>();
                                    errorData.put("line_path", lineString);

                                    ErrorReporter.reportException(context, mRetrofit, e, errorData);
                                }

                                // A crossing sets crossingTriggered, which later makes the
                                // observation use the previous location and send a second one with
                                // the current location.
                                if (linePath != null && crossingLines(fence.getGeometry(), linePath)) {
                                    isSendReport = true;

                                    crossingTriggered = true;

                                    if (devMode)
                                        Log.d("SolbedexService", "====== Triggered event: Crossing " + fence.getName() + " ======");
                                }
                            } else {
                                ProximityFence proximityFence = (ProximityFence) fence;

                                if (devMode)
                                    Log.d("SolbedexService", "        Proximity: " + proximityFence.getProximity());

                                // Being within 150 m of any proximity fence is enough to start
                                // beacon scanning, whether or not a matching beacon has been seen.
                                if (distance < proximityDistance && !isProximity)
                                    isProximity = true;

                                Beacon2 beacon = null;

                                if (beacons != null) {
                                    for (Beacon2 iterBeacon : beacons) {
                                        // Beacons are matched to the fence by major and minor
                                        // values only; the first match in the list is used.
                                        if (proximityFence.getMajor() == iterBeacon.getMajor() && proximityFence.getMinor() == iterBeacon.getMinor()) {
                                            beacon = iterBeacon;
                                            break;
                                        }
                                    }
                                }

                                // Inside means a matching beacon whose reported proximity is at
                                // least as close as the fence's setting, within 150 m; for example
                                // "near" against a "far" setting passes because 1 <= 2.
                                if (beacon != null && proximityLessOrEquals(beacon.getProximity(), proximityFence.getProximity()) && distance < proximityDistance) {
                                    if (!proximityFence.isEntered()) {
                                        isSendReport = true;

                                        if (devMode)
                                            Log.d("SolbedexService", "====== Triggered event: Entered " + fence.getName() + "(" + proximityFence.getProximity() + ") ======");
                                    }

                                    if (proximityFence.isDwellDue()) {
                                        isSendReport = true;

                                        if (devMode)
                                            Log.d("SolbedexService", "====== Triggered event: Dwelled " + fence.getName() + "(" + proximityFence.getProximity() + ") ======");
                                    }

                                    isInside = true;
                                } else if (proximityFence.isEntered()) {
                                    isSendReport = true;

                                    if (devMode)
                                        Log.d("SolbedexService", "====== Triggered event: Exited " + fence.getName() + "(" + proximityFence.getProximity() + ") ======");
                                }
                            }
                        } else {
                            // For a point fence the distance to its centre minus its radius gives
                            // the distance to the edge: with radius 100, 130 m away gives 30 m
                            // outside and 80 m gives -20 m inside.
                            if (fence.getType().equals("point"))
                                distance = distance - fence.getRadius();

                            if (devMode)
                                Log.d("SolbedexService", "Distance to " + fence.getName() + " zone = " + distance);

                            if (distance <= 0) {
                                if (!fence.isEntered()) {
                                    isSendReport = true;

                                    if (devMode)
                                        Log.d("SolbedexService", "====== Triggered event: Entered " + fence.getName() + " ======");
                                } else if (!fence.hasDwelled())
                                    isStartActivityTrack = true;

                                // Dwell is checked on every pass while inside, so an entry and a
                                // dwell can both trigger the same observation.
                                if (fence.isDwellDue()) {
                                    isSendReport = true;

                                    if (devMode)
                                        Log.d("SolbedexService", "====== Triggered event: Dwelled " + fence.getName() + " ======");
                                }

                                isInside = true;

                                // After this, minDistance stores how far the point is from the
                                // edge, so -20 becomes 20 and the interval still reflects how soon
                                // the point might leave.
                                distance = Math.abs(distance);
                            } else {
                                // An exit is reported only when the distance outside the edge
                                // exceeds the location's accuracy: 25 m outside with 30 m accuracy
                                // gives 25 - 30 < 0, so no exit yet.
                                if (fence.isEntered() && (distance - current.getAccuracy()) > 0) {
                                    isSendReport = true;

                                    if (devMode)
                                        Log.d("SolbedexService", "====== Triggered event: Exited " + fence.getName() + " ======");
                                }
                            }
                        }

                        // Line and proximity distances count here as well; only fences with active
                        // events reach this line.
                        if (distance < minDistance)
                            minDistance = distance;
                    }
                }

                String distanceText;

                // Any value at or above half of Double.MAX_VALUE is taken as no measured fence and
                // shown as "N/A"; otherwise 37.6 rounds to "38".
                if (minDistance < Double.MAX_VALUE / 2)
                    distanceText = String.valueOf(Math.round(minDistance));
                else
                    distanceText = "N/A";

                SolbedexDataManager.getInstance().setMinDistance(distanceText);

                SolbedexDataManager.getInstance().setInside(isInside);

                Intent BRIntent = new Intent();
                BRIntent.setAction(NEW_DISTANCE);
                BRIntent.putExtra("distance", distanceText);
                BRIntent.putExtra("inside", isInside);
                context.sendBroadcast(BRIntent);

                // When no fence is waiting for dwell, activity tracking stops and isMoving is
                // forced back to true, so GPS scheduling resumes even after an earlier idle
                // report.
                if (isStartActivityTrack) {
                    if (devMode)
                        Log.d("SolbedexService", "Start activity recognition usage");

                    ActivityTransitionManager.getInstance(context).startTracking(this);
                } else {
                    if (devMode)
                        Log.d("SolbedexService", "Stop activity recognition usage");

                    isMoving = true;
                    ActivityTransitionManager.getInstance(context).stopTracking();
                }

                if (isProximity)
                    startBeaconUpdate();
                else
                    cancelBeaconUpdate();

                // When an event triggered and beacon results are not pending, the observation is
                // sent and the method returns; the next interval is then worked out in
                // sendObservation's callbacks.
                if (isSendReport && canSendObservation) {
                    ArrayList<BeaconRequest> beaconRequests = new ArrayList<>();
                    LocationRequest2 location;

                    // For a crossing, the first report uses the previous location, where the path
                    // started.
                    if (!crossingTriggered) {
                        if (devMode)
                            Log.d("SolbedexService", "Location: " + current.getLatitude() + ", " + current.getLongitude());

                        location = new LocationRequest2(current.getLatitude(), current.getLongitude(), current.getAccuracy());
                    } else {
                        if (devMode)
                            Log.d("SolbedexService", "Location: " + previous.getLatitude() + ", " + previous.getLongitude());

                        location = new LocationRequest2(previous.getLatitude(), previous.getLongitude(), previous.getAccuracy());
                    }

                    // Every beacon currently in the list is attached to the observation, not only
                    // the ones that match a fence.
                    if (beacons != null) {
                        for (Beacon2 beacon : beacons) {
                            if (devMode)
                                Log.d("SolbedexService", "Beacon: " + beacon.getUuid() + " - Major: " + beacon.getMajor() + " - Minor: " + beacon.getMinor() + " - Proximity: " + beacon.getProximity() + " - TxPower: " + beacon.getTxPower() + " - RSSI: " + beacon.getRssi());

                            BeaconRequest request = new BeaconRequest(beacon.getUuid(), beacon.getMajor(), beacon.getMinor(), beacon.getProximity(), beacon.getTxPower(), beacon.getRssi());
                            beaconRequests.add(request);
                        }
                    }

                    sendObservation(location, PreferenceStore.getInstance(context).getTags(), beaconRequests.toArray(new BeaconRequest[beaconRequests.size()]));

                    return;
                }
            }

            // An idle device gets no interval calculation and so no new alarm; tracking resumes
            // when setActivityStateMoving runs.
            if (isMoving)
                calculateIntervalAndAccuracy();
            else if (devMode)
                Log.d("SolbedexService", "Device is idle too long, cancel GPS update");
        } finally {
            fenceLock.unlock();
        }
    }

    /**
     * Posts the location, beacons, app tags and install id to the server, turns the returned
     * events into fence state and app broadcasts, then either schedules the next GPS alarm or
     * sends the follow-up report after a crossing.
     */
    private void sendObservation(LocationRequest2 location, final Map<String, String> tags, final BeaconRequest[] beacons) {
        if (devMode)
            Log.d("SolbedexService", "Sending observation to server...");

        // When offline, or before the client exists, the observation is dropped and only the next
        // interval is worked out.
        if (UtilFunctions.isInternetAvailable(context) && mRetrofit != null) {
            ApiService api = mRetrofit.create(ApiService.class);
            Call<ObservationResponse> call = api.sendObservation(
                    "/observation",
                    new ObservationRequest(
                            location,
                            beacons,
                            tags,
                            PreferenceStore.getInstance(context).getInstallId()
                    )
            );

            call.enqueue(new Callback<ObservationResponse>() {

                @Override
                public void onResponse(Call<ObservationResponse> call, Response<ObservationResponse> response) {
                    if (devMode)
                        Log.d("SolbedexService", "Observation was sent successfully!");

                    // In dev mode REPORT_SENT is broadcast for any HTTP response, including one
                    // with an empty body.
                    if (devMode) {
                        Intent BRIntent = new Intent();
                        BRIntent.setAction(REPORT_SENT);
                        context.sendBroadcast(BRIntent);
                    }

                    if (response.body() != null) {
                        ObservationResponse body = response.body();


                        if (devMode)
                            Log.d("SolbedexService", String.valueOf(body.getStatus()));

                        if (devMode)
                            Log.d("SolbedexService", String.valueOf(body.getEvents()));

                        List<ServerEvent> serverEventList;

                        // Events that carry a proximity value go to the beacon overload of
                        // confirmEvent, which also has to match the fence's proximity string.
                        if ((serverEventList = body.getEvents()) != null) {
                            for (ServerEvent serverEvent : serverEventList) {
                                if (serverEvent.getProximity() != null)
                                    confirmEvent(serverEvent.getLocationId(), serverEvent.getType(), serverEvent.getProximity());
                                else
                                    confirmEvent(serverEvent.getLocationId(), serverEvent.getType());

                                if (serverEvent.getData() != null) {
                                    if (devMode)
                                        Log.d("SolbedexService", String.valueOf(serverEvent.getData()));

                                    // Message payloads are broadcast only when
                                    // UtilFunctions.isWithinSilenceHours returns false; when it
                                    // returns true they are dropped, but the event itself has
                                    // already been confirmed above.
                                    if (!UtilFunctions.isWithinSilenceHours(context)) {
                                        if (devMode)
                                            Log.d("SolbedexService", "Silence time: NO");

                                        Map<String, String> dataMap = serverEvent.getData();

                                        // The three message keys are read and then removed from
                                        // the event's own data map, so whatever keys remain form
                                        // the custom data payload.
                                        String title = dataMap.get("gm:msg:title");
                                        String messageBody = dataMap.get("gm:msg:body");
                                        String image = dataMap.get("gm:msg:image_url");

                                        dataMap.remove("gm:msg:title");
                                        dataMap.remove("gm:msg:body");
                                        dataMap.remove("gm:msg:image_url");

                                        SolbedexActionBasic actionBasic = new SolbedexActionBasic(title, messageBody, image);
                                        SolbedexActionData actionData = new SolbedexActionData(dataMap);

                                        // Custom data is broadcast only if keys are left after
                                        // removing the message fields, and the basic message only
                                        // when both title and body exist; the image may be null.
                                        if (dataMap.size() > 0) {
                                            Intent intent = new Intent();
                                            intent.setAction("SolbedexActionData");
                                            intent.putExtra("SolbedexActionDataContent", actionData);
                                            context.sendBroadcast(intent);
                                        }

                                        if (title != null && messageBody != null) {
                                            Intent intent = new Intent();
                                            intent.setAction("SolbedexActionBasic");
                                            intent.putExtra("SolbedexActionBasicContent", actionBasic);
                                            context.sendBroadcast(intent);
                                        }
                                    } else if (devMode)
                                        Log.d("SolbedexService", "Silence time: YES (ignoring messages)");
                                }
                            }
                        }
                    } else {
                        Map<String, String> errorData = new HashMap<>();

                        NullPointerException nullPointerException = new NullPointerException("responce.body is null");
                        ErrorReporter.reportException(context, mRetrofit, nullPointerException, errorData);
                    }

                    // After a crossing the flag is cleared before the second report is sent with
                    // the current location, so that report's callback goes to
                    // calculateIntervalAndAccuracy and the chain stops after one repeat.
                    if (!crossingTriggered)
                        calculateIntervalAndAccuracy();
                    else {
                        crossingTriggered = false;

                        Location current = SolbedexDataManager.getInstance().getCurrentLocation();
                        LocationRequest2 location2 = new LocationRequest2(current.getLatitude(), current.getLongitude(), current.getAccuracy());

                        sendObservation(location2, tags, beacons);
                    }
                }

                @Override
                public void onFailure(Call<ObservationResponse> call, Throwable t) {
                    if (devMode)
                        Log.d("SolbedexService", "Observation wasn't sent!");

                    // A failed send is not retried; the next interval is still worked out, so the
                    // trigger can be detected again on a later pass.
                    calculateIntervalAndAccuracy();
                }
            });
        } else {
            if (devMode)
                Log.d("SolbedexService", "No internet connection!");

            calculateIntervalAndAccuracy();
        }
    }

    /**
     * Picks the next GPS delay in seconds and the location priority: half the time needed to reach
     * the nearest fence at the average speed, capped by pending dwell and cooldown times, clamped
     * to 5..600 s, and cut to 5 s when fences must be refetched.
     */
    private void calculateIntervalAndAccuracy() {
        if (intervalPending) {
            intervalPending = false;
            Location initLoc = SolbedexDataManager.getInstance().getInitLocation();
            Location currLoc = SolbedexDataManager.getInstance().getCurrentLocation();
            // Both the init and current locations must be set here; the distance measures how far
            // the device has moved from where fences were fetched.
            float distance = initLoc.distanceTo(currLoc);
            float speed = currLoc.getSpeed();
            float accuracy = currLoc.getAccuracy();

            if (devMode)
                Log.d("SolbedexService", "Speed         = " + speed + "m/s");

            // Example: an average of 28 m/s and a speed of 2 m/s give (28 + 2) / 2 + 0.0001 =
            // 15.0001 m/s; anything below 0.5 m/s is raised to 0.5.
            averageSpeed = ((averageSpeed + speed) / 2) + speedEpsilon;

            if (averageSpeed < minAverageSpeed)
                averageSpeed = minAverageSpeed;

            if (devMode)
                Log.d("SolbedexService", "Avr Speed     = " + averageSpeed + "m/s");

            // A NaN average fails both comparisons and an infinite one fails the upper bound, so
            // either case is reported and reset to the minimum speed.
            if (!(averageSpeed > 0 && averageSpeed <= Float.MAX_VALUE)) {
                Map<String, String> errorData = new HashMap<>();
                errorData.put("speed", String.valueOf(speed));
                errorData.put("mAverageSpeed", String.valueOf(averageSpeed));

                NullPointerException nullPointerException = new NullPointerException("Calculating avg speed returned an error");
                ErrorReporter.reportException(context, mRetrofit, nullPointerException, errorData);

                averageSpeed = minAverageSpeed;
            }

            if (devMode) {
                if (minDistance < Double.MAX_VALUE / 2)
                    Log.d("SolbedexService", "Min Dist      = " + minDistance + "m");
                else
                    Log.d("SolbedexService", "Min Dist      = N/A");
            }

            // Example: 300 m at 15.0001 m/s gives 300 / 15.0001 / 2 = 9.99993, which rounds to 10
            // s; with no measured fence the float quotient is infinite and rounds to
            // Integer.MAX_VALUE, which the caps below bring down.
            int interval = Math.round((float) (minDistance / averageSpeed) / 2);

            if (devMode)
                Log.d("SolbedexService", "Interval(sp)  = " + interval);

            int dwellInterval = getTimeBeforeDwell();

            // Example: a dwell due in 12 s lowers a 40 s interval to 12, so the device checks
            // again about when dwell would trigger.
            if (interval > dwellInterval)
                interval = dwellInterval;

            if (devMode)
                Log.d("SolbedexService", "Interval(dw)  = " + interval);

            int cooldownInterval = getTimeBeforeCooldownPass();

            // A cooldown ending sooner than the interval brings the interval down the same way;
            // the +5 s margin is already included in the value.
            if (interval > cooldownInterval)
                interval = cooldownInterval;

            if (devMode)
                Log.d("SolbedexService", "Interval(cd)  = " + interval);

            if (interval > maxInterval) {
                if (devMode)
                    Log.d("SolbedexService", "Interval is too long. Set to MAX_INTERVAL = " + maxInterval);

                interval = maxInterval;
            }

            // The minimum is applied last, so a dwell or cooldown cap of 0 still ends up as a 5 s
            // alarm.
            if (interval < minInterval) {
                if (devMode)
                    Log.d("SolbedexService", "Interval is too short. Set to MIN_INTERVAL = " + minInterval);

                interval = minInterval;
            }

            if (devMode)
                Log.d("SolbedexService", "GPS Accuracy      = " + accuracy + "m");

            // 1 = balanced power, 2 = high accuracy
            int gpsAccuracy;

            // Near a fence high accuracy is chosen, unless high accuracy is already on and this
            // reading was worse than 30 m; then balanced is chosen for this round while
            // highAccuracyMode stays set, so a better reading switches back to high.
            if (minDistance < highAccuracyDistance) {
                if (accuracy > accuracyThreshold && highAccuracyMode) {
                    if (devMode)
                        Log.d("SolbedexService", "Accuracy Mode     = BALANCED_POWER");

                    PreferenceStore.getInstance(context).setGpsPriority(1);
                    gpsAccuracy = 1;
                } else {
                    if (devMode)
                        Log.d("SolbedexService", "Accuracy Mode     = HIGH_ACCURACY");

                    PreferenceStore.getInstance(context).setGpsPriority(2);
                    gpsAccuracy = 2;
                    highAccuracyMode = true;
                }
            } else {
                if (devMode)
                    Log.d("SolbedexService", "Accuracy Mode      = BALANCED_POWER");

                PreferenceStore.getInstance(context).setGpsPriority(1);
                gpsAccuracy = 1;
                highAccuracyMode = false;
            }

            // Moving more than 1000 m from the init location clears it and sets a 5 s alarm, so
            // fences are refetched around the new position.
            if (distance > 1000) {
                SolbedexDataManager.getInstance().setInitLocation(null);
                interval = minInterval;

                if (devMode)
                    Log.d("SolbedexService", "Updating fences after 5s");
            }

            // Stored before the fencesUpdating check, so retries and poor-accuracy reschedules use
            // this value even when no alarm is set here.
            gpsInterval = interval;

            if (!fencesUpdating)
                setGPSUpdate(interval);

            if (devMode) {
                Intent BRIntent = new Intent();
                BRIntent.setAction(NEW_INTERVAL);
                BRIntent.putExtra("interval", interval);
                BRIntent.putExtra("avgspeed", averageSpeed);
                BRIntent.putExtra("speed", speed);
                BRIntent.putExtra("gpsaccuracy", accuracy);
                BRIntent.putExtra("accuracy", gpsAccuracy);
                context.sendBroadcast(BRIntent);
            }
        }
    }

    /**
     * JTS intersects also returns true when the lines only touch at an end point.
     */
    private boolean crossingLines(Geometry line1, Geometry line2) {

        return line1.intersects(line2);
    }

    /**
     * Turns each part of a possibly multi-part geometry into a list of Locations, one list per
     * part with the part's index, dropping consecutive duplicate coordinates and reading x as
     * longitude and y as latitude.
     */
    final List<SolbedexGeometryItem> getLocationPointsForView(Geometry locationShape) {
        List<SolbedexGeometryItem> result = new ArrayList<>();

        if (locationShape != null) {

            for (int j = 0; j < locationShape.getNumGeometries(); j++) {
                List<Location> coordinates = new ArrayList<>();

                for (Coordinate coordinate : CoordinateArrays.removeRepeatedPoints(locationShape.getGeometryN(j).getCoordinates())) {
                    // The provider string is only a label built as "lat,lon" from the coordinate.
                    Location location = new Location(coordinate.y + "," + coordinate.x);
                    location.setLatitude(coordinate.y);
                    location.setLongitude(coordinate.x);
                    coordinates.add(location);
                }

                result.add(new SolbedexGeometryItem(j, coordinates));
            }
        }

        return result;
    }

    /**
     * Returns the great-circle distance in metres from the point to the closest point of the fence
     * geometry, negative when the point is contained; if either geometry is null it reports the
     * error and returns Double.MAX_VALUE.
     */
    private double calculateDistance(Geometry center, Geometry current) {
        double distance = Double.MAX_VALUE;

        if (center == null || current == null) {
            Map<String, String> errorData = new HashMap<>();

            if (center == null)
                errorData.put("geometry1", "null");

            if (current == null)
                errorData.put("geometry2", "null");

            NullPointerException nullPointerException = new NullPointerException("Calculating distance returned an error");
            ErrorReporter.reportException(context, mRetrofit, nullPointerException, errorData);
        } else {
            // Coordinates outside ±180 are shifted by 360 before measuring, so an x of 190 becomes
            // -170 and an x of -185 becomes 175; y uses the same bound.
            for (int i = 0; i < center.getCoordinates().length; i++) {
                if (center.getCoordinates()[i].x > 180.0)
                    center.getCoordinates()[i].x -= 360.0d;

                if (center.getCoordinates()[i].y > 180.0)
                    center.getCoordinates()[i].y -= 360.0d;

                if (center.getCoordinates()[i].x < -180.0)
                    center.getCoordinates()[i].x += 360.0d;

                if (center.getCoordinates()[i].y < -180.0)
                    center.getCoordinates()[i].y += 360.0d;
            }

            // The first of the two closest points is taken on the fence geometry and compared with
            // the current point's own coordinate.
            Coordinate closestPoint = GeometryUtils.closestPoints2(center, current)[0];
            Coordinate point = current.getCoordinate();
            boolean isInside = GeometryUtils.isContained(center, current);

            double lon1 = closestPoint.x;
            double lat1 = closestPoint.y;
            double lon2 = point.x;
            double lat2 = point.y;

            // Haversine distance
            double dLat = (lat2 - lat1) * (Math.PI / 180);
            double dLon = (lon2 - lon1) * (Math.PI / 180);
            double latA = lat1 * (Math.PI / 180);
            double latB = lat2 * (Math.PI / 180);

            // Example: two points 0.001 degrees of latitude apart give dLat of about 1.745e-5 rad,
            // so c is also about 1.745e-5 and the distance about 6378137 * 1.745e-5 = 111 m.
            double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(latA) * Math.cos(latB) * Math.pow(Math.sin(dLon / 2), 2);
            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

            distance = earthRadius * c;

            // The flipped sign is what lets handleFences treat distance <= 0 as inside.
            if (isInside)
                distance = -distance;
        }

        return distance;
    }

    /**
     * Applies a server-confirmed event to the first fence with this id: it updates the entered or
     * dwelled state, broadcasts the matching action with the fence name, then turns off that event
     * type so the fence stops triggering it; an unknown type changes no state but still turns off
     * events of that type.
     */
    void confirmEvent(long fenceId, String type) {
        Fence[] fences = SolbedexDataManager.getInstance().getFences();

        if (fences != null) {
            for (Fence fence : fences) {
                if (fence.getId() == fenceId) {
                    switch (type) {
                        case "entry":
                            fence.setEntered(true);

                            Intent intent1 = new Intent();
                            intent1.setAction("SolbedexEventEnter");
                            intent1.putExtra("SolbedexLocationName", fence.getName());
                            context.sendBroadcast(intent1);
                            break;

                        case "exit":
                            fence.setEntered(false);

                            Intent intent2 = new Intent();
                            intent2.setAction("SolbedexEventExit");
                            intent2.putExtra("SolbedexLocationName", fence.getName());
                            context.sendBroadcast(intent2);
                            break;

                        case "dwell":
                            fence.setDwelled();
                            fence.setEntered(true);

                            Intent intent3 = new Intent();
                            intent3.setAction("SolbedexEventDwell");
                            intent3.putExtra("SolbedexLocationName", fence.getName());
                            context.sendBroadcast(intent3);
                            break;
                        // A crossing changes no entered state and only notifies the app.
                        case "crossing":
                            Intent intent4 = new Intent();
                            intent4.setAction("SolbedexEventCross");
                            intent4.putExtra("SolbedexLocationName", fence.getName());
                            context.sendBroadcast(intent4);
                            break;
                    }

                    confirmEventType(fence, type);
                    return;
                }
            }
        }
    }

    /**
     * The beacon overload also requires the fence type "beacon" and an equal proximity string; the
     * broadcast name adds the proximity in brackets, and a crossing event is not handled here.
     */
    void confirmEvent(long fenceId, String type, String proximity) {
        Fence[] fences = SolbedexDataManager.getInstance().getFences();

        if (fences != null) {
            for (Fence fence : fences) {
                if (fence.getId() == fenceId && fence.getType().equals("beacon")) {
                    ProximityFence proximityFence = (ProximityFence) fence;
                    if (proximityFence.getProximity().equals(proximity)) {
                        switch (type) {
                            case "entry":
                                proximityFence.setEntered(true);

                                Intent intent1 = new Intent();
                                intent1.setAction("SolbedexEventEnter");
                                intent1.putExtra("SolbedexLocationName", fence.getName() + "(" + proximityFence.getProximity() + ")");
                                context.sendBroadcast(intent1);
                                break;

                            case "exit":
                                proximityFence.setEntered(false);

                                Intent intent2 = new Intent();
                                intent2.setAction("SolbedexEventExit");
                                intent2.putExtra("SolbedexLocationName", fence.getName() + "(" + proximityFence.getProximity() + ")");
                                context.sendBroadcast(intent2);
                                break;

                            case "dwell":
                                proximityFence.setDwelled();
                                proximityFence.setEntered(true);

                                Intent intent3 = new Intent();
                                intent3.setAction("SolbedexEventDwell");
                                intent3.putExtra("SolbedexLocationName", fence.getName() + "(" + proximityFence.getProximity() + ")");
                                context.sendBroadcast(intent3);
                                break;
                        }

                        confirmEventType(fence, type);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Turns off every event of the given type on the fence; once all its events are off,
     * handleFences skips the fence and it no longer affects minDistance.
     */
    void confirmEventType(Fence fence, String type) {
        for (FenceEvent event : fence.getEvents()) {
            if (event.getType().equals(type))
                event.setActive(false);
        }
    }

    /**
     * Seconds until the soonest dwell among entered fences, using only enabled and active dwell
     * events; returns 0 if one is already due and Integer.MAX_VALUE if none applies. Example:
     * dwell time 60 with 45 s inside gives 15.
     */
    private int getTimeBeforeDwell() {
        Fence[] fences = SolbedexDataManager.getInstance().getFences();
        int interval = Integer.MAX_VALUE;

        if (fences != null) {
            for (Fence fence : fences) {
                if (fence.isEntered()) {
                    if (fence.getEvents() != null) {
                        for (FenceEvent event : fence.getEvents()) {
                            if (event.getType().equals("dwell")) {
                                if (event.isEnabled() && event.isActive()) {
                                    int res = event.getDwellTime() - fence.getTimeInside();

                                    if (res < interval)
                                        interval = res;
                                }
                            }
                        }
                    }
                }
            }
        }

        if (interval < 0)
            interval = 0;

        return interval;
    }

    /**
     * Seconds until the soonest cooldown ends, over events whose elapsed value is zero or more,
     * plus a 5 s margin; Integer.MAX_VALUE means none. Example: cooldown 300 with 290 elapsed
     * gives 10 + 5 = 15.
     */
    private int getTimeBeforeCooldownPass() {
        Fence[] fences = SolbedexDataManager.getInstance().getFences();
        int interval = Integer.MAX_VALUE;

        if (fences != null) {
            for (Fence fence : fences) {
                if (fence.getEvents() != null) {
                    for (FenceEvent event : fence.getEvents()) {
                        if (event.getCooldownElapsed() >= 0) {
                            int res = event.getCooldown() - event.getCooldownElapsed();

                            if (res < interval)
                                interval = res;
                        }
                    }
                }
            }
        }

        if (interval < 0)
            interval = 0;

        if (interval < Integer.MAX_VALUE)
            interval += minInterval;

        return interval;
    }

    /**
     * Ranks the proximity labels from closest to farthest (immediate 0, near 1, far 2, unknown 3),
     * so "immediate" against a "near" setting returns true because 0 <= 1.
     */
    private boolean proximityLessOrEquals(String beaconDist, String settingDist) {
        Map<String, Integer> sortMap = new HashMap<>();
        sortMap.put("immediate", 0);
        sortMap.put("near", 1);
        sortMap.put("far", 2);
        sortMap.put("unknown", 3);

        return sortMap.get(beaconDist) <= sortMap.get(settingDist);
    }

    /**
     * Raises the attempt count up to 3 and returns the matching delay, so successive calls give
     * 30, 180, 1800, 1800 seconds until clearAttempts resets it.
     */
    final int getAttemptRetryInterval() {
        if (retryAttempt < 3)
            retryAttempt++;

        return retryIntervals[retryAttempt - 1];
    }

    final void clearAttempts() {
        retryAttempt = 0;
    }

    /**
     * Called by ActivityTransitionManager only while tracking is running, which handleFences
     * starts when a fence is waiting for dwell.
     */
    @Override
    public void onActivityStateChanged(ActivityTransitionManager.ActivityState state) {
        switch (state) {
            case STATE_IDLE:
                if (devMode)
                    Log.d("SolbedexService", "Idle");

                setActivityStateIdle();
                break;
            case STATE_MOVING:
                if (devMode)
                    Log.d("SolbedexService", "Moving");

                setActivityStateMoving();
                break;
        }
    }

    /**
     * Only clears the flag; the receiver and handleFences then stop setting GPS alarms, which
     * pauses tracking while idle.
     */
    private void setActivityStateIdle() {
        isMoving = false;
    }

    /**
     * Restarts the GPS loop with a one-second alarm, because the idle state may have left no alarm
     * pending.
     */
    private void setActivityStateMoving() {
        if (devMode)
            Log.d("SolbedexService", "Device starts moving, start GPS update");

        isMoving = true;
        setGPSUpdate(1);
    }
}
