package com.solbedex.services;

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
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.solbedex.SolbeDex;
import com.solbedex.classes.SolbedexActionBasic;
import com.solbedex.classes.SolbedexActionData;
import com.solbedex.classes.SolbedexBeacon;
import com.solbedex.classes.SolbedexDistanceOp;
import com.solbedex.classes.SolbedexEvent;
import com.solbedex.classes.SolbedexFence;
import com.solbedex.classes.SolbedexFenceBeacon;
import com.solbedex.classes.SolbedexFenceView;
import com.solbedex.classes.SolbedexGeometryItem;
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
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Worker that handles interval for each GPS update and reports it to the server
 */

public class SolbedexWorker extends Worker {

    // TITLE FOR DEBUGGING
    public static final String TAG = "SolbedexWorker";

    // STRINGS FOR BROADCAST MESSAGES
    public static final String NEW_DISTANCE = "SOLBEDEX_NEW_DISTANCE";
    public static final String NEW_INTERVAL = "SOLBEDEX_NEW_INTERVAL";
    public static final String NEW_FENCE_LIST = "SOLBEDEX_NEW_FENCE_LIST";
    public static final String REPORT_SENT = "SOLBEDEX_REPORT_SENT";
    public static final String BEACON_SCAN = "SOLBEDEX_BEACON_SCAN";
    public static final String NEW_INSTANCE_ID = "SOLBEDEX_NEW_INSTANCE_ID";
    public static final String UPDATE_FENCES = "SOLBEDEX_UPDATE_FENCES";

    // SOLBEDEX SERVER ROOT URL
    private final String URL = "https://api.solbedex.com";
    // RADIUS AROUND INITIAL LOCATION TO GET FENCES FOR
    private final int GEO_RADIUS = 10000; // m (10km)
    // DISTANCE FROM INITIAL LOCATION AFTER WHICH FENCES ARE UPDATED
    private final int OUT_ZONE_RADIUS = 1000; //m (1km)
    // ON FAIL, WILL REPEAT FIRST INSTALL ID REQUEST EVERY "RETRY_INTERVALS" SECONDS
    // ON FAIL, WILL REPEAT GET FENCES REQUEST EVERY "RETRY_INTERVALS" SECONDS
    private final int[] RETRY_INTERVALS = {30, 180, 1800};
    // MIN INTERVAL IN SECONDS BETWEEN GPS UPDATES
    private final int MIN_INTERVAL = 5;
    // MAX INTERVAL IN SECONDS BETWEEN GPS UPDATES
    private final int MAX_INTERVAL = 600;
    // RADIUS FOR BEACON SCAN
    private final int BEACON_SCAN_RADIUS = 150;
    // INITIAL AVERAGE SPEED
    private final float INITIAL_SPEED = 28.0f;
    // MIN SPEED BUT BIGGER THAN ZERO, TO AVOID THE ZERO AVERAGE SPEED PROBLEM
    private final float MIN_SPEED = 0.5f;
    // EPSILON TO CHECK IF AVERAGE SPEED IS NOT ZERO TO AVOID DIV BY ZERO EXCEPTION
    private final float SPEED_EPSILON = 0.0001f;
    // EARTH RADIUS IN METRES
    private final double EARTH_RADIUS = 6378137; // m
    // NEAR BORDER DISTANCE
    private final int NEAR_BORDER_DISTANCE = 50; // m
    // GPS ACCURACY CONSDERED GOOD FOR OUTDOOR APPLICATION
    private final int GPS_ACCURACY_OUTDOOR = 30; // m
    // MIN GPS ACCURACY THAT SHOULD BE BETTER TO TAKE AS A CALCULATING LOCATION
    private final int MIN_ACCURACY = 200; // m

    // SIGNAL THAT A NEW LOCATION HAS ARRIVED
    private boolean mLocationUpdated = true;
    // SIGNAL THAT IS ON SCANNING PROCESS
    private boolean mBeaconScanning = false;
    // SIGNAL FOR THE FIRST TIME AFTER BEACON SCANNING
    private boolean mBeaconFirstScan = true;
    // APPLICATION DEBUG MODE
    private boolean mDevMode = false;
    // SIGNAL THAT HIGH ACCURACY FOR NEAR BORDER IS ALREADY TRIED
    private boolean mHighAccuracyTried = false;
    // LOCAL CONTEXT
    private Context mCtx;
    // PENDING INTENT FOR GPS MANAGER BROADCAST
    private PendingIntent mGPSUpdateIntent;
    // RETROFIT FACTORY FOR REST API
    public Retrofit mRetrofit;
    // LOCK
    private ReentrantLock mLock;
    // MINIMAL DISTANCE TO CALCULATE NEXT DELAY
    private double mMinDist;
    // CURRRENT SPEED AVERAGE
    private float mAverageSpeed = INITIAL_SPEED;
    // SIGNAL THAT LINE IS CROSSED
    private boolean mLineCrossed = false;
    // SIGNAL THAT WE NEED TO UPDATE FENCES
    private boolean mFenceUpdate = false;
    // DWELL TIMER TO UPDATE DWELL TIMES
    private TimerTask mDwellTask;
    private Timer mDwellTimer;
    // GPS UPDATE INTERVAL
    private int mInterval = MIN_INTERVAL;
    // ATTEMPTS
    private int mAttempt = 0;
    // HANDLER FOR RETRY REQUESTS
    private Handler mRetryHandler;
    // ACTIVITY STATE
    private boolean mActivityStateMoving = true;
    // WORKER OF THE LAST RUN, WHOSE RECEIVER AND DWELL TIMER THE NEXT RUN RELEASES
    private static SolbedexWorker sLastWorker;

