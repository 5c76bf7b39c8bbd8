/*
 * Runs a background geofencing loop: it registers the device with a REST backend, downloads fences
 * around a starting location, and re-evaluates them each time a GPS fix or beacon scan is
 * broadcast. Alarms aimed at SolbedexGPSManager drive the loop, and solbedexServiceReceiver routes
 * the resulting broadcasts into getFences or handleFences. When handleFences sees an entry, exit,
 * dwell or crossing, sendObservation reports it and applies the server's confirmed events to the
 * fence objects shared through SolbedexDataManager. calculateIntervalAndAccuracy then picks the
 * next alarm delay from distance, speed, dwell and cooldown timers. onHandleWork must run before
 * any alarm is set, because it assigns mAlarmManager.
 */
package com.solbedex.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.solbedex.SolbeDex;
import com.solbedex.classes.SolbedexActionBasic;
import com.solbedex.classes.SolbedexActionData;
import com.solbedex.classes.SolbedexBeacon;
import com.solbedex.classes.SolbedexDistanceOp;
import com.solbedex.classes.SolbedexError;
import com.solbedex.classes.SolbedexEvent;
import com.solbedex.classes.SolbedexFence;
import com.solbedex.classes.SolbedexFenceBeacon;
import com.solbedex.classes.SolbedexFenceView;
import com.solbedex.classes.SolbedexGeometryItem;
import com.solbedex.managers.ActivityRecognitionManager;
import com.solbedex.managers.ExceptionManager;
import com.solbedex.managers.SolbedexBeaconManager;
import com.solbedex.managers.SolbedexDataManager;
import com.solbedex.managers.SolbedexGPSManager;
import com.solbedex.managers.SolbedexSettingsManager;
import com.solbedex.rest.BeaconData;
import com.solbedex.rest.EventData;
import com.solbedex.rest.GPSData;
import com.solbedex.rest.GetInstallIDRequest;
import com.solbedex.rest.GetInstallIDResponse;
import com.solbedex.rest.IServerRequests;
import com.solbedex.rest.LocationEventData;
import com.solbedex.rest.LocationResponse;
import com.solbedex.rest.ObservationRequest;
import com.solbedex.rest.ObservationResponse;
import com.solbedex.rest.UpdateInstanceIDRequest;
import com.solbedex.utils.UtilFunctions;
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
 * Each instance owns the retry handler, dwell timer, alarm intent and receiver created in onCreate
 * and released in onDestroy. The fence, beacon and location data it works on live in the
 * SolbedexDataManager singleton, not in these fields.
 */
public class SolbedexJobService extends JobIntentService implements ActivityRecognitionManager.ActivityStateListener {

    private static final String TAG = "SolbedexJobIntentService";

    /**
     * NEW_DISTANCE, NEW_INTERVAL, NEW_FENCE_LIST, REPORT_SENT and BEACON_SCAN are broadcast to the
     * host app's own package. NEW_INSTANCE_ID and UPDATE_FENCES are instead received by
     * solbedexServiceReceiver.
     */
    public static final String NEW_DISTANCE = "SOLBEDEX_NEW_DISTANCE";
    public static final String NEW_INTERVAL = "SOLBEDEX_NEW_INTERVAL";
    public static final String NEW_FENCE_LIST = "SOLBEDEX_NEW_FENCE_LIST";
    public static final String REPORT_SENT = "SOLBEDEX_REPORT_SENT";
    public static final String BEACON_SCAN = "SOLBEDEX_BEACON_SCAN";
    public static final String NEW_INSTANCE_ID = "SOLBEDEX_NEW_INSTANCE_ID";
    public static final String UPDATE_FENCES = "SOLBEDEX_UPDATE_FENCES";

    private static boolean IS_RUNNING = false;

    /**
     * Root against which Retrofit resolves every request path below.
     */
    private final String BASE_URL = "https://api.fencing-service.example";
    /**
     * Radius passed to getFences, both for the first download and for every retry.
     */
    private final int GEO_RADIUS = 10000; // 10 km
    /**
     * In calculateIntervalAndAccuracy, a fix farther than this from the init location clears the
     * init location and forces a 5 s alarm.
     */
    private final int OUT_ZONE_RADIUS = 1000; // 1km (we have to update fences if user will exit this area)
    /**
     * Retry delays in seconds, indexed through mAttempt by getAttemptRetryInterval; the last entry
     * repeats once the table is used up.
     */
    private final int[] RETRY_INTERVALS = {30, 180, 1800}; // 30s, 3m, 30m
    /**
     * Lower and upper clamps applied to the alarm interval computed in
     * calculateIntervalAndAccuracy.
     */
    private final int MIN_INTERVAL = 5; // in seconds
    private final int MAX_INTERVAL = 600; // in seconds
    /**
     * Also used as the radius drawn for beacon fences in their SolbedexFenceView.
     */
    private final int BEACON_SCAN_RADIUS = 150; // in meters, radius to activate beacon scan
    /**
     * Starting value of the running speed average in m/s; the product is 28, so early intervals
     * rest mostly on this value until real speeds are averaged in.
     */
    private final float INITIAL_SPEED = 8.0f * 3.5f;
    private final float MIN_SPEED = 0.5f; // in m/s
    /**
     * Added after every averaging step, so the average stays strictly positive even when the
     * device reports zero speed.
     */
    private final float SPEED_EPSILON = 0.0001f; // in m/s
    private final double EARTH_RADIUS = 6378137; // in meters
    private final int NEAR_BORDER_DISTANCE = 50; // in meters, when device is near the border we have to use high GPS accuracy
    /**
     * Checked only after high accuracy has already been tried near a border; a fix worse than this
     * then falls back to balanced power.
     */
    private final int GPS_ACCURACY_OUTDOOR = 30; // in meters =< OK
    /**
     * Fixes at or above this value are not checked against fences; BroadcastCurrentLocation waits
     * for another fix instead.
     */
    private final int MIN_ACCURACY = 200; // in meters, min accuracy for normal handling of fences
    /**
     * Job id under which JobIntentService queues work for this service.
     */
    private static final int JOB_ID = 2123321;

    private Context mCtx;
    /**
     * Main-looper handler that holds at most one pending network retry; see runAfterDelay.
     */
    private Handler mRetryHandler;
    /**
     * Held for the whole of handleFences, so only one pass reads and changes fence state at a
     * time.
     */
    private ReentrantLock mLock;
    /**
     * Fires mDwellTask every second on the Timer's own thread; cancelled in onDestroy.
     */
    private Timer mDwellTimer;
    private TimerTask mDwellTask;

    /**
     * Built once in onCreate; every request creates IServerRequests from it, and ExceptionManager
     * also receives it to send reports.
     */
    public Retrofit mRetrofit;

    /**
     * Set by each usable BroadcastCurrentLocation and consumed by calculateIntervalAndAccuracy.
     * The interval is therefore recomputed at most once per fix, even though handleFences and the
     * sendObservation callbacks can both call it.
     */
    private boolean mLocationUpdated = true;
    /**
     * True between startBeaconUpdate and cancelBeaconUpdate; this lets both methods be called
     * repeatedly without restarting or stopping the scan twice.
     */
    private boolean mBeaconScanning = false;
    /**
     * False from the start of a beacon scan until its first BroadcastBeaconUpdate arrives. While
     * false, handleFences still detects events but does not send observations, so no report goes
     * out before any beacon results exist.
     */
    private boolean mBeaconFirstScan = true;
    private boolean mDevMode = false;
    /**
     * Records that high accuracy was already requested near a border, so a second poor fix there
     * falls back to balanced power.
     */
    private boolean mHighAccuracyTried = false;
    /**
     * Smallest distance in meters from the current fix to any fence with active events. It is
     * written by handleFences and read by calculateIntervalAndAccuracy; Double.MAX_VALUE means no
     * fence was measured.
     */
    private double mMinDist;
    private float mAverageSpeed = INITIAL_SPEED;

    /**
     * Set when the last pass crossed a line fence. sendObservation then reports the previous fix
     * first and follows it with a second report for the current fix.
     */
    private boolean mLineCrossed = false;
    /**
     * True from updateFences until getFences succeeds; while it is set,
     * calculateIntervalAndAccuracy does not replace the pending 5 s alarm.
     */
    private boolean mFenceUpdate = false;
    /**
     * Last computed alarm delay in seconds, reused to reschedule after a rejected or missing fix.
     */
    private int mInterval = MIN_INTERVAL;

    /**
     * Broadcast to SolbedexGPSManager fired by every alarm. Created with FLAG_UPDATE_CURRENT, so
     * setGPSUpdate and cancelGPSUpdate always act on the same PendingIntent.
     */
    private PendingIntent mGPSUpdateIntent;
    /**
     * Assigned in onHandleWork rather than onCreate; setGPSUpdate needs it to be non-null.
     */
    private AlarmManager mAlarmManager;
    /**
     * Retry counter shared by the install-ID and fence requests; reset by clearAttempts on
     * success.
     */
    private int mAttempt = 0;
    /**
     * When false, neither fence handling nor a rejected fix schedules a GPS alarm.
     * setActivityStateMoving restores it with a 1 s alarm, and handleFences forces it back to true
     * whenever activity recognition is stopped.
     */
    private boolean mActivityStateMoving = true;