    /**
     * Default constructor.
     *
     * @param context      Application context.
     * @param workerParams Parameters to setup the internal state of this worker.
     */
    public SolbedexWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Make all the basic work of Solbedex
     *
     * @return The state of the Worker. The {@link Result#success()} is returned if the Worker's
     * work is done, {@link Result#failure()} if the work failed or {@link Result#retry()} if
     * the work needs to be rescheduled.
     */
    @NonNull
    @Override
    public Result doWork() {
        mCtx = getApplicationContext();

        mDevMode = SolbedexSettingsManager.getInstance(mCtx).getDevMode();

        // INITIALIZE SOLBEDEX IF IS NOT STARTED
        if (!SolbeDex.isCreated()) {
            if (mDevMode) Log.d(TAG, "SolbeDex instance is not running. Creating now...");

            // GetAppKey
            String appKey = SolbedexSettingsManager.getInstance(mCtx).getAppKey();

            // INITIALIZE SOLBEDEX WITHOUT LISTENER FOR ERRORS AND EVENTS AND DEVELOPER MODE
            new SolbeDex.Builder(getApplicationContext(), appKey, null)
                    .build();
        }

        // DEBUG LOG
        if (mDevMode) Log.d(TAG, "Creating work service...");
        if (mDevMode) Log.d(TAG, "Dev Mode is ON.");

        // SAVE GPS PRIORITY IN SETTINGS (BALANCED POWER)
        SolbedexSettingsManager.getInstance(mCtx).setGPSPriority(1);

        // INITIALIZE SINGLETONS
        SolbedexDataManager.getInstance();

        // REGISTER PENDING INTENT
        Intent intent = new Intent(mCtx, SolbedexGPSManager.class);
        // FLAG_UPDATE_CURRENT reuses the existing pending intent with request code 0 and refreshes
        // its extras.
        mGPSUpdateIntent = PendingIntent.getBroadcast(mCtx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // INITIALIZE RETROFIT AND OKHTTPCLIENT
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // SET LOG LEVEL FOR DEBUG MODE
        if (mDevMode) logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(15, TimeUnit.SECONDS)
                .connectTimeout(15, TimeUnit.SECONDS)
                .addInterceptor(logging)
                .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT))
                .build();
        mRetrofit = new Retrofit.Builder()
                .baseUrl(URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // LOCK OBJECT
        mLock = new ReentrantLock();

        // RELEASE THE LAST RUN'S DWELL TIMER AND RECEIVER, SO EACH RUN DOES NOT ADD MORE
        if (sLastWorker != null) {
            sLastWorker.mDwellTimer.cancel();
            sLastWorker.mCtx.unregisterReceiver(sLastWorker.solbedexServiceReceiver);
        }

        // DWELL TIMER INITIALIZATION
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
        // The dwell timer first runs after 1 s and then every second, updating each fence's
        // counters. It runs on its own timer thread, outside mLock.
        mDwellTimer.schedule(mDwellTask, 1000, 1000);
        // RETRY HANDLER INITIALIZATION
        mRetryHandler = new Handler(Looper.getMainLooper());

        // SET ALL BROADCAST RECEIVERS AND THEIR INTENT FILTERS
        IntentFilter intent_filter = new IntentFilter();
        intent_filter.addAction("BroadcastInitLocation");
        intent_filter.addAction("BroadcastCurrentLocation");
        intent_filter.addAction("BroadcastBeaconUpdate");
        intent_filter.addAction(NEW_INSTANCE_ID);
        intent_filter.addAction(UPDATE_FENCES);

        // REGISTER RECEIVERS
        ContextCompat.registerReceiver(mCtx, solbedexServiceReceiver, intent_filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        sLastWorker = this;

        // KICK OFF GPS MANAGER
        mCtx.sendBroadcast(intent);

        // ALSO SEND IT AS A LOCAL BROADCAST
        LocalBroadcastManager.getInstance(mCtx.getApplicationContext()).sendBroadcast(intent);

        // CREATE A NEW THREAD TO INSTALL DEVICE
        new Thread(new Runnable() {
            @Override
            public void run() {
                // COLLECT DATA, SEND INITIALIZATION REQUEST TO REMOTE SERVER AND SAVE INSTALL_ID
                installDevice();
            }
        }).start();

        // Indicate whether the work finished successfully with the Result
        return Result.success();
    }

    /**
     * Common receiver for Geomobyservice
     * <p>
     * Recieving location updates, beacon updates and set next service start
     */
    private BroadcastReceiver solbedexServiceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // RETRIEVE ACTION FROM RECEIVED INTENT
            String action = intent.getAction();

            // NEW ACTION HANDLER
            switch (action) {
                // NEW INITIAL LOCATION UPDATE
                case "BroadcastInitLocation":
                    Location initLocation = SolbedexDataManager.getInstance().getInitLocation();
                    // CHECK FOR NULLABILITY
                    if (initLocation != null) {
                        // DEVELOPER DETAILED LOG
                        if (mDevMode)
                            Log.d(TAG, "------- New init location = " + initLocation.getLatitude() + ", " + initLocation.getLongitude() + " -------");

                        // INITIAL LOCATION UPDATE!
                        // GET FENCES WITH GEO_RADIUS AROUND INITIAL LOCATION FROM SOLBEDEX SERVER
                        getFences(initLocation, GEO_RADIUS);
                    } else {
                        // DEVELOPER DETAILED LOG
                        if (mDevMode)
                            Log.d(TAG, "initLocation or currentLocation are null, waiting for next GPS update...");
                        // NEXT GPS UPDATE
                        setGPSUpdate(mInterval);
                    }
                    break;
                // NEW CURRENT LOCATION UPDATE
                case "BroadcastCurrentLocation":
                    Location initLocation1 = SolbedexDataManager.getInstance().getInitLocation();
                    Location currentLocation = SolbedexDataManager.getInstance().getCurrentLocation();
                    // CHECK FOR NULLABILITY
                    if (initLocation1 != null && currentLocation != null) {
                        // DISTANCE FROM INITIAL LOCATION
                        float distance = currentLocation.distanceTo(initLocation1);

                        // DEVELOPER DETAILED LOG
                        if (mDevMode)
                            Log.d(TAG, "------- New location = " + currentLocation.getLatitude() + ", " + currentLocation.getLongitude() + "; Distance = " + distance + "m -------");


                        // FLAG THAT LOCATION HAS BEEN UPDATED
                        mLocationUpdated = true;

                        float accuracy = currentLocation.getAccuracy();
                        // Fixes with accuracy of 200 m or more are not used for fence checks.
                        if (accuracy < MIN_ACCURACY) {
                            // HANDLE BEACONS, FENCES AND EVENTS
                            handleFences();
                        } else {
                            // BAD GPS ACCURACY, NEXT GPS UPDATE
                            if (mDevMode)
                                Log.d(TAG, "GPS accuracy is bad (" + accuracy + "m), waiting for next GPS update...");
                            // A bad fix schedules a retry only while the device is moving.
                            if (mActivityStateMoving) {
                                setGPSUpdate(mInterval);
                            } else
                                if (mDevMode)
                                    Log.d(TAG, "Device is in idle state, GPS update will come after changing to moving state");
                        }
                    } else {
                        // DEVELOPER DETAILED LOG
                        if (mDevMode)
                            Log.d(TAG, "initLocation or currentLocation are null, waiting for next GPS update...");
                        // NEXT GPS UPDATE
                        setGPSUpdate(mInterval);
                    }
                    break;
                // NEW BEACON UPDATE
                case "BroadcastBeaconUpdate":
                    // DEVELOPER DETAILED LOG
                    if (mDevMode) Log.d(TAG, "------- New beacon update -------");

                    // A beacon update re-enables observations that startBeaconUpdate held back.
                    if (!mBeaconFirstScan) {
                        // BEACON FIRST SCAN!
                        mBeaconFirstScan = true;
                    }

                    // Beacon updates are processed only after fences have been loaded and while the
                    // initial and current locations are set.
                    if (SolbedexDataManager.getInstance().getFences() != null
                            && SolbedexDataManager.getInstance().getInitLocation() != null
                            && SolbedexDataManager.getInstance().getCurrentLocation() != null) {
                        // HANDLE BEACONS, FENCES AND EVENTS
                        handleFences();
                    }
                    break;

                case NEW_INSTANCE_ID:
                    if (mDevMode) Log.d(TAG, "------- New instance id -------");
                    String instanceId = SolbedexSettingsManager.getInstance(mCtx).getInstanceId();
                    Log.d(TAG, "Instance ID: " + instanceId);
                    long installId = SolbedexSettingsManager.getInstance(mCtx).getInstallID();
                    // A negative install ID means none is stored, so the instance ID cannot be
                    // sent yet.
                    if (installId >= 0) {
                        updateInstanceId(instanceId, installId);
                    }
                    break;

                case UPDATE_FENCES:
                    if (mDevMode) Log.d(TAG, "------- Updating fences -------");
                    // UPDATE FENCES AFTER TAGS OR UUID CHANGED
                    updateFences();
                    break;


                // DEFAULT ACTION
                default:
                    break;
            }
        }
    };

    /**
     * Function that makes device install to Solbedex service
     * as an initialization process and collecting app key
     * and instance id to later identify the user. After that
     * it get fences around the current location
     */
    public void installDevice() {
        String appKey = SolbedexSettingsManager.getInstance(mCtx).getAppKey();
        String instanceId = SolbedexSettingsManager.getInstance(mCtx).getInstanceId();
        // NO APPKEY
        if (appKey.isEmpty()) {
            // NO APPKEY, UNABLE TO CONNECT TO SERVER
            if (mDevMode) Log.d(TAG, "You haven't set your application key...");
        }
        // NO INSTALL_ID
        else {
            long install_id = SolbedexSettingsManager.getInstance(mCtx).getInstallID();
            // A negative stored install ID is the "not installed" value. A successful install
            // saves the server's ID and starts tracking.
            if (install_id < 0) {
                // NO INSTALL_ID, LET'S CREATE NEW
                if (mDevMode) Log.d(TAG, "Install ID is not set");
                getInstallID(appKey, instanceId);
            } else {
                // INSTALL_ID EXISTS, LET'S INITITALIZE GPS AND BEACON
                if (mDevMode) Log.d(TAG, "Install ID is set");
                initTracking();
            }
        }
    }

    /**
     * Sets new next GPS update after the given time
     *
     * @param newTimeoutSeconds Time in seconds
     */
    public void setGPSUpdate(int newTimeoutSeconds) {
        if (mDevMode)
            Log.d(TAG, "Starting GPS update after " + newTimeoutSeconds + " sec");
        final Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, newTimeoutSeconds);
    }

    /**
     * Cancel next GPS update service
     */
    public void cancelGPSUpdate() {
        if (mDevMode) Log.d(TAG, "Cancelling GPS update");
    }


    /**
     * This function sends a broadcast to start beacon scanning.
     */
    public void startBeaconUpdate() {
        // The flag keeps repeated passes from broadcasting scan-start again and again.
        // mBeaconFirstScan is cleared so observations wait for a beacon update.
        if (!mBeaconScanning) {
            // TURN ON SIGNAL OF SCANNING
            mBeaconScanning = true;

            // TURN OFF BEACON FIRST SCAN
            mBeaconFirstScan = false;

            // DEVELOPER LOG
            if (mDevMode) Log.d(TAG, "Starting beacon update");

            SolbedexDataManager.getInstance().setScanning(true);

            Intent intent = new Intent();
            intent.setAction(SolbedexWorker.BEACON_SCAN);
            intent.putExtra("scanning", true);
            mCtx.sendBroadcast(intent);
        }
    }

    /**
     * Cancel next Beacon update service
     */
    public void cancelBeaconUpdate() {
        // Cancel acts only while scanning, and it re-arms mBeaconFirstScan so observations can
        // resume without beacon data.
        if (mBeaconScanning) {
            // TURN OFF SIGNAL OF SCANNING
            mBeaconScanning = false;

            // TUNR ON BEACON FIRST SCAN
            mBeaconFirstScan = true;

            // DEVELOPER LOG
            if (mDevMode) Log.d(TAG, "Cancelling beacon update");

            // CANCEL BEACON UPDATE SERVICE BY STOPPING IT
            mCtx.stopService(new Intent(mCtx, SolbedexBeaconManager.class));

            SolbedexDataManager.getInstance().setScanning(false);

            Intent intent = new Intent();
            intent.setAction(SolbedexWorker.BEACON_SCAN);
            intent.putExtra("scanning", false);
            mCtx.sendBroadcast(intent);
        }
    }

    /**
     * This function initializes Solbedex tracking routine and setting new GPS update
     */
    private void initTracking() {
        // DEVELOPER DETAILED LOG
        if (mDevMode) Log.d(TAG, "Initialising tracking services...");
        // SET IN GPS SERVICE THE NEXT GPS UPDATE
        setGPSUpdate(1);
    }

    /**
     * Sends POST request with InstanceID, Manufacturer,
     * Model, Memory, OS and OS Version to api/install and get an
     * Install ID to store it in SharedPreferenses
     */
    private void getInstallID(final String appKey, final String instanceId) {
        // DEVELOPER DETAILED LOG
        if (mDevMode) Log.d(TAG, "Getting Install ID...");

        if (UtilFunctions.checkInternetConnection(mCtx)) {
            // GET REQUEST TO SERVER
            IServerRequests server_request = mRetrofit.create(IServerRequests.class);
            if (mDevMode) {
                Log.d(TAG, "appKey:" + appKey);
                Log.d(TAG, "instanceId:" + instanceId);
                Log.d(TAG, "Build.MANUFACTURER:" + Build.MANUFACTURER);
                Log.d(TAG, "Build.MODEL:" + Build.MODEL);
                Log.d(TAG, "UtilFunctions.getTotalMemorySize(mCtx):" + UtilFunctions.getTotalMemorySize(mCtx));
                Log.d(TAG, "String.valueOf(Build.VERSION.SDK_INT):" + String.valueOf(Build.VERSION.SDK_INT));
            }
            Call<GetInstallIDResponse> result = server_request.getInstallId(
                    "/install",
                    new GetInstallIDRequest(
                            appKey,
                            instanceId,
                            Build.MANUFACTURER,
                            Build.MODEL,
                            UtilFunctions.getTotalMemorySize(mCtx),
                            "Android",
                            String.valueOf(Build.VERSION.SDK_INT)));

            // ENQUEUE ASYNC REQUEST
            if (mDevMode) Log.d(TAG, "Request:" + server_request);
            result.enqueue(new Callback<GetInstallIDResponse>() {
                @Override
                public void onResponse(Call<GetInstallIDResponse> call, Response<GetInstallIDResponse> response) {

                    // STATUS CODE IS 2XX
                    if (mDevMode) {
                        Log.d(TAG, "Response body:" + response);
                        Log.d(TAG, "Response.isSuccessful().:" + response.isSuccessful());
                    }
                    if (response.body() != null) {
                        // GETTING INSTALL ID SUCCEEDED
                        GetInstallIDResponse decodedResponse = response.body();

                        // DEVELOPER DETAILED LOG
                        if (mDevMode) {
                            Log.d(TAG, "Getting Install ID has succeeded!");
                            Log.d(TAG, "" + decodedResponse.getID());
                        }

                        // CLEAR ATTEMPTS
                        clearAttempts();

                        // SAVE INSTALL ID TO SETTINGS
                        SolbedexSettingsManager.getInstance(mCtx).setInstallID(decodedResponse.getID());

                        // INITIALIZE TRACKING
                        initTracking();
                    } else {
                        // 2XX BUT NOT RIGHT ANSWER
                        // GET INSTALL ID FAILED

                        // DEVELOPER DETAILED LOG
                        if (mDevMode) Log.d(TAG, "Wrong Install ID!");

                        // SEND ERROR AS AN EXCEPTION
                        ExceptionManager.sendException(mCtx, mRetrofit, new NullPointerException("responce.body is null"), new HashMap<String, String>());

                        /*
                         *  GET REQUEST TO SERVER AFTER RETRY INTERVAL AGAIN
                         */
                        final int retry_interval = getAttemptRetryInterval();
                        if (mDevMode) Log.d(TAG, "Getting Install ID after " + retry_interval + " seconds");
                        runAfterDelay(new Runnable() {
                            @Override
                            public void run() {
                                getInstallID(appKey, instanceId);
                            }
                        }, retry_interval * 1000);
                    }
                }

                @Override
                public void onFailure(Call<GetInstallIDResponse> call, Throwable t) {
                    // INTERNET LOSS ERROR
                    // GET INSTALL ID FAILED

                    // DEVELOPER DETAILED LOG
                    if (mDevMode) Log.d(TAG, "Getting Install ID has failed!");

                    final int retry_interval = getAttemptRetryInterval();
                    // DEVELOPER DETAILED LOG
                    if (mDevMode) Log.d(TAG, "Getting Install ID after " + retry_interval + " seconds");

                    // GET BACK AFTER RETRY INTERVAL
                    runAfterDelay(new Runnable() {
                        @Override
                        public void run() {
                            getInstallID(appKey, instanceId);
                        }
                    }, retry_interval * 1000);
                }
            });

            // ENQUEUE ASYNC REQUEST END

        } else {
            // NO INTERNET CONNECTION
            // GET INSTALL ID FAILED

            // DEVELOPER DETAILED LOG
            if (mDevMode) Log.d(TAG, "No internet connection!");

            final int retry_interval = getAttemptRetryInterval();
            // DEVELOPER DETAILED LOG
            if (mDevMode)
                Log.d(TAG, "Getting Install ID after " + retry_interval + " seconds");

            // GET BACK AFTER RETRY INTERVAL
            runAfterDelay(new Runnable() {
                @Override
                public void run() {
                    getInstallID(appKey, instanceId);
                }
            }, retry_interval * 1000);
        }
    }

    /**
     * Sends request with new InstanceID, Manufacturer,
     * Model, Memory, OS and OS Version to update the
     * existing install on the server
     */
    private void updateInstanceId(final String instanceId, final long installId) {
        // DEVELOPER DETAILED LOG
        if (mDevMode) Log.d(TAG, "Updating Instance ID...");

        if (UtilFunctions.checkInternetConnection(mCtx)) {
            // GET REQUEST TO SERVER
            IServerRequests server_request = mRetrofit.create(IServerRequests.class);
            Call<GetInstallIDResponse> result = server_request.updateInstanceId(
                    "/install/" + installId + "/",
                    new UpdateInstanceIDRequest(
                            instanceId,
                            Build.MANUFACTURER,
                            Build.MODEL,
                            UtilFunctions.getTotalMemorySize(mCtx),
                            "Android",
                            String.valueOf(Build.VERSION.SDK_INT)));

            // ENQUEUE ASYNC REQUEST
            result.enqueue(new Callback<GetInstallIDResponse>() {

                @Override
                public void onResponse(Call<GetInstallIDResponse> call, Response<GetInstallIDResponse> response) {
                    // STATUS CODE IS 2XX
                    if (response.body() != null) {
                        // 2XX AND RIGHT ANSWER
                        // UPDATING INSTANCE ID SUCCEEDED
                        GetInstallIDResponse decodedResponse = response.body();

                        // DEVELOPER DETAILED LOG
                        if (mDevMode) {
                            Log.d(TAG, "Updating Instance ID has succeeded!");
                            Log.d(TAG, "" + decodedResponse.getID());
                        }

                    } else {
                        // 2XX BUT NOT RIGHT ANSWER
                        // UPDATING INSTANCE ID FAILED

                        // DEVELOPER DETAILED LOG
                        if (mDevMode) Log.d(TAG, "Updating Instance ID has failed!");

                        // SEND ERROR AS AN EXCEPTION
                        ExceptionManager.sendException(mCtx, mRetrofit, new NullPointerException("responce.body is null"), new HashMap<String, String>());
                    }
                }

                @Override
                public void onFailure(Call<GetInstallIDResponse> call, Throwable t) {
                    // INTERNET LOSS ERROR
                    // UPDATING INSTANCE ID FAILED

                    // DEVELOPER DETAILED LOG
                    if (mDevMode) Log.d(TAG, "Updating Instance ID has failed!");
                }
            });

            // ENQUEUE ASYNC REQUEST END

        } else {
            // NO INTERNET CONNECTION

            // DEVELOPER DETAILED LOG
            if (mDevMode) Log.d(TAG, "No internet connection!");
        }
    }