    /**
     * Queues an intent for onHandleWork under JOB_ID; JobIntentService creates the service first
     * if it is not already running.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, SolbedexJobService.class, JOB_ID, work);
    }

    /**
     * Builds everything that does not depend on the work intent: the dev-mode flag, the GPS
     * PendingIntent, the HTTP client, the dwell timer and the receiver. Dev mode is read only
     * here, so a change to it takes effect only in a new service instance.
     */
    public void onCreate() {
        super.onCreate();
        mCtx = SolbedexJobService.this;
        mDevMode = SolbedexSettingsManager.getInstance(mCtx).getDevMode();

        if (mDevMode) Log.d(TAG, "Creating service...");

        if (mDevMode) Log.d(TAG, "Dev Mode is ON.");

        // Every new instance starts at priority 1 (balanced) until calculateIntervalAndAccuracy
        // raises it near a border.
        SolbedexSettingsManager.getInstance(mCtx).setGPSPriority(1); // balanced power accuracy
        SolbedexDataManager.getInstance();

        mGPSUpdateIntent = PendingIntent.getBroadcast(mCtx, 0, new Intent(mCtx, SolbedexGPSManager.class), PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));

        // Full body logging is enabled only in dev mode; otherwise the interceptor keeps its
        // default level.
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        if (mDevMode) { interceptor.setLevel(HttpLoggingInterceptor.Level.BODY); }