    /**
     * Sends Get request to receive available locations around the current location
     */
    private void getFences(final Location location, final int radius) {
        // DEVELOPER DETAILED LOG
        if (mDevMode) Log.d(TAG, "Getting SolbeDex fences...");

        if (UtilFunctions.checkInternetConnection(mCtx) && location != null) {
            // GET REQUEST TO SERVER
            IServerRequests server_request = mRetrofit.create(IServerRequests.class);

            // CALL ENQUEUE FOR ASYNCHRONOUS REQUEST
            Call<LocationResponse[]> result = server_request.getLocations(
                    "/install/location",
                    SolbedexSettingsManager.getInstance(mCtx).getInstallID(),
                    location.getLatitude(),
                    location.getLongitude(),
                    radius);

            // ENQUEUE ASYNC REQUEST
            result.enqueue(new Callback<LocationResponse[]>() {

                @Override
                public void onResponse(Call<LocationResponse[]> call, Response<LocationResponse[]> response) {
                    // STATUS CODE IS 2XX
                    if (response.body() != null) {
                        // 2XX AND RIGHT ANSWER
                        // GETTING FENCES SUCCEEDED

                        // DEVELOPER DETAILED LOG
                        if (mDevMode) Log.d(TAG, "Getting fences has succeeded!");

                        // CLEAR ATTEMPTS
                        clearAttempts();

                        LocationResponse[] decodedResponse = response.body();

                        // SAVE FENCES
                        // PARSE EVENTS AND TYPES FROM RESPONSE ARRAY
                        ArrayList<SolbedexFence> fences = new ArrayList<SolbedexFence>();
                        ArrayList<SolbedexFenceView> fence_views = new ArrayList<SolbedexFenceView>();

                        WKTReader wkt = new WKTReader();
                        // GET GEOMETRY FROM LOCATION_DATA
                        String uuid = SolbedexSettingsManager.getInstance(mCtx).getUUID();
                        for (LocationResponse resp : decodedResponse) {
                            // SHOW EVERY EVENT REFERRING TO THIS UNIT
                            if (resp.getEvents().length > 0 && (resp.getUUID() == null || resp.getUUID().equals(uuid))) {

                                // DEVELOPER DETAILED LOGS
                                if (mDevMode) {
                                    Log.d(TAG, "-- " + resp.getName() + " --");
                                    Log.d(TAG, "    Type:            " + resp.getType());
                                    if (resp.getType().equals("beacon")) {
                                        Log.d(TAG, "    UUID:            " + resp.getUUID());
                                        Log.d(TAG, "    Major:           " + resp.getMajor());
                                        Log.d(TAG, "    Minor:           " + resp.getMinor());
                                        Log.d(TAG, "    Proximity:       " + resp.getProximity());
                                    } else if (resp.getType().equals("point")) {
                                        Log.d(TAG, "    Radius:          " + resp.getRadius());
                                    }
                                    Log.d(TAG, "    Inside:          " + resp.getInside());
                                    Log.d(TAG, "    Dwelled seconds: " + resp.getDwelledSeconds());
                                    Log.d(TAG, "    Events:          " + resp.getEvents().length);
                                }

                                // FENCE VARIABLE
                                SolbedexFence fence;

                                // GEOMETRY
                                Geometry location_shape = null;
                                try {
                                    if (resp.getLocation() != null) {
                                        // If the location text is null or unparseable,
                                        // location_shape stays null. That fence later gets
                                        // Double.MAX_VALUE from calculateDistance, and its view
                                        // has no points.
                                        location_shape = wkt.read(resp.getLocation());
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    Map<String, String> vars = new HashMap<String, String>();
                                    vars.put("resp.location", String.valueOf(resp.getLocation()));
                                    ExceptionManager.sendException(mCtx, mRetrofit, e, vars);
                                }

                                // FENCE EVENTS
                                List<SolbedexEvent> events = new ArrayList<SolbedexEvent>();

                                for (LocationEventData fence_event_item : resp.getEvents()) {
                                    // CREATE NEW FENCE EVENT
                                    SolbedexEvent event = new SolbedexEvent(
                                            fence_event_item.getID(),
                                            fence_event_item.getType(),
                                            fence_event_item.getDwellWindow(),
                                            fence_event_item.getCooldownPeriod(),
                                            fence_event_item.getCooldownCurrent(),
                                            (fence_event_item.getCooldownCurrent() < 0),
                                            (resp.getDwelledSeconds() >= fence_event_item.getDwellWindow()));
                                    // PUSH IT TO EVENTS LIST
                                    events.add(event);

                                    // DEBUG LOG
                                    Log.d(TAG, "        - id(" + event.getId() + ")"
                                            + " type(" + event.getType() + ")"
                                            + " dwell_window(" + event.getDwellWindow() + ")"
                                            + " cooldown_period(" + event.getCooldownPeriod() + ")"
                                            + " cooldown_current(" + event.getCooldownCurrent() + ")"
                                            + " active(" + event.getActive() + ")");
                                }

                                // NEW FENCE OBJECT CREATION
                                if (!resp.getType().equals("beacon")) {
                                    // NORMAL TYPE FENCE
                                    fence = new SolbedexFence(
                                            resp.getID(),
                                            resp.getName(),
                                            resp.getType(),
                                            location_shape,
                                            resp.getRadius(),
                                            resp.getTimeZone(),
                                            events,
                                            resp.getInside(),
                                            resp.getDwelledSeconds());

                                } else {
                                    // BEACON TYPE FENCE
                                    fence = new SolbedexFenceBeacon(
                                            resp.getID(),
                                            resp.getName(),
                                            resp.getType(),
                                            location_shape,
                                            resp.getRadius(),
                                            resp.getUUID(),
                                            resp.getMajor(),
                                            resp.getMinor(),
                                            resp.getProximity(),
                                            resp.getTimeZone(),
                                            events,
                                            resp.getInside(),
                                            resp.getDwelledSeconds());
                                }
                                fences.add(fence);

                                // FENCE VIEW CREATION
                                float radius;
                                // Beacon fences are drawn with the scan radius, not a server
                                // radius.
                                if (resp.getType().equals("beacon")) {
                                    radius = BEACON_SCAN_RADIUS;
                                } else {
                                    radius = resp.getRadius();
                                }

                                SolbedexFenceView fenceView = new SolbedexFenceView(
                                        resp.getName(),
                                        resp.getType(),
                                        radius,
                                        getLocationPointsForView(location_shape));

                                // PUSH FENCE VIEW TO LIST
                                fence_views.add(fenceView);
                            } else {
                                if (mDevMode) Log.d(TAG, "There is no events for this location");
                            }
                        }
                        // The fence array is replaced as a whole. Inside/dwell state in memory is
                        // rebuilt from the server's inside and dwelled values.
                        SolbedexDataManager.getInstance().setFences(fences.toArray(new SolbedexFence[fences.size()]));
                        SolbedexDataManager.getInstance().setFenceViews(fence_views);

                        // UPDATE MAPS BEFORE GPS UPDATE
                        Intent intent = new Intent();
                        intent.setAction(SolbedexWorker.NEW_FENCE_LIST);
                        intent.putParcelableArrayListExtra("fences", fence_views);
                        mCtx.sendBroadcast(intent);

                        // SET SIGNAL THAT GETTING FENCES IS FINE
                        setGPSUpdate(1);

                        // RESET UPDATE FENCES
                        mFenceUpdate = false;
                    } else {
                        // 2XX BUT NOT RIGHT ANSWER

                        // DEVELOPER DETAILED LOG
                        if (mDevMode) Log.d(TAG, "Getting fences has failed!");

                        /*
                         *  GET REQUEST TO SERVER AFTER RETRY INTERVAL AGAIN
                         */
                        final int retry_interval = getAttemptRetryInterval();
                        // DEVELOPER DETAILED LOG
                        if (mDevMode)
                            Log.d(TAG, "Getting fences after " + retry_interval + " seconds");

                        // GET BACK AFTER RETRY INTERVAL
                        runAfterDelay(new Runnable() {
                            @Override
                            public void run() {
                                // Retries read the initial location at run time, not the one
                                // passed in. If it has been cleared since, the null check sends
                                // the retry down the no-connection path and it is retried again
                                // later.
                                getFences(SolbedexDataManager.getInstance().getInitLocation(), GEO_RADIUS);
                            }
                        }, retry_interval * 1000);

                        // SEND ERROR AS AN EXCEPTION
                        ExceptionManager.sendException(mCtx, mRetrofit, new NullPointerException("responce.body is null"), new HashMap<String, String>());
                    }
                }

                @Override
                public void onFailure(Call<LocationResponse[]> call, Throwable t) {
                    // INTERNET LOSS ERROR

                    // DEVELOPER DETAILED LOG
                    if (mDevMode) Log.d(TAG, "Getting fences has failed!");

                    final int retry_interval = getAttemptRetryInterval();
                    // DEVELOPER DETAILED LOG
                    if (mDevMode) Log.d(TAG, "Getting fences after " + retry_interval + " seconds");

                    // GET BACK AFTER RETRY INTERVAL
                    runAfterDelay(new Runnable() {
                        @Override
                        public void run() {
                            getFences(SolbedexDataManager.getInstance().getInitLocation(), GEO_RADIUS);
                        }
                    }, retry_interval * 1000);
                }
            });

            // ENQUEUE ASYNC REQUEST END

        } else {
            // NO INTERNET CONNECTION

            // DEVELOPER DETAILED LOG
            if (mDevMode) Log.d(TAG, "No internet connection!");

            final int retry_interval = getAttemptRetryInterval();
            // DEVELOPER DETAILED LOG
            if (mDevMode) Log.d(TAG, "Getting fences after " + retry_interval + " seconds");

            // GET BACK AFTER RETRY INTERVAL
            runAfterDelay(new Runnable() {
                @Override
                public void run() {
                    getFences(SolbedexDataManager.getInstance().getInitLocation(), GEO_RADIUS);
                }
            }, retry_interval * 1000);
        }
    }

    /**
     * Runs a given runnable after the given delay, dropping any pending one
     *
     * @param runnable
     * @param milliseconds
     */
    private void runAfterDelay(Runnable runnable, long milliseconds) {
        // All pending retries are dropped first, so at most one retry of any kind is queued. The
        // install ID and fence retries replace each other.
        mRetryHandler.removeCallbacksAndMessages(null);
        mRetryHandler.postDelayed(runnable, milliseconds);
    }

    /**
     * Update fences right after setting new tags
     */
    private void updateFences() {
        mFenceUpdate = true;

        // Clearing the initial location makes the next location fix count as an init location,
        // which triggers a fence fetch.
        SolbedexDataManager.getInstance().setInitLocation(null);
        setGPSUpdate(MIN_INTERVAL);
        if (mDevMode)
            Log.d(TAG, "Updating fences after " + MIN_INTERVAL + "s");
    }

    /**
     * Handling all active fences and calculating distances, and checks if entered / exited
     */
    private void handleFences() {
        // handleFences is reached both from the receiver and from the dwell/beacon paths, so the
        // lock keeps one pass over the shared fence state at a time. It is a ReentrantLock, so a
        // nested call on the same thread does not deadlock.
        mLock.lock();
        try {
            // GET CURRENT LOCATION
            Location cur_location = SolbedexDataManager.getInstance().getCurrentLocation();
            Location prev_location = SolbedexDataManager.getInstance().getPreviousLocation();
            Geometry location_point = null;
            SolbedexFence[] fences = SolbedexDataManager.getInstance().getFences();
            ArrayList<SolbedexBeacon> beacons = SolbedexDataManager.getInstance().getBeacons();
            double min_dist = Double.MAX_VALUE;
            boolean event_triggered = false;
            boolean inside_fence = false;
            boolean inside_beacon_scan = false;
            boolean activity_recognition_use = false;
            String location_text = null;
            mMinDist = Double.MAX_VALUE;
            mLineCrossed = false;

            // DEVELOPER DETAILED LOG
            if (mDevMode) Log.d(TAG, "Handling fences...");

            // GET GEOMETRY FROM CURRENT LOCATION
            location_text = "POINT (" + String.valueOf(cur_location.getLongitude()) + " " + String.valueOf(cur_location.getLatitude()) + ")";
            WKTReader wkt = new WKTReader();
            try {
                location_point = wkt.read(location_text);
            } catch (ParseException e) {
                e.printStackTrace();
                Map<String, String> vars = new HashMap<String, String>();
                vars.put("location_text", location_text);
                ExceptionManager.sendException(mCtx, mRetrofit, e, vars);
            }

            // CHECK NULL LOCATION AND FENCES
            if (location_point != null && fences != null && fences.length != 0) {
                // FENCES ARE ALREADY RECEIVED FROM SOLBEDEX SERVER

                // CHECK FOR FENCE REGISTRATION RANGE
                // AND HANDLE EVENTS
                // GO THROUGH EVERY FENCE
                for (SolbedexFence fence : fences) {
                    // DEVELOPER DETAILED LOG
                    if (mDevMode) Log.d(TAG, "Fence - " + fence.getName());
                    if (mDevMode) Log.d(TAG, "    States:");
                    if (mDevMode) Log.d(TAG, "        Entered - " + fence.getInside());

                    // CHECK IF ANY EVENT IS ACTIVE
                    boolean active_events = false;
                    for (SolbedexEvent event : fence.getEvents()) {
                        if (mDevMode)
                            Log.d(TAG, "        Event - id(" + event.getId() + ") type(" + event.getType() + ") active(" + event.getActive() + ")");
                        if (event.getActive()) active_events = true;
                    }

                    if (!active_events) {
                        // NO ACTIVE EVENTS IN THIS FENCE
                        Log.d(TAG, "There are no active events for this fence! Skipping it...");
                    } else {
                        // DISTANCE TO THE CURRENT FENCE'S BORDER
                        double dist_fence_border = calculateDistance(fence.getLocation(), location_point);

                        if (fence.getType().equals("point") || fence.getType().equals("polygon")) {
                            if (fence.getType().equals("point")) {
                                // A point fence is stored as its centre, so subtracting the radius
                                // turns the distance to the centre into a distance to the circle.
                                // For example, 120 m to the centre with a 100 m radius gives +20,
                                // which is outside.
                                dist_fence_border -= fence.getRadius();
                            }

                            // DEVELOPER DETAILED LOG
                            if (mDevMode)
                                Log.d(TAG, "Distance to " + fence.getName() + " zone = " + dist_fence_border);

                            // LOCATION IS INSIDE OF THE FENCE
                            if (dist_fence_border <= 0) {
                                // DETERMINE IF THERE IS A ENTRY EVENT
                                if (!fence.getInside()) {
                                    event_triggered = true;

                                    // DEVELOPER LOG
                                    if (mDevMode)
                                        Log.d(TAG, "====== Triggered event: Entered " + fence.getName() + " ======");
                                } else {
                                    // This flag is set but not read anywhere later in this method.
                                    if (!fence.hasActiveDwellEvents())
                                        activity_recognition_use = true;
                                }

                                // DETERMINE IF THERE IS A DWELL EVENT
                                if (fence.getDwelled()) {
                                    event_triggered = true;
                                    if (mDevMode)
                                        Log.d(TAG, "====== Triggered event: Dwelled " + fence.getName() + " ======");
                                }

                                // The sign is dropped after inside/outside has been decided, so
                                // the minimum distance below is the distance to the nearest border
                                // in either direction.
                                inside_fence = true;

                                // SET DISTANCE FROM CURRENT LOCATION TO THE FENCE BORDER
                                dist_fence_border = Math.abs(dist_fence_border);
                            }
                            // LOCATION IS OUTSIDE OF THE FENCE
                            else {
                                // CHECK FOR OUT EVENT
                                if (fence.getInside() && (dist_fence_border - cur_location.getAccuracy() > 0)) {
                                    event_triggered = true;

                                    // DEVELOPER LOG
                                    if (mDevMode)
                                        Log.d(TAG, "====== Triggered event: Exited " + fence.getName() + " ======");
                                }
                            }
                        } else if (fence.getType().equals("line")) {
                            if (mDevMode)
                                Log.d(TAG, "Distance to " + fence.getName() + " zone = " + dist_fence_border);

                            Geometry line_path = null;
                            // A line fence is tested with the segment from the previous fix to the
                            // current one, so a crossing between two fixes is still detected. This
                            // needs a previous location to exist.
                            location_text = "LINESTRING (" + String.valueOf(prev_location.getLongitude()) + " " + String.valueOf(prev_location.getLatitude()) + ", "
                                    + String.valueOf(cur_location.getLongitude()) + " " + String.valueOf(cur_location.getLatitude()) + ")";

                            try {
                                line_path = wkt.read(location_text);
                            } catch (ParseException e) {
                                e.printStackTrace();
                                Map<String, String> vars = new HashMap<String, String>();
                                vars.put("line_path", location_text);
                                ExceptionManager.sendException(mCtx, mRetrofit, e, vars);
                            }

                            if (line_path != null) {
                                if (crossingLines(fence.getLocation(), line_path)) {
                                    event_triggered = true;

                                    // This flag makes the observation report the previous fix.
                                    // sendObservation then sends a second observation with the
                                    // current fix.
                                    mLineCrossed = true;

                                    // DEVELOPER LOG
                                    if (mDevMode)
                                        Log.d(TAG, "====== Triggered event: Crossing " + fence.getName() + " ======");
                                }
                            }
                        } else {
                            // FENCE USES BEACONS
                            SolbedexFenceBeacon beacon_fence = (SolbedexFenceBeacon) fence;
                            // DEVELOPER DETAILED LOG
                            if (mDevMode)
                                Log.d(TAG, "        Proximity: " + beacon_fence.getProximity());
                            // IF FENCE DISTANCE IS NEAR ESTIMATED TO BEACON
                            if (dist_fence_border < BEACON_SCAN_RADIUS && !inside_beacon_scan) {
                                inside_beacon_scan = true;
                            }

                            // GO THROUGH ALL BEACONS AROUND AND PICK UP SAME ONE
                            SolbedexBeacon foundBeacon = null;
                            if (beacons != null) {
                                for (SolbedexBeacon beacon : beacons) {
                                    // Beacons are matched by major and minor only. The first match
                                    // wins.
                                    if (beacon_fence.getMajor() == beacon.getMajor()
                                            && beacon_fence.getMinor() == beacon.getMinor()) {
                                        foundBeacon = beacon;
                                        break;
                                    }
                                }
                            }

                            if (foundBeacon != null) {
                                String proximity = foundBeacon.getProximity();
                                // Entry needs both a close enough proximity and the geometric
                                // distance within the scan radius. Failing either one while inside
                                // counts as an exit.
                                if (proximityLessOrEquals(proximity, beacon_fence.getProximity()) && dist_fence_border < BEACON_SCAN_RADIUS) {
                                    // CHECK FOR ENTRY EVENT
                                    if (!beacon_fence.getInside()) {
                                        event_triggered = true;
                                        if (mDevMode)
                                            Log.d(TAG, "====== Triggered event: Entered " + fence.getName() + "(" + beacon_fence.getProximity() + ") ======");
                                    }

                                    // CHECK FOR DWELL EVENT
                                    if (beacon_fence.getDwelled()) {
                                        event_triggered = true;
                                        if (mDevMode)
                                            Log.d(TAG, "====== Triggered event: Dwelled " + fence.getName() + "(" + beacon_fence.getProximity() + ") ======");
                                    }

                                    inside_fence = true;
                                } else {
                                    // CHECK FOR EXIT EVENT
                                    if (beacon_fence.getInside()) {
                                        event_triggered = true;

                                        // DEVELOPER LOG
                                        if (mDevMode)
                                            Log.d(TAG, "====== Triggered event: Exited " + fence.getName() + "(" + beacon_fence.getProximity() + ") ======");
                                    }
                                }
                            } else {
                                // BEACON IS GONE
                                if (beacon_fence.getInside()) {
                                    event_triggered = true;

                                    // DEVELOPER LOG
                                    if (mDevMode)
                                        Log.d(TAG, "====== Triggered event: Exited " + fence.getName() + "(" + beacon_fence.getProximity() + ") ======");
                                }
                            }
                        }
                        // This minimum includes inside fences, using their absolute distance to
                        // the border, and beacon fences. Skipped fences with no active events do
                        // not affect it.
                        if (dist_fence_border < min_dist) {
                            min_dist = dist_fence_border;
                        }
                    }
                }

                mMinDist = min_dist;

                // SEND DISTANCE TO MAIN ACTIVITY
                String distance;
                // Double.MAX_VALUE is the "no measurable fence" value, for example when every
                // fence was skipped or calculateDistance got a null geometry. Comparing against
                // half of it keeps that value from being shown as a huge number.
                if (mMinDist < Double.MAX_VALUE / 2)
                    distance = String.valueOf(Math.round(mMinDist));
                else
                    distance = "N/A";
                SolbedexDataManager.getInstance().setMinDistance(distance);
                SolbedexDataManager.getInstance().setInside(inside_fence);

                Intent intent = new Intent();
                intent.setAction(SolbedexWorker.NEW_DISTANCE);
                intent.putExtra("distance", distance);
                intent.putExtra("inside", inside_fence);
                mCtx.sendBroadcast(intent);

                // HANDLE BEACON
                if (inside_beacon_scan) {
                    startBeaconUpdate();
                } else {
                    cancelBeaconUpdate();
                }


                // IF THE EVENT HAS BEEN TRIGGERED CREATE OBSERVATION TO REMOTE SERVER
                if (event_triggered && mBeaconFirstScan) {
                    // BEACON DATA LIST
                    ArrayList<BeaconData> beacondata = new ArrayList<BeaconData>();

                    GPSData gpsdata;
                    // GPS DATA
                    if (!mLineCrossed) {
                        if (mDevMode)
                            Log.d(TAG, "Location: " + cur_location.getLatitude() + ", " + cur_location.getLongitude());
                        gpsdata = new GPSData(
                                cur_location.getLatitude(),
                                cur_location.getLongitude(),
                                cur_location.getAccuracy());
                    } else {
                        if (mDevMode)
                            Log.d(TAG, "Location: " + prev_location.getLatitude() + ", " + prev_location.getLongitude());
                        // After a line crossing, the fix before the crossing is reported.
                        // sendObservation follows up with the current fix.
                        gpsdata = new GPSData(
                                prev_location.getLatitude(),
                                prev_location.getLongitude(),
                                prev_location.getAccuracy());
                    }

                    // BEACON DATA
                    if (beacons != null) {
                        for (SolbedexBeacon beacon : beacons) {
                            // DEVELOPER DETAILED LOG
                            if (mDevMode)
                                Log.d(TAG, "Beacon: " + beacon.getUUID() +
                                        " - Major: " + beacon.getMajor() +
                                        " - Minor: " + beacon.getMinor() +
                                        " - Proximity: " + beacon.getProximity() +
                                        " - TxPower: " + beacon.getTxPower() +
                                        " - RSSI: " + beacon.getRSSI());

                            beacondata.add(new BeaconData(
                                    beacon.getUUID(),
                                    beacon.getMajor(),
                                    beacon.getMinor(),
                                    beacon.getProximity(),
                                    beacon.getTxPower(),
                                    beacon.getRSSI()));
                        }
                    }

                    // SENDING OBSERVATION WITH GPS AND BEACON DATA
                    Map<String, String> tags = SolbedexSettingsManager.getInstance(mCtx).getTags();
                    sendObservation(gpsdata, tags, beacondata.toArray(new BeaconData[beacondata.size()]));

                    // This return skips the interval calculation at the end. In this case,
                    // sendObservation's callbacks call calculateIntervalAndAccuracy instead. The
                    // finally block still releases the lock.
                    return;
                }
            } else {
                // THERE IS NO FENCES OR CURRENT LOCATION OR LOCATION_DATA
                cancelBeaconUpdate();
            }

            // In the idle state no next update is scheduled. setActivityStateMoving schedules one
            // when movement resumes.
            if (mActivityStateMoving) {
                calculateIntervalAndAccuracy();
            } else {
                if (mDevMode)
                    Log.d(TAG, "Device is idle too long, cancel GPS update");
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Sends observation data to remote server using Retrofit's sendObservation
     * method and handle activity on server's response
     */
    private void sendObservation(final GPSData gpsdata, final Map<String, String> tags, final BeaconData[] beacondata) {
        // DEVELOPER DETAILED LOG
        if (mDevMode) Log.d(TAG, "Sending observation to server...");

        // Without a connection the observation is dropped, not retried. Only the interval is
        // recalculated.
        if (UtilFunctions.checkInternetConnection(mCtx) && mRetrofit != null) {
            // GET REQUEST TO SERVER
            IServerRequests server_request = mRetrofit.create(IServerRequests.class);
            Call<ObservationResponse> result = server_request.sendObservation(
                    "/observation",
                    new ObservationRequest(gpsdata,
                            beacondata,
                            tags,
                            SolbedexSettingsManager.getInstance(mCtx).getInstallID()));

            // ENQUEUE ASYNC REQUEST
            result.enqueue(new Callback<ObservationResponse>() {

                @Override
                public void onResponse(Call<ObservationResponse> call, Response<ObservationResponse> response) {
                    // DEVELOPER DETAILED LOG
                    if (mDevMode) Log.d(TAG, "Observation was sent successfully!");

                    // DEVELOPER LOG REPORT SENT
                    if (mDevMode) {
                        // The report-sent broadcast is dev-mode only and fires for any HTTP
                        // response, including error codes.
                        Intent intent = new Intent();
                        intent.setAction(SolbedexWorker.REPORT_SENT);
                        mCtx.sendBroadcast(intent);
                    }

                    // A missing body is reported. Events stay unconfirmed, so they remain active
                    // and can be detected again.
                    if (response.body() != null) {
                        // REPORT SENT SUCCESSFULLY
                        ObservationResponse decodedResponse = response.body();

                        // DEVELOPER DETAILED LOG
                        if (mDevMode) Log.d(TAG, "" + decodedResponse.getID());
                        if (mDevMode) Log.d(TAG, "" + decodedResponse.getEvents());

                        if (decodedResponse.getEvents() != null) {
                            // MAP FROM THE RESPONSE OBJECT TO EVENT DATA OBJECT

                            for (EventData event : decodedResponse.getEvents()) {

                                // # PROCESSING EVENT #

                                // IS THERE ANY PROXIMITY

                                if (event.getProximity() != null) {
                                    // Server confirmations update fence state even during silence
                                    // time. Silence suppresses only the action broadcasts further
                                    // down.
                                    confirmEvent(event.getLocationID(), event.getEventType(), event.getProximity());
                                } else {
                                    confirmEvent(event.getLocationID(), event.getEventType());
                                }

                                // IS THERE ANY DATA
                                if (event.getData() != null) {
                                    if (mDevMode) Log.d(TAG, "" + event.getData());

                                    boolean silence = UtilFunctions.checkSilenceTime(mCtx);

                                    // SEND BROADCAST IF NOT IN SILENCE TIME
                                    if (!silence) {
                                        if (mDevMode) Log.d(TAG, "Silence time: NO");

                                        // GET DATA MAP AND PARSE IT
                                        Map<String, String> dataMap = event.getData();

                                        // GET RESERVED VARIABLES
                                        String title = dataMap.get("gm:msg:title");
                                        String body = dataMap.get("gm:msg:body");
                                        String url = dataMap.get("gm:msg:image_url");

                                        // REMOVE RESERVED ONES
                                        dataMap.remove("gm:msg:title");
                                        dataMap.remove("gm:msg:body");
                                        dataMap.remove("gm:msg:image_url");

                                        // CREATE METADATA CLASSES
                                        SolbedexActionBasic actionBasic = new SolbedexActionBasic(title, body, url);
                                        SolbedexActionData actionData = new SolbedexActionData(dataMap);

                                        // SEND BROADCAST IF THERE IS A METADATA
                                        if (dataMap.size() > 0) {
                                            Intent intent = new Intent();
                                            intent.setAction("SolbedexActionData");
                                            intent.putExtra("SolbedexActionDataContent", actionData);
                                            mCtx.sendBroadcast(intent);
                                        }


                                        // SEND BROADCAST ALSO IF THERE IS A TITLE AND BODY
                                        if (title != null && body != null) {
                                            Intent intent = new Intent();
                                            intent.setAction("SolbedexActionBasic");
                                            intent.putExtra("SolbedexActionBasicContent", actionBasic);
                                            mCtx.sendBroadcast(intent);
                                        }

                                    } else {
                                        // IN SILENCE TIME, DO NOT SEND BROADCAST
                                        if (mDevMode)
                                            Log.d(TAG, "Silence time: YES (ignoring messages)");
                                    }
                                }
                            }
                        }
                    } else {
                        // NO RESPONSE BODY

                        // SEND ERROR AS AN EXCEPTION
                        ExceptionManager.sendException(mCtx, mRetrofit, new NullPointerException("responce.body is null"), new HashMap<String, String>());
                    }
                    if (!mLineCrossed) {
                        calculateIntervalAndAccuracy();
                    } else {
                        // The flag is cleared before the follow-up send, so the second
                        // observation's response goes to calculateIntervalAndAccuracy instead of
                        // sending again.
                        mLineCrossed = false;

                        // SEND A SECOND OBSERVATION WITH THE CURRENT LOCATION AFTER A LINE CROSSING
                        Location cur_location = SolbedexDataManager.getInstance().getCurrentLocation();
                        GPSData gpsdata = new GPSData(
                                cur_location.getLatitude(),
                                cur_location.getLongitude(),
                                cur_location.getAccuracy());

                        // The follow-up reuses the tags and beacon data from the first observation
                        // and reports only the current location.
                        sendObservation(gpsdata, tags, beacondata);
                    }
                }

                @Override
                public void onFailure(Call<ObservationResponse> call, Throwable t) {
                    // REQUEST FAILED (INTERNET LOSS)
                    // DEVELOPER DETAILED LOG
                    if (mDevMode) Log.d(TAG, "Observation wasn't sent!");

                    // Even when the send fails, the next update is still scheduled.
                    calculateIntervalAndAccuracy();
                }
            });

            // ENQUEUE ASYNC REQUEST END

        } else {
            // NO INTERNET CONNECTION

            // DEVELOPER DETAILED LOG
            if (mDevMode) Log.d(TAG, "No internet connection!");

            calculateIntervalAndAccuracy();
        }
    }

    /**
     * Calculate next delay time, based on algorithm
     */
    private void calculateIntervalAndAccuracy() {
        // Each location is used at most once for interval calculation. Several paths (no event,
        // observation response, observation failure, no connection) can call this method for the
        // same fix, and only the first call does any work.
        if (mLocationUpdated) {
            mLocationUpdated = false;
            Location init_location = SolbedexDataManager.getInstance().getInitLocation();
            Location location = SolbedexDataManager.getInstance().getCurrentLocation();
            // This needs both the initial and current locations to be set. The receiver checks
            // that before calling handleFences, but updateFences() and the out-of-zone branch
            // below clear the initial location.
            float distance_to_init = init_location.distanceTo(location);
            // DISTANCE FORMULA: distance = speed * time
            // SPEED FORMULA: speed = distance / time
            // AVR SPEED FORMULA: avr_speed = (speed_previous + speed_current) / 2
            // WE KNOW THAT TIME IS DISTANCE TO BORDER / SPEED
            // SO TIME FORMULA: time = mMinDist / ((speed_previous + speed_current) / 2)
            float speed = location.getSpeed();
            float gpsAccuracy = location.getAccuracy();
            // DEVelOPER DETAILED LOG
            if (mDevMode) Log.d(TAG, "Speed         = " + speed + "m/s");

            // CALCULATING AVERAGE SPEED
            mAverageSpeed = (mAverageSpeed + speed) / 2;
            // The epsilon keeps the average above zero before the division below. The MIN_SPEED
            // floor then bounds the division result for near-zero speeds.
            mAverageSpeed += SPEED_EPSILON;

            if (mAverageSpeed < MIN_SPEED) {
                mAverageSpeed = MIN_SPEED;
            }

            // DEVElOPER DETAILED LOG
            if (mDevMode) Log.d(TAG, "Avr Speed     = " + mAverageSpeed + "m/s");


            // CHECK: If mAverageSpeed is not a positive finite value, send exception
            if (!(mAverageSpeed > 0 && mAverageSpeed <= Float.MAX_VALUE)) {
                Map<String, String> vars = new HashMap<String, String>();
                vars.put("speed", String.valueOf(speed));
                vars.put("mAverageSpeed", String.valueOf(mAverageSpeed));
                ExceptionManager.sendException(mCtx, mRetrofit, new NullPointerException("Calculating avg speed returned an error"), vars);

                mAverageSpeed = MIN_SPEED;
            }

            // SECONDS TO POINT
            if (mDevMode) {
                if (mMinDist < Double.MAX_VALUE / 2) {
                    Log.d(TAG, "Min Dist      = " + mMinDist + "m");
                } else {
                    Log.d(TAG, "Min Dist      = N/A");
                }
            }
            // The next update is set at half the time needed to reach the nearest border at the
            // average speed, so the device is checked before it can cross. For example, 280 m at
            // 28 m/s gives 10 s, halved to 5 s. When no fence distance was found, mMinDist is
            // Double.MAX_VALUE: the float cast gives Infinity, Math.round returns
            // Integer.MAX_VALUE, and the MAX_INTERVAL clamp below brings it down to 600.
            int interval = Math.round((float) (mMinDist / mAverageSpeed) / 2);
            // DEVELOPER DETAILED LOG
            if (mDevMode) Log.d(TAG, "Interval(sp)  = " + interval);

            // SET INTERVAL TO NEXT DWELL EVENT BEFORE
            int dwell_time = getTimeBeforeDwell();
            // Dwell and cooldown deadlines take priority over the speed estimate, so a pending
            // dwell or cooldown event is re-checked on time. The MIN/MAX clamps are applied after
            // these limits.
            if (interval > dwell_time) interval = dwell_time;
            // DEVELOPER DETAILED LOG
            if (mDevMode) Log.d(TAG, "Interval(dw)  = " + interval);

            // SET INTERVAL TO NEXT COOLDOWN PASS BEFORE
            int cooldown_time = getTimeBeforeCooldownPass();
            if (interval > cooldown_time) interval = cooldown_time;
            // DEVELOPER DETAILED LOG
            if (mDevMode) Log.d(TAG, "Interval(cd)  = " + interval);

            // EXTREMES
            if (interval > MAX_INTERVAL) {
                if (mDevMode)
                    Log.d(TAG, "Interval is too long. Set to MAX_INTERVAL = " + MAX_INTERVAL);
                interval = MAX_INTERVAL;
            }
            if (interval < MIN_INTERVAL) {
                if (mDevMode)
                    Log.d(TAG, "Interval is too short. Set to MIN_INTERVAL = " + MIN_INTERVAL);
                interval = MIN_INTERVAL;
            }

            // HIGH ACCURACY CHECK (1 = BALANCED POWER, 2 = HIGH ACCURACY)
            int accuracy;
            // DEVELOPER DETAILED LOG
            if (mDevMode) Log.d(TAG, "GPS Accuracy      = " + gpsAccuracy + "m");
            // Near a border (under 50 m), high accuracy is requested once. If the next fix near
            // the border is still worse than 30 m, the code drops back to balanced power and stays
            // there until the device leaves the near-border zone. Leaving that zone resets
            // mHighAccuracyTried.
            if (mMinDist < NEAR_BORDER_DISTANCE) {
                if (gpsAccuracy > GPS_ACCURACY_OUTDOOR && mHighAccuracyTried) {
                    // DEVELOPER DETAILED LOG
                    if (mDevMode) Log.d(TAG, "Accuracy Mode     = BALANCED_POWER");

                    // SAVE GPS PRIORITY IN SETTINGS
                    SolbedexSettingsManager.getInstance(mCtx).setGPSPriority(1);
                    accuracy = 1;
                } else {
                    // DEVELOPER DETAILED LOG
                    if (mDevMode) Log.d(TAG, "Accuracy Mode     = HIGH_ACCURACY");

                    // SAVE GPS PRIORITY IN SETTINGS
                    SolbedexSettingsManager.getInstance(mCtx).setGPSPriority(2);
                    accuracy = 2;
                    mHighAccuracyTried = true;
                }
            } else {
                // DEVELOPER DETAILED LOG
                if (mDevMode) Log.d(TAG, "Accuracy Mode      = BALANCED_POWER");

                // SAVE GPS PRIORITY IN SETTINGS
                SolbedexSettingsManager.getInstance(mCtx).setGPSPriority(1);
                accuracy = 1;
                mHighAccuracyTried = false;
            }

            // USER HAS MOVED FAR FROM THE INITIAL LOCATION
            if (distance_to_init > OUT_ZONE_RADIUS) {
                SolbedexDataManager.getInstance().setInitLocation(null);
                interval = MIN_INTERVAL;
                if (mDevMode)
                    Log.d(TAG, "Updating fences after " + interval + "s");
            }

            mInterval = interval;
            // While a forced fence refresh is pending, the calculated interval is stored but not
            // scheduled. This keeps the shorter MIN_INTERVAL update set by updateFences() in
            // place. getFences resets the flag on success.
            if (!mFenceUpdate) {
                // SET NEXT GPS UPDATE WITH CALCULATED TIME
                setGPSUpdate(interval);
            }

            // These interval diagnostics are broadcast only in dev mode.
            if (mDevMode) {
                Intent intent = new Intent();
                intent.setAction(SolbedexWorker.NEW_INTERVAL);
                intent.putExtra("interval", interval);
                intent.putExtra("avgspeed", mAverageSpeed);
                intent.putExtra("speed", speed);
                intent.putExtra("gpsaccuracy", gpsAccuracy);
                intent.putExtra("accuracy", accuracy);
                mCtx.sendBroadcast(intent);
            }
        }
    }

    /**
     * Crossing border lines
     */
    private boolean crossingLines(Geometry geometry1, Geometry geometry2) {
        return geometry1.intersects(geometry2);
    }

    /**
     * Function to get points for a fence view to show on map with Polyline and Polygon views
     *
     * @param location_shape
     * @return
     */
    private List<SolbedexGeometryItem> getLocationPointsForView(Geometry location_shape) {
        List<SolbedexGeometryItem> geometry_list = new ArrayList<SolbedexGeometryItem>();

        if (location_shape != null) {

            // GET ALL GEOMETRIES
            int num_geometries = location_shape.getNumGeometries();
            // Each sub-geometry becomes its own indexed item, so multi-part shapes keep their
            // parts separate.
            for (int i = 0; i < num_geometries; i++) {
                List<Location> points = new ArrayList<Location>();
                // GET SUBGEOMETRY
                Geometry subgeometry = location_shape.getGeometryN(i);
                // GET COORDINATES OF POINTS
                Coordinate[] coordinates = CoordinateArrays.removeRepeatedPoints(subgeometry.getCoordinates());
                // GET LOCATIONS OF THE POLYGON
                for (Coordinate coordinate : coordinates) {
                    // CREATE LOCATION OBJECT
                    Location location = new Location(String.valueOf(coordinate.y) + "," + String.valueOf(coordinate.x));
                    location.setLatitude(coordinate.y);
                    location.setLongitude(coordinate.x);
                    // ADD LOCATION TO THE LIST
                    points.add(location);
                }
                // CREATE PARCELABLE OBJECT
                SolbedexGeometryItem geometry_item = new SolbedexGeometryItem(i, points);
                // ADD TO THE LIST OF GEOMETRIES
                geometry_list.add(geometry_item);
            }
        }

        return geometry_list;
    }

    /**
     * Count difference between two geometries
     * @param geometry1
     * @param geometry2
     * @return distance
     */
    private double calculateDistance(Geometry geometry1, Geometry geometry2) {
        // RESULTING DISTANCE (-) MEANS INSIDE, (+) MEANS OUTWATER OF THE BORDERS
        double distance = Double.MAX_VALUE;

        if (geometry1 != null && geometry2 != null) {
            // NORMALIZE COORDINATES INTO THE -180..180 RANGE
            for (int i = 0; i < geometry1.getCoordinates().length; i++) {
                // Each coordinate is wrapped by 360 degrees into -180..180. For example, 190
                // becomes -170 and -200 becomes 160. The same rule is also applied to y
                // (latitude).
                if (geometry1.getCoordinates()[i].x > 180) {
                    geometry1.getCoordinates()[i].x = geometry1.getCoordinates()[i].x - 360;
                }
                if (geometry1.getCoordinates()[i].y > 180) {
                    geometry1.getCoordinates()[i].y = geometry1.getCoordinates()[i].y - 360;
                }
                if (geometry1.getCoordinates()[i].x < -180) {
                    geometry1.getCoordinates()[i].x = geometry1.getCoordinates()[i].x + 360;
                }
                if (geometry1.getCoordinates()[i].y < -180) {
                    geometry1.getCoordinates()[i].y = geometry1.getCoordinates()[i].y + 360;
                }
            }

            // The distance is measured from the nearest point on the fence geometry to the
            // location's own coordinate.
            Coordinate coord1 = SolbedexDistanceOp.nearestPoints(geometry1, geometry2)[0];
            Coordinate coord2 = geometry2.getCoordinate();
            boolean inside = SolbedexDistanceOp.isInside(geometry1, geometry2);
            // Haversine formula for calculation of distance
            final double d2r = Math.PI / 180;

            // This is the haversine great-circle distance on a sphere of radius 6378137 m. For
            // example, 0.001° of latitude gives about 111 m.
            double dlong = (coord2.x - coord1.x) * d2r;
            double dlat = (coord2.y - coord1.y) * d2r;
            double a = Math.pow(Math.sin(dlat / 2.0), 2) + Math.cos(coord1.y * d2r) * Math.cos(coord2.y * d2r) * Math.pow(Math.sin(dlong / 2.0), 2);
            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
            distance = EARTH_RADIUS * c;
            // A negative result means inside. Callers treat a result of 0 or below as inside.
            if (inside) distance = -distance;

        } else {
            Map<String, String> vars = new HashMap<String, String>();
            if (geometry1 == null) vars.put("geometry1", "null");
            if (geometry2 == null) vars.put("geometry2", "null");
            ExceptionManager.sendException(mCtx, mRetrofit, new NullPointerException("Calculating distance returned an error"), vars);
        }

        // When either geometry is null, Double.MAX_VALUE is returned after the error report.
        // Callers then see the location as far outside.
        return distance;
    }

    /**
     * This function is only confirming that event state has changed
     * after receiving feedback from the server.
     * Instead of changing event state instantly right after we sent
     * our data, we first change it with server response to check which
     * event has been sent first, since we can send 2 or more simultaneous requests
     */
    void confirmEvent(long id, String etype) {
        SolbedexFence[] fences = SolbedexDataManager.getInstance().getFences();
        if (fences != null) {
            for (SolbedexFence fence : fences) {
                // FIND THAT FENCE
                if (fence.getId() == id) {
                    // CHANGE CERTAIN STATE
                    switch (etype) {
                        // CHANGE ENTERED STATE
                        case "entry":
                            fence.setInside(true);

                            Intent intent_enter = new Intent();
                            intent_enter.setAction("SolbedexEventEnter");
                            //noinspection ConstantConditions
                            intent_enter.putExtra("SolbedexLocationName", fence.getName());
                            mCtx.sendBroadcast(intent_enter);
                            break;
                        // CHANGE EXITED STATE
                        case "exit":
                            fence.setInside(false);

                            Intent intent_exit = new Intent();
                            intent_exit.setAction("SolbedexEventExit");
                            //noinspection ConstantConditions
                            intent_exit.putExtra("SolbedexLocationName", fence.getName());
                            mCtx.sendBroadcast(intent_exit);
                            break;
                        // SET DWELLED TO FALSE AND SET INSIDE TO TRUE
                        case "dwell":
                            // A dwell confirmation also marks the fence as inside, in case the
                            // entry was never confirmed.
                            fence.setDwelled(false);
                            fence.setInside(true);

                            Intent intent_dwell = new Intent();
                            intent_dwell.setAction("SolbedexEventDwell");
                            //noinspection ConstantConditions
                            intent_dwell.putExtra("SolbedexLocationName", fence.getName());
                            mCtx.sendBroadcast(intent_dwell);
                            break;
                        // SEND BROADCAST FOR BUSINESS PROCESS CROSSING
                        case "crossing":

                            Intent intent_crossing = new Intent();
                            intent_crossing.setAction("SolbedexEventCross");
                            //noinspection ConstantConditions
                            intent_crossing.putExtra("SolbedexLocationName", fence.getName());
                            mCtx.sendBroadcast(intent_crossing);
                            break;
                    }

                    // Every event of the confirmed type on this fence is deactivated. handleFences
                    // skips fences with no active events, so this stops repeats until something
                    // reactivates them.
                    confirmEventType(fence, etype);

                    // Fence IDs are assumed unique, and only the first match is updated.
                    return;
                }
            }
        }
    }

    void confirmEvent(long id, String etype, String proximity) {
        SolbedexFence[] fences = SolbedexDataManager.getInstance().getFences();
        if (fences != null) {
            for (SolbedexFence fence : fences) {
                if (fence.getId() == id) {
                    // A proximity on a fence that is not a beacon fence is ignored here.
                    if (fence.getType().equals("beacon")) {
                        SolbedexFenceBeacon beacon_fence = (SolbedexFenceBeacon) fence;
                        // A beacon event applies only when the server's proximity equals the
                        // fence's configured proximity. Otherwise no state changes and no
                        // broadcast is sent.
                        if (beacon_fence.getProximity().equals(proximity)) {
                            switch (etype) {
                                // CHANGE ENTERED STATE
                                case "entry":
                                    beacon_fence.setInside(true);

                                    Intent intent_enter = new Intent();
                                    intent_enter.setAction("SolbedexEventEnter");
                                    intent_enter.putExtra("SolbedexLocationName", fence.getName() + "(" + beacon_fence.getProximity() + ")");
                                    mCtx.sendBroadcast(intent_enter);
                                    break;
                                // CHANGE EXITED STATE
                                case "exit":
                                    beacon_fence.setInside(false);

                                    Intent intent_exit = new Intent();
                                    intent_exit.setAction("SolbedexEventExit");
                                    intent_exit.putExtra("SolbedexLocationName", fence.getName() + "(" + beacon_fence.getProximity() + ")");
                                    mCtx.sendBroadcast(intent_exit);
                                    break;
                                // SET DWELLED TO FALSE AND SET INSIDE TO TRUE
                                case "dwell":
                                    beacon_fence.setDwelled(false);
                                    beacon_fence.setInside(true);

                                    Intent intent_dwell = new Intent();
                                    intent_dwell.setAction("SolbedexEventDwell");
                                    intent_dwell.putExtra("SolbedexLocationName", fence.getName() + "(" + beacon_fence.getProximity() + ")");
                                    mCtx.sendBroadcast(intent_dwell);
                                    break;
                                default:
                                    break;
                            }

                            confirmEventType(fence, etype);

                            return;
                        }
                    }
                }
            }
        }
    }

    void confirmEventType(SolbedexFence fence, String etype) {
        // CHANGE CERTAIN EVENT STATES
        for (SolbedexEvent event : fence.getEvents()) {
            if (event.getType().equals(etype)) {
                // SET STATE INACTIVE!
                event.setActive(false);
            }
        }
    }

    /**
     * Get minimal time in seconds before next dwell event will happen
     *
     * @return minimal time in seconds before any dwell happen
     */
    private int getTimeBeforeDwell() {
        SolbedexFence[] fences = SolbedexDataManager.getInstance().getFences();
        int minTime = Integer.MAX_VALUE;
        int curTime;
        if (fences != null) {
            for (SolbedexFence fence : fences) {
                // CHECK IF THERE IS ANY DWELL AVAILABLE TIME
                if (fence.getInside() && fence.getEvents() != null) {
                    for (SolbedexEvent event : fence.getEvents()) {
                        if (event.getType().equals("dwell") && !event.getDwelled() && event.getActive()) {
                            // This is the seconds still needed to reach the dwell window. For
                            // example, a window of 300 with 120 already dwelled gives 180.
                            curTime = event.getDwellWindow() - fence.getDwelledSeconds();
                            // SELECT MINIMAL TIME
                            if (curTime < minTime) {
                                minTime = curTime;
                            }
                        }
                    }
                }
            }
        }
        // If a dwell window has already passed, the difference is negative. Flooring it to 0 makes
        // the caller fall back to MIN_INTERVAL. With no dwell events pending, Integer.MAX_VALUE is
        // returned and does not limit the interval.
        if (minTime < 0) minTime = 0;
        return minTime;
    }

    /**
     * Get minimal time before leaving cooldown for enter/exit/crossing
     *
     * @return minimal time in seconds before any cooldown event happen
     */
    private int getTimeBeforeCooldownPass() {
        SolbedexFence[] fences = SolbedexDataManager.getInstance().getFences();
        int minTime = Integer.MAX_VALUE;
        int curTime;
        if (fences != null) {
            for (SolbedexFence fence : fences) {
                // CHECK IF THERE IS ANY ANY EVENT IN COOLDOWN
                if (fence.getEvents() != null) {
                    for (SolbedexEvent event : fence.getEvents()) {
                        // A negative cooldown counter means the event is not cooling down. This
                        // matches how events are built in getFences, where cooldownCurrent < 0
                        // sets the event active.
                        if (event.getCooldownCurrent() >= 0) {
                            curTime = event.getCooldownPeriod() - event.getCooldownCurrent();
                            // SELECT MINIMAL TIME
                            if (curTime < minTime) {
                                minTime = curTime;
                            }
                        }
                    }
                }
            }
        }
        // An overdue cooldown (current past period) gives a negative remainder. It is floored to
        // 0, so the result is then MIN_INTERVAL.
        if (minTime < 0) minTime = 0;
        // MIN_INTERVAL is added only when some event is actually in cooldown, which leaves
        // Integer.MAX_VALUE as the "nothing pending" value. For example, period 60 and current 50
        // gives 10 + 5 = 15 s, so the next update lands just after the cooldown ends.
        if (minTime < Integer.MAX_VALUE) minTime = minTime + MIN_INTERVAL;
        return minTime;
    }

    /**
     * If beacon proximity is outside of entered fence
     *
     * @return bool
     */
    private boolean proximityLessOrEquals(String proximity1, String proximity2) {
        Map<String, Integer> proxMap = new HashMap<String, Integer>();
        proxMap.put("immediate", 0);
        proxMap.put("near", 1);
        proxMap.put("far", 2);
        proxMap.put("unknown", 3);

        // The order is immediate < near < far < unknown. A proximity string not in this map
        // unboxes a null and throws NullPointerException.
        if (proxMap.get(proximity1) <= proxMap.get(proximity2)) {
            return true;
        } else {
            return false;
        }
    }

    private int getAttemptRetryInterval() {
        // Capping at 3 keeps the index within RETRY_INTERVALS. The first call after a reset moves
        // mAttempt from 0 to 1, so index 0 (30 s) is never skipped.
        if (mAttempt < 3) mAttempt++;
        // mAttempt climbs by one per call and stops at 3, so successive retries wait 30, then 180,
        // then 1800 seconds and stay at 1800 until clearAttempts() runs. The counter is shared by
        // the install ID and fence retry paths, so a failure in one raises the delay for the
        // other.
        return RETRY_INTERVALS[mAttempt - 1];
    }

    private void clearAttempts() {
        // This runs only after a successful install ID or fence response, so the next failure
        // starts again at the shortest retry interval.
        mAttempt = 0;
    }

    private void setActivityStateIdle() {
        mActivityStateMoving = false;
    }

    private void setActivityStateMoving() {
        if (mDevMode) Log.d(TAG, "Device starts moving, start GPS update");
        mActivityStateMoving = true;
        setGPSUpdate(1);
    }
}