        new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2)
                .supportsTlsExtensions(true)
                .allEnabledTlsVersions()
                .allEnabledCipherSuites()
                .build();

        // 15 s connect and read timeouts; connections may use either the MODERN_TLS or the
        // CLEARTEXT spec.
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(15, TimeUnit.SECONDS)
                .connectTimeout(15, TimeUnit.SECONDS)
                .addInterceptor(interceptor)
                .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT))
                .build();

        // Gson converts request and response bodies for every IServerRequests call.
        mRetrofit = new Retrofit.Builder().baseUrl(BASE_URL).client(client).addConverterFactory(GsonConverterFactory.create()).build();

        mLock = new ReentrantLock();
        // Every tick re-reads the fence array, so a new list stored by getFences takes effect on
        // the next tick. A null array, before any download, is skipped.
        mDwellTask = new TimerTask() {
            @Override
            public void run() {
                SolbedexFence[] fences = SolbedexDataManager.getInstance().getFences();
                if (fences != null) {
                    for (SolbedexFence fence : fences) {
                        fence.update();
                    }
                }
            }
        };
        mDwellTimer = new Timer();
        // First run after 1 s, then every 1 s.
        mDwellTimer.schedule(mDwellTask, 1000, 1000); // 1 second

        // Retries posted here run on the main thread, the same thread that delivers this
        // receiver's broadcasts.
        mRetryHandler = new Handler(Looper.getMainLooper());
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BroadcastInitLocation");
        intentFilter.addAction("BroadcastCurrentLocation");
        intentFilter.addAction("BroadcastBeaconUpdate");
        intentFilter.addAction(NEW_INSTANCE_ID);
        intentFilter.addAction(UPDATE_FENCES);
        // Not exported, so only broadcasts from inside this app reach the receiver; it is
        // unregistered in onDestroy.
        ContextCompat.registerReceiver(this, solbedexServiceReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Runs for every queued intent whatever it contains. It builds the SolbeDex object, fetches the
     * alarm service, reports BLE support, starts registration and tracking on a separate thread,
     * and then notifies the service callback.
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        Log.d(TAG,"onHandleWork------------------------------------------------>");

        if (mDevMode) { Log.d(TAG, "Starting service..."); }

        if (mDevMode) Log.d(TAG, "SolbeDex instance is not running. Creating now...");
        String appKey = SolbedexSettingsManager.getInstance(mCtx).getAppKey();
        // Builds with the stored app key and a null third argument; the result is not kept here.
        new SolbeDex.Builder(getApplicationContext(), appKey, null).build();

        // Must be set before installDevice runs, because its tracking path calls setGPSUpdate.
        mAlarmManager = (AlarmManager) mCtx.getSystemService(Context.ALARM_SERVICE);

        if (mDevMode) Log.d(TAG, "Android SDK Version: " + Build.VERSION.SDK_INT);

        // GPS
        if (!UtilFunctions.checkGPSAvailability(mCtx) && mDevMode) { Log.d(TAG, "GPS is not enabled!"); }

        // Bluetooth
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (!UtilFunctions.checkBlueToothLEAvailability(mCtx) && mDevMode) {
                Log.d(TAG, "Bluetooth is not enabled!");
            }
        } else {
            if (mDevMode) { Log.d(TAG, "Your phone is not compatible with Bluetooth LE"); }
            // Below JELLY_BEAN_MR2 the callback, if one is registered, receives a BLE_ERROR;
            // tracking still starts afterwards.
            if (SolbedexSettingsManager.getInstance(mCtx).getServiceCallback() != null) {
                SolbedexSettingsManager.getInstance(mCtx).getServiceCallback().onError(new SolbedexError(SolbedexError.SolbedexErrorCode.BLE_ERROR, "BLE is not supported"));
            }
        }

        // installDevice runs off the work thread, so onHandleWork returns at once; its requests
        // and retries continue through Retrofit callbacks and mRetryHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
               installDevice();
            }
        }).start();

        // Fired right after the thread starts, before registration or tracking has finished.
        if (SolbedexSettingsManager.getInstance(mCtx).getServiceCallback() != null) { SolbedexSettingsManager.getInstance(mCtx).getServiceCallback().onStarted();}
    }

    /**
     * Chooses between doing nothing, registering and tracking. With an empty app key nothing is
     * scheduled at all. A negative stored install ID means the device is not registered yet, and
     * any non-negative ID goes straight to initTracking.
     */
    public void installDevice(){
        final String appKey = SolbedexSettingsManager.getInstance(mCtx).getAppKey();
        final String instanceId = SolbedexSettingsManager.getInstance(mCtx).getInstanceId();

        if (appKey.isEmpty()) {
            if (mDevMode) Log.d(TAG, "You haven't set your application key...");
        } else if (SolbedexSettingsManager.getInstance(mCtx).getInstallID() < 0) {
            if (mDevMode) Log.d(TAG, "Install ID is not set");
            getInstallID(appKey, instanceId);
        } else {
            if (mDevMode) Log.d(TAG, "Install ID is set");
            initTracking();
        }

    }

    /**
     * Posts the device description to /install and stores the returned ID. Success needs only a
     * non-null body. A null body, a transport failure or no connectivity each retry the same call
     * with the same key and instance ID, after 30 s, then 180 s, then 1800 s for every later
     * attempt.
     */
    private void getInstallID(final String appKey, final String instanceId) {
        if (mDevMode) Log.d(TAG, "Getting Install ID...");

        if (UtilFunctions.checkInternetConnection(mCtx)) {
            final IServerRequests server_request = mRetrofit.create(IServerRequests.class);

            if (mDevMode) {
                Log.d(TAG, "instanceId:" + instanceId);
                Log.d(TAG, "Build.MANUFACTURER:" + Build.MANUFACTURER);
                Log.d(TAG, "Build.MODEL:" + Build.MODEL);
                Log.d(TAG, "UtilFunctions.getTotalMemorySize(mCtx):" + UtilFunctions.getTotalMemorySize(mCtx));
                Log.d(TAG, "String.valueOf(Build.VERSION.SDK_INT):" + Build.VERSION.SDK_INT);
            }

            // The request carries the app key, instance ID, manufacturer, model, total memory, the
            // literal platform name and the SDK level as a string.
            Call<GetInstallIDResponse> result = server_request.getInstallId(
                    "/install",
                    new GetInstallIDRequest(appKey, instanceId,
                            Build.MANUFACTURER,
                            Build.MODEL,
                            UtilFunctions.getTotalMemorySize(mCtx),
                            "Android",
                            String.valueOf(Build.VERSION.SDK_INT)));

            if (mDevMode) Log.d(TAG, "Request:" + server_request);

            result.enqueue(new Callback<GetInstallIDResponse>() {
                @Override
                public void onResponse(Call<GetInstallIDResponse> call, Response<GetInstallIDResponse> response) {
                    if (mDevMode) {
                        Log.d(TAG, "Response body:" + response);
                        Log.d(TAG, "Response.isSuccessful().:" + response.isSuccessful());
                    }
                    // Retrofit leaves body() null for non-2xx responses, so HTTP errors take the
                    // retry path as well.
                    if (response.body() != null) {
                        final GetInstallIDResponse decodedResponse = response.body();

                        if (mDevMode) {
                            Log.d(TAG, "Getting Install ID has succeeded!");
                            Log.d(TAG, "" + decodedResponse.getID());
                        }

                        // Resets the shared retry counter, so the next failure of any request
                        // starts again at 30 s.
                        clearAttempts();
                        SolbedexSettingsManager.getInstance(mCtx).setInstallID(decodedResponse.getID());

                        // Tracking starts only after the ID is saved, so later requests read a
                        // valid install ID.
                        initTracking();
                    } else {
                        if (mDevMode) Log.d(TAG, "Wrong Install ID!");

                        ExceptionManager.sendException(mCtx, mRetrofit, new NullPointerException("responce.body is null"), new HashMap<String, String>());

                        int retry_interval = getAttemptRetryInterval();
                        if (mDevMode) Log.d(TAG, "Getting Install ID after " + retry_interval + " seconds");

                        // runAfterDelay drops any other pending retry, so this one is the only
                        // retry left queued.
                        runAfterDelay(new Runnable() {
                            public void run() {
                                getInstallID(appKey, instanceId);
                            }
                        }, retry_interval * 1000);
                    }
                }

                @Override
                public void onFailure(Call<GetInstallIDResponse> call, Throwable t) {
                    if (mDevMode) Log.d(TAG, "Getting Install ID has failed!");

                    int retry_interval = getAttemptRetryInterval();
                    if (mDevMode) Log.d(TAG, "Getting Install ID after " + retry_interval + " seconds");

                    runAfterDelay(new Runnable() {
                        public void run() {
                            getInstallID(appKey, instanceId);
                        }
                    }, retry_interval * 1000);
                }
            });
        } else {
            if (mDevMode) Log.d(TAG, "No internet connection!");

            int retry_interval = getAttemptRetryInterval();
            if (mDevMode) Log.d(TAG, "Getting Install ID after " + retry_interval + " seconds");

            runAfterDelay(new Runnable() {
                public void run() {
                    getInstallID(appKey, instanceId);
                }
            }, retry_interval * 1000);
        }
    }

    /**
     * Starts the alarm loop with a first alarm after 1 s. Later steps continue through the
     * broadcasts handled by solbedexServiceReceiver.
     */
    private void initTracking() {
        if (mDevMode) Log.d(TAG, "Initialising tracking services...");

        setGPSUpdate(1); // start after 1 second
    }

    /**
     * Undoes onCreate and the tracking loop: it stops receiving broadcasts, cancels the pending
     * GPS alarm and any beacon scan, and stops the dwell timer thread.
     */
    public void onDestroy() {
        super.onDestroy();

        if (mDevMode) { Log.d(TAG, "Stopping service..."); }

        unregisterReceiver(solbedexServiceReceiver);

        cancelGPSUpdate();
        cancelBeaconUpdate();
        mDwellTimer.cancel();
    }

    /**
     * Logs the stop and keeps JobIntentService's default stop behaviour.
     */
    @Override
    public boolean onStopCurrentWork() {
        Log.d(TAG,"onStopCurrentWork");
        return super.onStopCurrentWork();
    }

    /**
     * Dispatches the in-app broadcasts registered in onCreate. Every branch either moves the loop
     * forward or schedules another GPS alarm, so tracking does not stall on a missing fix.
     */
    private BroadcastReceiver solbedexServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d(TAG, action);

            switch (action) {
                // Handles the first fix of a new area: with a location, fences within GEO_RADIUS
                // are downloaded; without one, another alarm is set using the last interval.
                case "BroadcastInitLocation": {
                    Location location = SolbedexDataManager.getInstance().getInitLocation();
                    if (location != null) {

                        if (mDevMode) {
                            Log.d(TAG, "------- New init location = " + location.getLatitude() + ", " + location.getLongitude() + " -------");
                        }

                        getFences(location, GEO_RADIUS);
                    } else {

                        if (mDevMode) {
                            Log.d(TAG, "initLocation or currentLocation are null, waiting for next GPS update...");
                        }

                        setGPSUpdate(mInterval);
                    }
                    break;
                }
                // Handles a regular fix, which is evaluated only when both the init and current
                // locations exist and accuracy is below MIN_ACCURACY. For example, a 35 m fix goes
                // to handleFences, while a 250 m fix waits for another alarm, but only while the
                // device counts as moving.
                case "BroadcastCurrentLocation": {
                    Location init_location = SolbedexDataManager.getInstance().getInitLocation();
                    Location cur_location = SolbedexDataManager.getInstance().getCurrentLocation();
                    if (init_location != null && cur_location != null) {
                        float distance = cur_location.distanceTo(init_location);

                        if (mDevMode) {
                            Log.d(TAG, "------- New location = " + cur_location.getLatitude() + ", " + cur_location.getLongitude() + "; Distance = " + distance + "m -------");
                        }

                        // Allows calculateIntervalAndAccuracy to run once for this fix, whether or
                        // not the fix is then accepted.
                        mLocationUpdated = true;
                        float gps_accuracy = cur_location.getAccuracy();
                        if (gps_accuracy < MIN_ACCURACY) {
                            handleFences();
                        } else {
                            if (mDevMode) Log.d(TAG, "GPS accuracy is bad (" + gps_accuracy + "m), waiting for next GPS update...");
                            if (mActivityStateMoving) {
                                setGPSUpdate(mInterval);
                            } else {
                                if (mDevMode) Log.d(TAG, "Device is in idle state, GPS update will come after changing to moving state");
                            }
                        }
                    } else {
                        if (mDevMode) Log.d(TAG, "initLocation or currentLocation are null, waiting for next GPS update...");
                        setGPSUpdate(mInterval);
                    }
                    break;
                }
                // Beacon results have arrived, so observations are no longer held back; fences are
                // re-evaluated only once a list has been loaded.
                case "BroadcastBeaconUpdate": {
                    if (mDevMode) Log.d(TAG, "------- New beacon update -------");

                    if (!mBeaconFirstScan) mBeaconFirstScan = true;

                    SolbedexFence[] fences = SolbedexDataManager.getInstance().getFences();
                    if (fences != null) {
                        handleFences();
                    }
                    break;
                }
                // The new instance ID is sent only for a registered device; with a negative
                // install ID nothing is sent.
                case NEW_INSTANCE_ID: {
                    if (mDevMode) Log.d(TAG, "------- New instance id -------");

                    String instance_id = SolbedexSettingsManager.getInstance(mCtx).getInstanceId();
                    Log.d(TAG, "Instance ID: " + instance_id);
                    long install_id = SolbedexSettingsManager.getInstance(mCtx).getInstallID();
                    if (install_id >= 0) {
                        updateInstanceId(instance_id, install_id);
                    }
                    break;
                }
                // Forces a fresh fence download; see updateFences.
                case UPDATE_FENCES: {
                    if (mDevMode) Log.d(TAG, "------- Updating fences -------");
                    updateFences();
                    break;
                }
            }
        }
    };

    /**
     * Downloads fences within radius meters of location for this install ID, then rebuilds the
     * fence and view lists, stores them, broadcasts NEW_FENCE_LIST and restarts the GPS alarm
     * after 1 s. Every failure path retries with GEO_RADIUS around whatever init location is
     * stored when the retry runs, not the location passed in here.
     */
    private void getFences(final Location location, final int radius) {
        if (mDevMode) Log.d(TAG, "Getting SolbeDex fences...");

        if (UtilFunctions.checkInternetConnection(mCtx)) {
            final IServerRequests server_request = mRetrofit.create(IServerRequests.class);

            Call<LocationResponse[]> result = server_request.getLocations(
                    "/install/location",
                    SolbedexSettingsManager.getInstance(mCtx).getInstallID(),
                    location.getLatitude(),
                    location.getLongitude(),
                    radius);

            result.enqueue(new Callback<LocationResponse[]>() {
                @Override
                public void onResponse(Call<LocationResponse[]> call, Response<LocationResponse[]> response) {
                    if (response.body() != null) {
                        if (mDevMode) Log.d(TAG, "Getting fences has succeeded!");
                        clearAttempts();
                        LocationResponse[] decodedResponse = response.body();
                        ArrayList<SolbedexFence> fences = new ArrayList<>();
                        ArrayList<SolbedexFenceView> fence_views = new ArrayList<>();

                        WKTReader wkt = new WKTReader();
                        String uuid = SolbedexSettingsManager.getInstance(mCtx).getUUID();

                        for (LocationResponse resp : decodedResponse) {
                            // Keeps an entry only if it has at least one event and either has no
                            // UUID or carries the device's stored UUID. For example, a beacon
                            // entry with a different UUID is dropped, while a polygon with no UUID
                            // is kept.
                            if (resp.getEvents().length > 0 && (resp.getUUID() == null || resp.getUUID().equals(uuid))) {

                                if (mDevMode) {
                                    Log.d(TAG, "-- " + resp.getName() + " --");
                                    Log.d(TAG, "    Type:            " + resp.getType());
                                    if (resp.getType().equals("beacon")) {
                                        Log.d(TAG, "    UUID:            " + resp.getUUID());
                                        Log.d(TAG, "    Major:           " + resp.getMajor());
                                        Log.d(TAG, "    Minor:           " + resp.getMinor());
                                        Log.d(TAG, "    Proximity:       " + resp.getProximity());
                                    }
                                    else if (resp.getType().equals("point")) {
                                        Log.d(TAG, "    Radius:          " + resp.getRadius());
                                    }
                                    Log.d(TAG, "    Inside:          " + resp.getInside());
                                    Log.d(TAG, "    Dwelled seconds: " + resp.getDwelledSeconds());
                                    Log.d(TAG, "    Events:          " + resp.getEvents().length);
                                }

                                // Stays null if the WKT is missing or cannot be parsed;
                                // calculateDistance then returns Double.MAX_VALUE for this fence
                                // and the view gets no points.
                                Geometry location_shape = null;
                                try {
                                    if (resp.getLocation() != null)
                                        location_shape = wkt.read(resp.getLocation());
                                } catch (ParseException e) {
                                    e.printStackTrace();

                                    Map<String, String> vars = new HashMap<>();
                                    vars.put("resp.location", String.valueOf(resp.getLocation()));

                                    ExceptionManager.sendException(mCtx, mRetrofit, e, vars);
                                }
                                List<SolbedexEvent> events = new ArrayList<>();
                                for (LocationEventData fence_event_item : resp.getEvents()) {
                                    // The sixth argument is true when the server's current
                                    // cooldown is negative. The seventh is true when the dwelled
                                    // seconds already reach the event's dwell window; for example,
                                    // a window of 60 with 75 dwelled seconds gives true.
                                    SolbedexEvent event = new SolbedexEvent(fence_event_item.getID(), fence_event_item.getType(), fence_event_item.getDwellWindow(), fence_event_item.getCooldownPeriod(), fence_event_item.getCooldownCurrent(), fence_event_item.getCooldownCurrent() < 0, resp.getDwelledSeconds() >= fence_event_item.getDwellWindow());
                                    events.add(event);

                                    Log.d(TAG, "        - id(" + event.getId() + ") type(" + event.getType() + ") dwell_window(" + event.getDwellWindow() + ") cooldown_period(" + event.getCooldownPeriod() + ") cooldown_current(" + event.getCooldownCurrent() + ") active(" + event.getActive() + ")");
                                }

                                // Only entries typed "beacon" become SolbedexFenceBeacon, the
                                // subtype that handleFences and the proximity overload of
                                // confirmEvent cast to.
                                if (!resp.getType().equals("beacon")) {
                                    fences.add(new SolbedexFence(resp.getID(), resp.getName(), resp.getType(), location_shape, resp.getRadius(), resp.getTimeZone(), events, resp.getInside(), resp.getDwelledSeconds()));
                                } else {
                                    fences.add(new SolbedexFenceBeacon(resp.getID(), resp.getName(), resp.getType(), location_shape, resp.getRadius(), resp.getUUID(), resp.getMajor(), resp.getMinor(), resp.getProximity(), resp.getTimeZone(), events, resp.getInside(), resp.getDwelledSeconds()));
                                }

                                // A beacon entry has no radius to draw, so its view uses
                                // BEACON_SCAN_RADIUS.
                                float radius = resp.getType().equals("beacon") ? BEACON_SCAN_RADIUS : resp.getRadius();
                                SolbedexFenceView fence_view = new SolbedexFenceView(resp.getName(), resp.getType(), radius, getLocationPointsForView(location_shape));
                                fence_views.add(fence_view);
                            } else {
                                if (mDevMode) Log.d(TAG, "There is no events for this location");
                            }
                        }

                        // Replaces the whole fence set at once. Local inside and dwell states are
                        // not carried over; the server's values from this response are used
                        // instead.
                        SolbedexDataManager.getInstance().setFences(fences.toArray(new SolbedexFence[fences.size()]));
                        SolbedexDataManager.getInstance().setFenceViews(fence_views);
                        final Intent intent = new Intent();
                        intent.setAction(NEW_FENCE_LIST);
                        intent.putParcelableArrayListExtra("fences", fence_views);
                        intent.setPackage(mCtx.getPackageName());
                        mCtx.sendBroadcast(intent);

                        // Tracking resumes from the new set, and clearing mFenceUpdate lets
                        // calculateIntervalAndAccuracy set alarms again.
                        setGPSUpdate(1); // start after 1 second
                        mFenceUpdate = false;
                    } else {
                        if (mDevMode) Log.d(TAG, "Getting fences has failed!");

                        int retry_interval = getAttemptRetryInterval();
                        if (mDevMode) Log.d(TAG, "Getting fences after " + retry_interval + " seconds");

                        runAfterDelay(new Runnable() {
                            public void run() {
                                getFences(SolbedexDataManager.getInstance().getInitLocation(), GEO_RADIUS);
                            }
                        }, retry_interval * 1000);

                        ExceptionManager.sendException(mCtx, mRetrofit, new NullPointerException("responce.body is null"), new HashMap<String, String>());
                    }
                }

                @Override
                public void onFailure(Call<LocationResponse[]> call, Throwable t) {
                    if (mDevMode) Log.d(TAG, "Getting fences has failed!");

                    int retry_interval = getAttemptRetryInterval();
                    if (mDevMode) Log.d(TAG, "Getting fences after " + retry_interval + " seconds");

                    runAfterDelay(new Runnable() {
                        public void run() {
                            getFences(SolbedexDataManager.getInstance().getInitLocation(), GEO_RADIUS);
                        }
                    }, retry_interval * 1000);
                }
            });
        } else {
            if (mDevMode) Log.d(TAG, "No internet connection!");

            int retry_interval = getAttemptRetryInterval();
            if (mDevMode) Log.d(TAG, "Getting fences after " + retry_interval + " seconds");

            runAfterDelay(new Runnable() {
                public void run() {
                    getFences(SolbedexDataManager.getInstance().getInitLocation(), GEO_RADIUS);
                }
            }, retry_interval * 1000);
        }
    }

    /**
     * Keeps at most one pending retry. Every queued runnable and message on mRetryHandler is
     * removed before posting, so, for example, a fence retry scheduled after an install retry
     * replaces it.
     */
    private void runAfterDelay(Runnable r, long waitMillis) {
        mRetryHandler.removeCallbacksAndMessages(null);
        mRetryHandler.postDelayed(r, waitMillis);
    }

    /**
     * Clears the stored init location and blocks calculateIntervalAndAccuracy from rescheduling.
     * The 5 s alarm set here therefore stays in place until getFences succeeds and clears
     * mFenceUpdate.
     */
    private void updateFences() {
        mFenceUpdate = true;
        SolbedexDataManager.getInstance().setInitLocation(null);
        setGPSUpdate(MIN_INTERVAL);

        if (mDevMode) Log.d(TAG, "Updating fences after 5s");
    }

    /**
     * Compares the current fix with every fence that still has an active event, then publishes the
     * nearest distance and inside flag. It also switches activity recognition and beacon scanning,
     * and either reports an event through sendObservation or schedules the next fix through
     * calculateIntervalAndAccuracy. The report path returns early; the finally block still
     * releases mLock.
     */
    private void handleFences() {
        mLock.lock();
        try {
            Location cur_location = SolbedexDataManager.getInstance().getCurrentLocation();
            Location prev_location = SolbedexDataManager.getInstance().getPreviousLocation();
            Geometry location_point = null;
            SolbedexFence[] fences = SolbedexDataManager.getInstance().getFences();
            ArrayList<SolbedexBeacon> beacons = SolbedexDataManager.getInstance().getBeacons();
            // Reset here so that, when every fence is skipped, mMinDist is Double.MAX_VALUE rather
            // than a stale distance.
            mMinDist = Double.MAX_VALUE;
            mLineCrossed = false;

            if (mDevMode) Log.d(TAG, "Handling fences...");

            // WKT puts longitude before latitude, matching the x and y read by calculateDistance.
            String location_text = "POINT (" + cur_location.getLongitude() + " " + cur_location.getLatitude() + ")";
            WKTReader wkt = new WKTReader();
            try {
                location_point = wkt.read(location_text);
            } catch (ParseException e) {
                e.printStackTrace();

                Map<String, String> vars = new HashMap<>();
                vars.put("location_text", location_text);

                ExceptionManager.sendException(mCtx, mRetrofit, e, vars);
            }
            // With no parsed point or no fences, any beacon scan is stopped and only the interval
            // is recalculated.
            if (location_point != null && fences != null && fences.length != 0) {
                double min_dist = Double.MAX_VALUE;
                boolean event_triggered = false;
                boolean inside_fence = false;
                boolean inside_beacon_scan = false;
                boolean activity_recognition_use = false;
                for (SolbedexFence fence : fences) {

                    if (mDevMode) Log.d(TAG, "Fence - " + fence.getName());

                    if (mDevMode) Log.d(TAG, "    States:");
                    if (mDevMode) Log.d(TAG, "        Entered - " + fence.getInside());

                    boolean active_events = false;
                    for (SolbedexEvent event : fence.getEvents()) {

                        if (mDevMode) Log.d(TAG, "        Event - id(" + event.getId() + ") type(" + event.getType() + ") active(" + event.getActive() + ")");

                        if (event.getActive()) {
                            active_events = true;
                        }
                    }
                    // Fences whose events are all inactive are ignored entirely, including for the
                    // nearest-distance figure.
                    if (!active_events) {
                        Log.d(TAG, "There are no active events for this fence! Skipping it...");

                        continue;
                    }
                    // Negative when the fix lies inside the shape, and Double.MAX_VALUE when the
                    // fence has no geometry.
                    double dist_fence_border = calculateDistance(fence.getLocation(), location_point);
                    if (fence.getType().equals("point") || fence.getType().equals("polygon")) {
                        // A point fence is stored as a centre, so subtracting the radius turns
                        // centre distance into distance to the circle. For example, 130 m from a
                        // 100 m circle gives 30 m outside, while 70 m gives −30 m, which is
                        // inside.
                        if (fence.getType().equals("point")) dist_fence_border -= fence.getRadius();

                        if (mDevMode) Log.d(TAG, "Distance to " + fence.getName() + " zone = " + dist_fence_border);

                        if (dist_fence_border <= 0) {

                            // Entry fires only while the fence is not yet marked inside. Once it
                            // is inside, a fence without active dwell events allows activity
                            // recognition to run.
                            if (!fence.getInside()) {
                                event_triggered = true;

                                if (mDevMode) Log.d(TAG, "====== Triggered event: Entered " + fence.getName() + " ======");
                            } else if (!fence.hasActiveDwellEvents()) {
                                activity_recognition_use = true;
                            }
                            // A dwell is reported whenever the fence reports its dwell time as
                            // passed; confirmEvent then clears that flag.
                            if (fence.getDwelled()) {
                                event_triggered = true;

                                if (mDevMode) Log.d(TAG, "====== Triggered event: Dwelled " + fence.getName() + " ======");
                            }
                            inside_fence = true;

                            // Made positive so that min_dist measures how far the border is from
                            // the fix, on either side of it.
                            dist_fence_border = Math.abs(dist_fence_border);
                        } else {
                            // Exit needs the fix to be outside by more than its accuracy. For
                            // example, 40 m outside with 25 m accuracy gives 15 > 0 and exits, but
                            // with 50 m accuracy the fence stays inside.
                            if (fence.getInside() && dist_fence_border - cur_location.getAccuracy() > 0) {
                                event_triggered = true;

                                if (mDevMode) Log.d(TAG, "====== Triggered event: Exited " + fence.getName() + " ======");
                            }
                        }
                    } else if (fence.getType().equals("line")) {

                        if (mDevMode) Log.d(TAG, "Distance to " + fence.getName() + " zone = " + dist_fence_border);

                        Geometry line_path = null;
                        // Builds the path from the previous fix to the current one. A line fence
                        // fires when this segment meets it, so a crossing between two fixes is
                        // caught even if neither fix lies on the line; a previous location must be
                        // stored.
                        location_text = "LINESTRING (" + prev_location.getLongitude() + " " + prev_location.getLatitude() + ", " + cur_location.getLongitude() + " " + cur_location.getLatitude() + ")";
                        try {
                            line_path = wkt.read(location_text);
                        } catch (ParseException e) {
                            e.printStackTrace();

                            Map<String, String> vars = new HashMap<>();
                            vars.put("line_path", location_text);

                            ExceptionManager.sendException(mCtx, mRetrofit, e, vars);
                        }
                        if (line_path != null && crossingLines(fence.getLocation(), line_path)) {
                            event_triggered = true;
                            mLineCrossed = true;

                            if (mDevMode) Log.d(TAG, "====== Triggered event: Crossing " + fence.getName() + " ======");
                        }
                    } else {
                        // Any fence type other than point, polygon and line is handled here as a
                        // beacon fence.
                        SolbedexFenceBeacon beacon_fence = (SolbedexFenceBeacon) fence;

                        if (mDevMode) Log.d(TAG, "        Proximity: " + beacon_fence.getProximity());

                        // Being within BEACON_SCAN_RADIUS of any beacon fence turns scanning on
                        // after the loop.
                        if (dist_fence_border < BEACON_SCAN_RADIUS && !inside_beacon_scan) {
                            inside_beacon_scan = true;
                        }
                        SolbedexBeacon foundBeacon = null;
                        if (beacons != null) {
                            for (SolbedexBeacon beacon : beacons) {
                                // Matched on major and minor only; UUIDs were already filtered in
                                // getFences.
                                if (beacon_fence.getMajor() == beacon.getMajor() && beacon_fence.getMinor() == beacon.getMinor()) {
                                    foundBeacon = beacon;
                                    break;
                                }
                            }
                        }
                        // Inside requires three things: the beacon was seen, it is at least as
                        // close as the fence's proximity, and the fix is within
                        // BEACON_SCAN_RADIUS. Failing any of them, a fence already marked inside
                        // fires an exit.
                        if (foundBeacon != null && proximityLessOrEquals(foundBeacon.getProximity(), beacon_fence.getProximity()) && dist_fence_border < BEACON_SCAN_RADIUS) {
                            if (!beacon_fence.getInside()) {
                                event_triggered = true;

                                if (mDevMode) Log.d(TAG, "====== Triggered event: Entered " + fence.getName() + "(" + beacon_fence.getProximity() + ") ======");
                            }
                            if (beacon_fence.getDwelled()) {
                                event_triggered = true;

                                if (mDevMode) Log.d(TAG, "====== Triggered event: Dwelled " + fence.getName() + "(" + beacon_fence.getProximity() + ") ======");
                            }
                            inside_fence = true;
                        } else {
                            if (beacon_fence.getInside()) {
                                event_triggered = true;

                                if (mDevMode) Log.d(TAG, "====== Triggered event: Exited " + fence.getName() + "(" + beacon_fence.getProximity() + ") ======");
                            }
                        }
                    }

                    // For point and polygon fences this is the unsigned border distance; for line
                    // and beacon fences it is the value from calculateDistance.
                    if (dist_fence_border < min_dist) min_dist = dist_fence_border;
                }

                mMinDist = min_dist;

                String distance = "N/A";

                // MAX_VALUE / 2 separates a real distance from the unset marker; when every fence
                // is skipped, the broadcast distance is "N/A".
                if (mMinDist < Double.MAX_VALUE / 2)
                    distance = String.valueOf(Math.round(mMinDist));

                SolbedexDataManager.getInstance().setMinDistance(distance);
                SolbedexDataManager.getInstance().setInside(inside_fence);

                final Intent intent = new Intent();
                intent.setAction(NEW_DISTANCE);
                intent.putExtra("distance", distance);
                intent.putExtra("inside", inside_fence);
                intent.setPackage(mCtx.getPackageName());
                mCtx.sendBroadcast(intent);

                // Activity recognition runs only while some fence is inside without active dwell
                // events. Otherwise it is stopped and the device counts as moving, so GPS alarms
                // continue.
                if (activity_recognition_use) {

                    if (mDevMode) Log.d(TAG, "Start activity recognition usage");
                    ActivityRecognitionManager.getInstance(mCtx).startActivityRecognition(this);
                } else {

                    if (mDevMode) Log.d(TAG, "Stop activity recognition usage");
                    mActivityStateMoving = true;
                    ActivityRecognitionManager.getInstance(mCtx).stopActivityRecognition();
                }
                if (inside_beacon_scan) {
                    startBeaconUpdate();
                } else {
                    cancelBeaconUpdate();
                }
                // Events are reported only after any running beacon scan has delivered results;
                // otherwise the method falls through and the event is detected again on a later
                // fix.
                if (event_triggered && mBeaconFirstScan) {
                    ArrayList<BeaconData> beacondata = new ArrayList<>();

                    GPSData gpsdata;
                    // For a crossing, the previous fix is sent first; sendObservation sends the
                    // current fix after the response.
                    if (!mLineCrossed) {

                        if (mDevMode) Log.d(TAG, "Location: " + cur_location.getLatitude() + ", " + cur_location.getLongitude());

                        gpsdata = new GPSData(cur_location.getLatitude(), cur_location.getLongitude(), cur_location.getAccuracy());
                    } else {

                        if (mDevMode) Log.d(TAG, "Location: " + prev_location.getLatitude() + ", " + prev_location.getLongitude());

                        gpsdata = new GPSData(prev_location.getLatitude(), prev_location.getLongitude(), prev_location.getAccuracy());
                    }
                    if (beacons != null) {
                        for (SolbedexBeacon beacon : beacons) {

                            if (mDevMode) Log.d(TAG, "Beacon: " + beacon.getUUID() + " - Major: " + beacon.getMajor() + " - Minor: " + beacon.getMinor() + " - Proximity: " + beacon.getProximity() + " - TxPower: " + beacon.getTxPower() + " - RSSI: " + beacon.getRSSI());

                            beacondata.add(new BeaconData(beacon.getUUID(), beacon.getMajor(), beacon.getMinor(), beacon.getProximity(), beacon.getTxPower(), beacon.getRSSI()));
                        }
                    }
                    Map<String, String> tags = SolbedexSettingsManager.getInstance(mCtx).getTags();
                    sendObservation(gpsdata, tags, beacondata.toArray(new BeaconData[beacondata.size()]));
                    // Skips calculateIntervalAndAccuracy here, because each path through
                    // sendObservation calls it once the report finishes.
                    return;
                }
            } else {
                cancelBeaconUpdate();
            }
            // While idle, no new alarm is set; setActivityStateMoving resumes the loop with a 1 s
            // alarm.
            if (mActivityStateMoving) {
                calculateIntervalAndAccuracy();
            } else {

                if (mDevMode) Log.d(TAG, "Device is idle too long, cancel GPS update");
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Posts the fix, tag map, beacons and install ID to /observation. Any HTTP response, even an
     * error, counts as sent, and returned events are confirmed on the local fences and turned into
     * app broadcasts. Every path ends in calculateIntervalAndAccuracy, except after a line
     * crossing, which first sends one more observation for the current fix.
     */
    private void sendObservation(final GPSData gpsdata, final Map<String, String> tags, final BeaconData[] beacondata) {
        if (mDevMode) Log.d(TAG, "Sending observation to server...");

        if (UtilFunctions.checkInternetConnection(mCtx) && mRetrofit != null) {
            final IServerRequests server_request = mRetrofit.create(IServerRequests.class);

            Call<ObservationResponse> result = server_request.sendObservation(
                    "/observation",
                    new ObservationRequest(gpsdata, beacondata, tags, SolbedexSettingsManager.getInstance(mCtx).getInstallID()));

            result.enqueue(new Callback<ObservationResponse>() {
                @Override
                public void onResponse(Call<ObservationResponse> call, Response<ObservationResponse> response) {
                    if (mDevMode) Log.d(TAG, "Observation was sent successfully!");

                    if (mDevMode) {
                        final Intent intent = new Intent();
                        intent.setAction(REPORT_SENT);
                        intent.setPackage(mCtx.getPackageName());
                        mCtx.sendBroadcast(intent);
                    }
                    // A null body is reported, but still falls through to the interval or crossing
                    // step below.
                    if (response.body() != null) {
                        final ObservationResponse decodedResponse = response.body();

                        if (mDevMode) Log.d(TAG, "" + decodedResponse.getID());
                        if (mDevMode) Log.d(TAG, "" + decodedResponse.getEvents());

                        if (decodedResponse.getEvents() != null) {
                            for (EventData event : decodedResponse.getEvents()) {
                                // An event carrying a proximity belongs to a beacon fence and must
                                // match that proximity as well as the location ID.
                                if (event.getProximity() != null)
                                    confirmEvent(event.getLocationID(), event.getEventType(), event.getProximity());
                                else
                                    confirmEvent(event.getLocationID(), event.getEventType());

                                if (event.getData() != null) {
                                    if (mDevMode) Log.d(TAG, "" + event.getData());

                                    // Message data is dropped during silence time, but the event
                                    // itself has already been confirmed above.
                                    if (!UtilFunctions.checkSilenceTime(mCtx)) {
                                        if (mDevMode) {
                                            Log.d(TAG, "Silence time: NO");
                                        }

                                        // The three message keys are removed from the event's map,
                                        // so SolbedexActionData carries only the remaining custom
                                        // pairs. For example, a title, a body and one custom key
                                        // yield one basic and one data broadcast. A title alone
                                        // yields only a data broadcast, and only if custom keys
                                        // remain.
                                        Map<String, String> dataMap = event.getData();
                                        String title = dataMap.get("gm:msg:title");
                                        String body = dataMap.get("gm:msg:body");
                                        String url = dataMap.get("gm:msg:image_url");
                                        dataMap.remove("gm:msg:title");
                                        dataMap.remove("gm:msg:body");
                                        dataMap.remove("gm:msg:image_url");

                                        SolbedexActionBasic action_basic = new SolbedexActionBasic(title, body, url);
                                        SolbedexActionData action_data = new SolbedexActionData(dataMap);

                                        if (dataMap.size() > 0) {
                                            Intent intent = new Intent("SolbedexActionData");
                                            intent.putExtra("SolbedexActionDataContent", action_data);
                                            intent.setPackage(mCtx.getPackageName());
                                            mCtx.sendBroadcast(intent);
                                        }
                                        if (title != null && body != null) {
                                            Intent intent = new Intent("SolbedexActionBasic");
                                            intent.putExtra("SolbedexActionBasicContent", action_basic);
                                            intent.setPackage(mCtx.getPackageName());
                                            mCtx.sendBroadcast(intent);
                                        }
                                    } else {

                                        if (mDevMode) Log.d(TAG, "Silence time: YES (ignoring messages)");
                                    }
                                }
                            }
                        }
                    } else {
                        ExceptionManager.sendException(mCtx, mRetrofit, new NullPointerException("responce.body is null"), new HashMap<String, String>());
                    }
                    // mLineCrossed is cleared before the second call, so its response goes to
                    // calculateIntervalAndAccuracy instead of sending yet another report.
                    if (!mLineCrossed) {
                        calculateIntervalAndAccuracy();
                    } else {
                        mLineCrossed = false;
                        Location cur_location = SolbedexDataManager.getInstance().getCurrentLocation();
                        GPSData gpsdata = new GPSData(cur_location.getLatitude(), cur_location.getLongitude(), cur_location.getAccuracy());
                        sendObservation(gpsdata, tags, beacondata);
                    }
                }

                @Override
                public void onFailure(Call<ObservationResponse> call, Throwable t) {
                    if (mDevMode) Log.d(TAG, "Observation wasn't sent!");

                    // A failed report is not retried. Since the fence state is unchanged, the same
                    // event is detected again on a later fix.
                    calculateIntervalAndAccuracy();
                }
            });
        } else {
            if (mDevMode) Log.d(TAG, "No internet connection!");

            calculateIntervalAndAccuracy();
        }
    }

    /**
     * Picks the next alarm delay as half the time to reach the nearest fence at the smoothed
     * speed. It is shortened to the next dwell or cooldown deadline, clamped to 5..600 s, and
     * forced to 5 s once the device is more than OUT_ZONE_RADIUS from the init location. The same
     * pass chooses the GPS priority, and mLocationUpdated limits it to one run per fix.
     */
    private void calculateIntervalAndAccuracy() {
        if (mLocationUpdated) {
            mLocationUpdated = false;
            Location init_location = SolbedexDataManager.getInstance().getInitLocation();
            Location location = SolbedexDataManager.getInstance().getCurrentLocation();

            // Needs both locations to be stored; this distance is used only for the
            // OUT_ZONE_RADIUS check.
            float distance_to_init = init_location.distanceTo(location); // in meters

            float speed = location.getSpeed(); // in meters/second
            int interval;
            float gpsAccuracy = location.getAccuracy();
            int accuracy;

            if (mDevMode) Log.d(TAG, "Speed         = " + speed + "m/s");

            // Each call gives the old average half the weight. For example, a 28 m/s average and a
            // 2 m/s speed give (28+2)/2+0.0001 = 15.0001 m/s, and any result under 0.5 becomes
            // 0.5.
            mAverageSpeed = (mAverageSpeed + speed) / 2 + SPEED_EPSILON;
            if (mAverageSpeed < MIN_SPEED )
                mAverageSpeed = MIN_SPEED;

            if (mDevMode) Log.d(TAG, "Avr Speed     = " + mAverageSpeed + "m/s");

            // Catches an average that is NaN or infinite, for example one produced from a NaN
            // speed; it is reported and reset to MIN_SPEED.
            if (!(mAverageSpeed > 0 && mAverageSpeed <= Float.MAX_VALUE)) {
                Map<String, String> vars = new HashMap<>();
                vars.put("speed", String.valueOf(speed));
                vars.put("mAverageSpeed", String.valueOf(mAverageSpeed));

                ExceptionManager.sendException(mCtx, mRetrofit, new NullPointerException("Calculating avg speed returned an error"), vars);

                mAverageSpeed = MIN_SPEED;
            }

            if (mDevMode) {
                if (mMinDist < Double.MAX_VALUE / 2)
                    Log.d(TAG, "Min Dist      = " + mMinDist + "m");
                else
                    Log.d(TAG, "Min Dist      = N/A");
            }

            // For example, mMinDist of 900 m at 15.0001 m/s gives 60 s to reach the border, which
            // is halved to 30. With no measured fence, Double.MAX_VALUE divided and cast to float
            // is infinity, Math.round returns Integer.MAX_VALUE, and the clamp below turns it into
            // 600.
            interval = Math.round((float)(mMinDist / mAverageSpeed) / 2.f);

            if (mDevMode) Log.d(TAG, "Interval(sp)  = " + interval);

            // Wakes in time for the nearest dwell deadline. A result of 0 means one is already
            // due, and the MIN_INTERVAL clamp then lifts it to 5 s.
            int remaining_time = getTimeBeforeDwell();
            if (interval > remaining_time) interval = remaining_time;

            if (mDevMode) Log.d(TAG, "Interval(dw)  = " + interval);

            // Also wakes in time for the nearest cooldown end; Integer.MAX_VALUE means no cooldown
            // limits the interval.
            remaining_time = getTimeBeforeCooldownPass();
            if (interval > remaining_time) interval = remaining_time;

            if (mDevMode) Log.d(TAG, "Interval(cd)  = " + interval);

            if (interval > MAX_INTERVAL) {
                interval = MAX_INTERVAL;

                if (mDevMode) Log.d(TAG, "Interval is too long. Set to MAX_INTERVAL = " + MAX_INTERVAL);
            }
            if (interval < MIN_INTERVAL) {
                interval = MIN_INTERVAL;

                if (mDevMode) Log.d(TAG, "Interval is too short. Set to MIN_INTERVAL = " + MIN_INTERVAL);
            }

            if (mDevMode) Log.d(TAG, "GPS Accuracy      = " + gpsAccuracy + "m");

            // Near a border, the first fix requests high accuracy (2). If a later fix there is
            // still worse than 30 m, priority drops to balanced (1) and stays there while accuracy
            // remains poor. For example, 40 m from a border with 45 m accuracy gives high first,
            // then balanced; moving beyond 50 m resets the attempt.
            if (mMinDist < NEAR_BORDER_DISTANCE) {
                if (gpsAccuracy > GPS_ACCURACY_OUTDOOR && mHighAccuracyTried) {

                    if (mDevMode) Log.d(TAG, "Accuracy Mode     = BALANCED_POWER");

                    accuracy = 1; // balanced power accuracy
                    SolbedexSettingsManager.getInstance(mCtx).setGPSPriority(accuracy);
                } else {

                    if (mDevMode) Log.d(TAG, "Accuracy Mode     = HIGH_ACCURACY");

                    accuracy = 2; // high accuracy
                    SolbedexSettingsManager.getInstance(mCtx).setGPSPriority(accuracy);
                    mHighAccuracyTried = true;
                }
            } else {

                if (mDevMode) Log.d(TAG, "Accuracy Mode      = BALANCED_POWER");

                accuracy = 1; // balanced power accuracy
                SolbedexSettingsManager.getInstance(mCtx).setGPSPriority(accuracy);
                mHighAccuracyTried = false;
            }
            // Leaving the area around the init location overrides the interval with 5 s and clears
            // the stored init location.
            if (distance_to_init > OUT_ZONE_RADIUS) {
                SolbedexDataManager.getInstance().setInitLocation(null);
                interval = MIN_INTERVAL;

                if (mDevMode) Log.d(TAG, "Updating fences after 5s");
            }

            mInterval = interval;

            // During a forced fence update, the pending 5 s alarm from updateFences is kept.
            if (!mFenceUpdate) setGPSUpdate(interval);

            // In dev mode, publishes the chosen interval, speeds and accuracy for display by the
            // host app.
            if (mDevMode) {
                final Intent intent = new Intent();
                intent.setAction(NEW_INTERVAL);
                intent.putExtra("interval", interval);
                intent.putExtra("avgspeed", mAverageSpeed);
                intent.putExtra("speed", speed);
                intent.putExtra("gpsaccuracy", gpsAccuracy);
                intent.putExtra("accuracy", accuracy);
                intent.setPackage(mCtx.getPackageName());
                mCtx.sendBroadcast(intent);
            }
        }
    }

    /**
     * Returns true when the path touches or crosses the fence geometry anywhere, so touching at an
     * endpoint also counts.
     */
    private boolean crossingLines(Geometry line_zone, Geometry line_path) {
        return line_zone.intersects(line_path);
    }

    /**
     * Turns each sub-geometry of a possibly multi-part shape into one SolbedexGeometryItem indexed
     * by its position, with consecutive duplicate coordinates removed. A null shape yields an
     * empty list.
     */
    private List<SolbedexGeometryItem> getLocationPointsForView(Geometry location_shape) {
        List<SolbedexGeometryItem> geometry_list = new ArrayList<>();

        if (location_shape != null) {
            int num_geometries = location_shape.getNumGeometries();
            for (int i = 0; i < num_geometries; ++i) {
                List<Location> points = new ArrayList<>();
                Geometry subgeometry = location_shape.getGeometryN(i);
                Coordinate[] coordinates = CoordinateArrays.removeRepeatedPoints(subgeometry.getCoordinates());
                for (Coordinate coordinate : coordinates) {
                    // In JTS, x is the longitude and y the latitude; the provider name is just the
                    // "lat,lon" text.
                    Location location = new Location(coordinate.y + "," + coordinate.x);
                    location.setLatitude(coordinate.y);
                    location.setLongitude(coordinate.x);
                    points.add(location);
                }
                SolbedexGeometryItem geometry_item = new SolbedexGeometryItem(i, points);
                geometry_list.add(geometry_item);
            }
        }
        return geometry_list;
    }

    /**
     * Returns the distance in meters between the fix and the nearest point of the shape, negated
     * when the fix lies inside. When either geometry is null, it returns Double.MAX_VALUE and
     * sends an exception report.
     */
    private double calculateDistance(Geometry location_shape, Geometry location_point) {
        double distance = Double.MAX_VALUE;

        if (location_shape != null && location_point != null) {
            // wrap shape coordinates into the [-180, 180] range
            for (int index = 0; index < location_shape.getCoordinates().length; ++index) {
                // Values above 180 or below −180 are shifted by 360, so that both geometries use
                // the same range; for example, x of 190 becomes −170.
                if (location_shape.getCoordinates()[index].x > 180) location_shape.getCoordinates()[index].x -= 360;
                if (location_shape.getCoordinates()[index].y > 180) location_shape.getCoordinates()[index].y -= 360;
                if (location_shape.getCoordinates()[index].x < -180) location_shape.getCoordinates()[index].x += 360;
                if (location_shape.getCoordinates()[index].y < -180) location_shape.getCoordinates()[index].y += 360;
            }

            // get geometry nearest point
            Coordinate coord1 = SolbedexDistanceOp.nearestPoints(location_shape, location_point)[0];
            // The fix's own coordinate is used as the other end of the measurement.
            Coordinate coord2 = location_point.getCoordinate();

            // check is point inside
            boolean isInside = SolbedexDistanceOp.isInside(location_shape, location_point);

            // calculate distance
            double d2r = Math.PI / 180;
            // Haversine great-circle distance on a sphere of radius EARTH_RADIUS. For example,
            // 0.001° of latitude gives 6378137 × 1.745e-5 ≈ 111 m.
            double dlong = (coord2.x - coord1.x) * d2r;
            double dlat = (coord2.y - coord1.y) * d2r;
            double a = Math.pow(Math.sin(dlat / 2.0), 2) + Math.cos(coord1.y * d2r) * Math.cos(coord2.y * d2r) * Math.pow(Math.sin(dlong / 2.0), 2);
            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
            distance = EARTH_RADIUS * c;
            // The negative sign is how callers tell inside from outside.
            if (isInside) distance = -distance;
        } else {
            Map<String, String> vars = new HashMap<>();
            if (location_shape == null) vars.put("geometry1", "null");
            if (location_point == null) vars.put("geometry2", "null");

            ExceptionManager.sendException(mCtx, mRetrofit, new NullPointerException("Calculating distance returned an error"), vars);
        }
        return distance;
    }

    /**
     * Applies a server-confirmed event to the first fence with this ID. Entry and dwell mark it
     * inside, dwell also clears its dwelled flag, exit marks it outside, and crossing changes no
     * state; each sends its matching in-app broadcast. Every event of that type on the fence is
     * then deactivated, even for a type with no case here.
     */
    void confirmEvent(long id, String etype) {
        SolbedexFence[] fences = SolbedexDataManager.getInstance().getFences();
        if (fences != null) {
            for (SolbedexFence fence : fences) {
                if (fence.getId() == id) {
                    switch (etype) {
                        case "entry":
                            fence.setInside(true);
                            Intent intent1 = new Intent("SolbedexEventEnter");
                            intent1.putExtra("SolbedexLocationName", fence.getName());
                            intent1.setPackage(mCtx.getPackageName());
                            mCtx.sendBroadcast(intent1);
                            break;
                        case "exit":
                            fence.setInside(false);
                            Intent intent2 = new Intent("SolbedexEventExit");
                            intent2.putExtra("SolbedexLocationName", fence.getName());
                            intent2.setPackage(mCtx.getPackageName());
                            mCtx.sendBroadcast(intent2);
                            break;
                        case "dwell":
                            fence.setDwelled(false);
                            fence.setInside(true);
                            Intent intent3 = new Intent("SolbedexEventDwell");
                            intent3.putExtra("SolbedexLocationName", fence.getName());
                            intent3.setPackage(mCtx.getPackageName());
                            mCtx.sendBroadcast(intent3);
                            break;
                        case "crossing":
                            Intent intent4 = new Intent("SolbedexEventCross");
                            intent4.putExtra("SolbedexLocationName", fence.getName());
                            intent4.setPackage(mCtx.getPackageName());
                            mCtx.sendBroadcast(intent4);
                            break;
                    }
                    confirmEventType(fence, etype);
                    break;
                }
            }
        }
    }

    /**
     * Beacon version: the ID must match a beacon fence whose proximity string equals the server's.
     * Fences that share the ID but have a different proximity are passed over, so the search goes
     * on until a matching proximity is found. Crossing has no case here.
     */
    void confirmEvent(long id, String etype, String proximity) {
        SolbedexFence[] fences = SolbedexDataManager.getInstance().getFences();
        if (fences != null) {
            for (SolbedexFence fence : fences) {
                if (fence.getId() == id && fence.getType().equals("beacon")) {
                    SolbedexFenceBeacon beacon_fence = (SolbedexFenceBeacon) fence;
                    if (beacon_fence.getProximity().equals(proximity)) {
                        switch (etype) {
                            case "entry":
                                beacon_fence.setInside(true);
                                Intent intent1 = new Intent("SolbedexEventEnter");
                                intent1.putExtra("SolbedexLocationName", fence.getName() + "(" + beacon_fence.getProximity() + ")");
                                intent1.setPackage(mCtx.getPackageName());
                                mCtx.sendBroadcast(intent1);
                                break;
                            case "exit":
                                beacon_fence.setInside(false);
                                Intent intent2 = new Intent("SolbedexEventExit");
                                intent2.putExtra("SolbedexLocationName", fence.getName() + "(" + beacon_fence.getProximity() + ")");
                                intent2.setPackage(mCtx.getPackageName());
                                mCtx.sendBroadcast(intent2);
                                break;
                            case "dwell":
                                beacon_fence.setDwelled(false);
                                beacon_fence.setInside(true);
                                Intent intent3 = new Intent("SolbedexEventDwell");
                                intent3.putExtra("SolbedexLocationName", fence.getName() + "(" + beacon_fence.getProximity() + ")");
                                intent3.setPackage(mCtx.getPackageName());
                                mCtx.sendBroadcast(intent3);
                                break;
                        }
                        confirmEventType(fence, etype);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Marks every event of the given type inactive; events of other types are left as they were.
     */
    void confirmEventType(SolbedexFence fence, String etype) {
        for (SolbedexEvent event : fence.getEvents()) {
            if (event.getType().equals(etype)) {
                event.setActive(false);
            }
        }
    }

    /**
     * Returns the seconds until the earliest pending dwell among inside fences; an event counts
     * only if it is typed dwell, not yet dwelled and active. For example, a window of 60 with 45
     * dwelled seconds gives 15. The result is Integer.MAX_VALUE when none counts and 0 when one is
     * overdue.
     */
    private int getTimeBeforeDwell() {
        SolbedexFence[] fences = SolbedexDataManager.getInstance().getFences();
        int remaining_time = Integer.MAX_VALUE;
        if (fences != null) {
            for (SolbedexFence fence : fences) {
                if (fence.getInside() && fence.getEvents() != null) {
                    for (SolbedexEvent event : fence.getEvents()) {
                        if (event.getType().equals("dwell") && !event.getDwelled() && event.getActive()) {
                            int time = event.getDwellWindow() - fence.getDwelledSeconds();
                            if (time < remaining_time) remaining_time = time;
                        }
                    }
                }
            }
        }

        if (remaining_time < 0) remaining_time = 0;

        return remaining_time;
    }

    /**
     * Returns the seconds until the soonest running cooldown ends, plus a 5 s margin; a negative
     * current value means no cooldown is running. For example, period 300 with current 120 gives
     * 180 + 5 = 185. Integer.MAX_VALUE is returned unchanged when nothing is cooling down.
     */
    private int getTimeBeforeCooldownPass() {
        SolbedexFence[] fences = SolbedexDataManager.getInstance().getFences();
        int remaining_time = Integer.MAX_VALUE;
        if (fences != null) {
            for (SolbedexFence fence : fences) {
                if (fence.getEvents() != null) {
                    for (SolbedexEvent event : fence.getEvents()) {
                        if (event.getCooldownCurrent() >= 0) {
                            int time = event.getCooldownPeriod() - event.getCooldownCurrent();
                            if (time < remaining_time) remaining_time = time;
                        }
                    }
                }
            }
        }

        if (remaining_time < 0) remaining_time = 0;

        if (remaining_time < Integer.MAX_VALUE) remaining_time += MIN_INTERVAL;

        return remaining_time;
    }

    /**
     * Ranks proximity from immediate (0) to unknown (3) and tells whether the first is at least as
     * close as the second. For example, seen near against a required far gives 1 <= 2, which is
     * true. Both arguments must be one of these four strings: any other value makes get return
     * null, and unboxing it throws NullPointerException.
     */
    private boolean proximityLessOrEquals(String proximity1, String proximity2) {
        Map<String, Integer> proxMap = new HashMap<>();
        proxMap.put("immediate", 0);
        proxMap.put("near", 1);
        proxMap.put("far", 2);
        proxMap.put("unknown", 3);

        return proxMap.get(proximity1) <= proxMap.get(proximity2);
    }

    /**
     * Advances mAttempt up to the table length and returns the matching delay: 30, then 180, then
     * 1800 seconds for the third and every later call until clearAttempts.
     */
    private int getAttemptRetryInterval() {
        if (mAttempt < RETRY_INTERVALS.length) {
            mAttempt++;
        }
        return RETRY_INTERVALS[mAttempt - 1];
    }

    private void clearAttempts() {
        mAttempt = 0;
    }

    /**
     * Only records the idle state; the next handleFences pass or rejected fix then sets no alarm.
     */
    private void setActivityStateIdle() {
        mActivityStateMoving = false;
    }

    /**
     * Leaves the idle state and restarts the alarm loop after 1 s.
     */
    private void setActivityStateMoving() {
        if (mDevMode) Log.d(TAG, "Device starts moving, start GPS update");
        mActivityStateMoving = true;
        setGPSUpdate(1);
    }

    @Override
    public void onActivityStateChanged(ActivityRecognitionManager.ActivityState state) {
        switch (state) {
            case STATE_IDLE:
                if (mDevMode) Log.d(TAG, "Device is Idle");
                setActivityStateIdle();
                break;
            case STATE_MOVING:
                if (mDevMode) Log.d(TAG, "Device is Moving");
                setActivityStateMoving();
                break;
        }
    }

    /**
     * Replaces any pending alarm with a single wake-up alarm at now plus the given seconds, which
     * fires mGPSUpdateIntent. It needs mAlarmManager from onHandleWork.
     */
    public void setGPSUpdate(int newTimeoutSeconds) {
        cancelGPSUpdate();

        if (mDevMode) Log.d(TAG, "Starting GPS update after " + newTimeoutSeconds + " sec");

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, newTimeoutSeconds);
        mAlarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), mGPSUpdateIntent);
    }
    /**
     * Any exception, such as one from an alarm manager that is not yet set, is swallowed, so
     * onDestroy can always continue.
     */
    public void cancelGPSUpdate() {

        if (mDevMode) Log.d(TAG, "Cancelling GPS update");

        try {
            mAlarmManager.cancel(mGPSUpdateIntent);
        } catch (Exception e) {
            if (mDevMode) Log.d(TAG, "Error cancelling GPS update");
        }
    }
    /**
     * Does nothing unless a scan is running. Otherwise it stops SolbedexBeaconManager, lets
     * observations through again, records scanning as off and broadcasts BEACON_SCAN with false.
     */
    public void cancelBeaconUpdate() {
        if (mBeaconScanning) {
            mBeaconScanning = false;
            mBeaconFirstScan = true;

            if (mDevMode) Log.d(TAG, "Cancelling beacon update");

            mCtx.stopService(new Intent(mCtx, SolbedexBeaconManager.class));

            SolbedexDataManager.getInstance().setScanning(false);
            Intent intent = new Intent();
            intent.setAction(BEACON_SCAN);
            intent.putExtra("scanning", false);
            intent.setPackage(mCtx.getPackageName());
            mCtx.sendBroadcast(intent);
        }
    }

    /**
     * Sends the new instance ID and device details for the given install. The outcome is only
     * logged or reported; there is no retry.
     */
    private void updateInstanceId(final String instanceId, final long installId) {
        if (mDevMode) Log.d(TAG, "Updating Instance ID...");

        if (UtilFunctions.checkInternetConnection(mCtx)) {
            final IServerRequests server_request = mRetrofit.create(IServerRequests.class);

            Call<GetInstallIDResponse> result = server_request.updateInstanceId(
                    "/install/" + installId + "/",
                    new UpdateInstanceIDRequest(instanceId,
                            Build.MANUFACTURER,
                            Build.MODEL,
                            UtilFunctions.getTotalMemorySize(mCtx),
                            "Android",
                            String.valueOf(Build.VERSION.SDK_INT)));

            result.enqueue(new Callback<GetInstallIDResponse>() {
                @Override
                public void onResponse(Call<GetInstallIDResponse> call, Response<GetInstallIDResponse> response) {
                    if (response.body() != null) {
                        final GetInstallIDResponse decodedResponse = response.body();

                        if (mDevMode) {
                            Log.d(TAG, "Updating Instance ID has succeeded!");
                            Log.d(TAG, "" + decodedResponse.getID());
                        }
                    } else {
                        if (mDevMode) Log.d(TAG, "Updating Instance ID has failed!");

                        ExceptionManager.sendException(mCtx, mRetrofit, new NullPointerException("responce.body is null"), new HashMap<String, String>());
                    }
                }

                @Override
                public void onFailure(Call<GetInstallIDResponse> call, Throwable t) {
                    if (mDevMode) Log.d(TAG, "Updating Instance ID has failed!");
                }
            });
        } else {
            if (mDevMode) Log.d(TAG, "No internet connection!");
        }
    }

    /**
     * Starts SolbedexBeaconManager only once and holds back observations until the first
     * BroadcastBeaconUpdate. On API 26 and later it is started as a foreground service, and this
     * service also calls startForeground with notification id 2. It then records scanning and
     * broadcasts BEACON_SCAN with true.
     */
    public void startBeaconUpdate() {
        if (!mBeaconScanning) {
            mBeaconScanning = true;
            mBeaconFirstScan = false;

            if (mDevMode) Log.d(TAG, "Starting beacon update");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mCtx.startForegroundService(new Intent(mCtx, SolbedexBeaconManager.class));

                NotificationManager notificationManager = (NotificationManager) mCtx.getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(new NotificationChannel(
                            "ForegroundServiceChannel", "ForegroundServiceChannel", NotificationManager.IMPORTANCE_MIN));
                }
                Notification notification = new NotificationCompat.Builder(this, "ForegroundServiceChannel")
                        .setSmallIcon(SolbedexSettingsManager.getInstance(mCtx).getNotificationSmallIcon())
                        .setContentTitle("Foreground Service")
                        .setContentText("test")
                        .build();

                startForeground(2, notification);
            } else {
                mCtx.startService(new Intent(mCtx, SolbedexBeaconManager.class));
            }
            SolbedexDataManager.getInstance().setScanning(true);
            final Intent intent = new Intent();
            intent.setAction(BEACON_SCAN);
            intent.putExtra("scanning", true);
            intent.setPackage(mCtx.getPackageName());
            mCtx.sendBroadcast(intent);
        }
    }
}
