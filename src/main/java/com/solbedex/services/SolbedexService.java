/*
 * Runs a long-lived Android service that tracks the device against server-defined geofences and
 * reports events to the server. On start it registers the device over REST to get an install ID,
 * retrying with back-off, and then drives a loop. In that loop an AlarmManager alarm wakes
 * SolbedexGPSManager, which answers with location broadcasts; the receiver either downloads fences
 * around an init location or runs handleFences on each usable location. handleFences measures
 * every fence with active events, decides entry, exit, dwell, crossing and beacon proximity,
 * toggles beacon scanning and activity recognition, then sends an observation or schedules the
 * next alarm. Server replies confirm events, flip fence state and become app broadcasts, while
 * calculateIntervalAndAccuracy picks the next delay and GPS priority; state is shared through the
 * SolbedexDataManager and SolbedexSettingsManager singletons.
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
 * Implements the activity listener so that ActivityRecognitionManager can pause and resume the GPS
 * alarm loop through onActivityStateChanged.
 */
public class SolbedexService extends Service implements ActivityRecognitionManager.ActivityStateListener
{
    private static final String TAG = "SolbedexService";

    /**
     * Actions of broadcasts this service sends: distance and inside state after each fence pass,
     * the chosen interval (dev mode only), a new fence list, an observation reply (dev mode only)
     * and beacon scanning turning on or off.
     */
    public static final String NEW_DISTANCE = "SOLBEDEX_NEW_DISTANCE";
    public static final String NEW_INTERVAL = "SOLBEDEX_NEW_INTERVAL";
    public static final String NEW_FENCE_LIST = "SOLBEDEX_NEW_FENCE_LIST";
    public static final String REPORT_SENT = "SOLBEDEX_REPORT_SENT";
    public static final String BEACON_SCAN = "SOLBEDEX_BEACON_SCAN";

    /**
     * Actions the service's own receiver listens for: one pushes the stored instance ID to the
     * server, the other forces a fence reload.
     */
    public static final String NEW_INSTANCE_ID = "SOLBEDEX_NEW_INSTANCE_ID";
    public static final String UPDATE_FENCES = "SOLBEDEX_UPDATE_FENCES";

    /**
     * Static, so it lives as long as the process rather than one service instance; the first
     * onStartCommand sets it, every later start command returns before repeating the setup, and
     * onDestroy clears it so a later start tracks again.
     */
    private static boolean IS_RUNNING = false;

    // The backend's base URL; the system property points runs and tests at another server.
    private final String URL = System.getProperty("solbedex.server.url", "https://api.fencing-service.example");

    private final int GEO_RADIUS = 10000; // 10km
    private final int OUT_ZONE_RADIUS = 1000; // 1km

    /**
     * Back-off steps for install ID and fence requests, indexed by mAttempt minus one; after three
     * failed attempts every further retry waits the last value.
     */
    private final int[] RETRY_INTERVALS = {30, 180, 1800};  // 30sec, 3min, 30min
    /**
     * Bounds applied to every computed alarm delay in calculateIntervalAndAccuracy; MIN_INTERVAL
     * is also the delay used whenever fences must be reloaded.
     */
    private final int MIN_INTERVAL = 5; // 5sec
    private final int MAX_INTERVAL = 600; // 600sec

    /**
     * A beacon fence closer than this turns beacon scanning on, and the same value is the radius
     * given to beacon fence views.
     */
    private final int BEACON_SCAN_RADIUS = 150; // 150m

    /**
     * Starting value of the running average speed; a high start makes the first computed intervals
     * short until real speeds pull the average down.
     */
    private final float INITIAL_SPEED = 28.0f; // m/s (100 km/h)
    private final float MIN_SPEED = 0.5f; // m/s
    /**
     * Added after each averaging step; together with the MIN_SPEED floor it keeps the divisor of
     * the interval formula above zero.
     */
    private final float SPEED_EPSILON = 0.0001f;

    private final double EARTH_RADIUS = 6378137;

    /**
     * Below this distance to the nearest fence border the next location asks for high-accuracy
     * GPS; GPS_ACCURACY_OUTDOOR is the reported accuracy above which a high-accuracy attempt
     * counts as not helping.
     */
    private final int NEAR_BORDER_DISTANCE = 50; // m
    private final int GPS_ACCURACY_OUTDOOR = 30; // m

    /**
     * Compared with a strict less-than, so a location reporting exactly 200 m accuracy is dropped
     * as well.
     */
    private final int MIN_ACCURACY = 200; // m (Do not handle GPS info if accuracy is worse)

    /**
     * Set on each accepted current-location broadcast and cleared by calculateIntervalAndAccuracy,
     * so interval work runs once per location even when beacon updates re-run handleFences.
     */
    private boolean mLocationUpdated = true;
    /**
     * mBeaconScanning mirrors whether SolbedexBeaconManager has been started; mBeaconFirstScan is
     * false from the moment scanning starts until the first beacon broadcast arrives, and
     * handleFences holds back observations while it is false.
     */
    private boolean mBeaconScanning = false;
    private boolean mBeaconFirstScan = true;

    private boolean mDevMode = false;

    /**
     * Records that HIGH_ACCURACY was already requested near a border, letting a later near-border
     * reading fall back to balanced power if accuracy stayed poor.
     */
    private boolean mHighAccuracyTried = false;

    /**
     * Distance in metres from the latest location to the nearest fence border, Double.MAX_VALUE
     * when no fence was measured; feeds the interval and accuracy choice.
     */
    private double mMinDist;
    private float mAverageSpeed = INITIAL_SPEED;
    /**
     * mLineCrossed makes sendObservation follow a crossing report with a second observation at the
     * current position; mFenceUpdate, while true, stops calculateIntervalAndAccuracy from
     * replacing the fence-reload alarm.
     */
    private boolean mLineCrossed = false;
    private boolean mFenceUpdate = false;

    /**
     * Last delay chosen by calculateIntervalAndAccuracy, reused to re-arm the alarm when a
     * location is rejected or not yet available.
     */
    private int mInterval = MIN_INTERVAL;

    /**
     * Shared by install ID and fence retries, so failures of either push the other further along
     * the back-off.
     */
    private int mAttempt = 0;

    /**
     * False after activity recognition reports idle; while false, no new GPS alarm is set until
     * the device moves again.
     */
    private boolean mActivityStateMoving = true;

    private Context mCtx;

    private Timer mDwellTimer;
    /**
     * mGPSUpdateIntent is the broadcast to SolbedexGPSManager that each alarm fires; reusing the
     * same PendingIntent lets cancelGPSUpdate drop a pending alarm.
     */
    private AlarmManager mAlarmManager;
    private PendingIntent mGPSUpdateIntent;

    private TimerTask mDwellTask;
    /**
     * Main-looper handler holding at most one pending retry, see runAfterDelay.
     */
    private Handler mRetryHandler;

    public Retrofit mRetrofit;
    /**
     * Serialises handleFences runs triggered by location and beacon broadcasts.
     */
    private ReentrantLock mLock;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        mCtx = this;

        // Dev Mode
        mDevMode = SolbedexSettingsManager.getInstance(mCtx).getDevMode();
        if (mDevMode)
            Log.d(TAG, "Creating service...");
        if (mDevMode)
            Log.d(TAG, "Dev Mode is ON.");

        // Every service instance starts at priority 1, the balanced-power mode chosen by
        // calculateIntervalAndAccuracy when far from borders.
        SolbedexSettingsManager.getInstance(mCtx).setGPSPriority(1);

        // Init Manager
        SolbedexDataManager.getInstance();

        // Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent, so each
        // setGPSUpdate replaces the alarm instead of adding another one. From Android 12 it must
        // say whether it is mutable.
        Intent gpsIntent = new Intent(mCtx, SolbedexGPSManager.class);
        mGPSUpdateIntent = PendingIntent.getBroadcast(mCtx, 0, gpsIntent, PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));

        // Initialization
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // Full request and response bodies are logged only in dev mode; otherwise the interceptor
        // stays at its default level, which logs nothing.
        if (mDevMode)
        {
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        }

        new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2)
                .supportsTlsExtensions(true)
                .allEnabledTlsVersions()
                .allEnabledCipherSuites()
                .build();

        // Client accepting both modern TLS and cleartext connection specs, with 15-second read and
        // connect timeouts shared by every REST call below.
        @SuppressWarnings("deprecation") final OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(15, TimeUnit.SECONDS)
                .connectTimeout(15, TimeUnit.SECONDS)
                .addInterceptor(interceptor)
                .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT))
                .build();

        // Every REST call builds an IServerRequests proxy from this instance and passes its own
        // path relative to URL.
        mRetrofit = new Retrofit.Builder()
                .baseUrl(URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // Create locker
        mLock = new ReentrantLock();

        // Start Dwell Timer
        mDwellTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // Runs on the Timer thread once a second, letting each fence advance its own
                // time-based state through update(); it reads the fence array without taking
                // mLock.
                SolbedexFence[] fences = SolbedexDataManager.getInstance().getFences();
                if (fences != null)
                    for (SolbedexFence fence : fences)
                        fence.update();
            }
        };

        // First run after one second, then every second until onDestroy cancels the timer.
        mDwellTimer = new Timer();
        mDwellTimer.schedule(mDwellTask, 1000, 1000);

        // Retries posted here always run on the main thread, whichever thread the failing request
        // reported from.
        mRetryHandler = new Handler(Looper.getMainLooper());

        // Foreground mode and the notification title, text and icon come from settings; is_forced
        // and icon are unboxed, so settings must return non-null values.
        Boolean is_forced = SolbedexSettingsManager.getInstance(mCtx).getForegroundForced();
        String title = SolbedexSettingsManager.getInstance(mCtx).getNotificationTitle();
        String text = SolbedexSettingsManager.getInstance(mCtx).getNotificationText();
        Integer icon = SolbedexSettingsManager.getInstance(mCtx).getNotificationSmallIcon();
        if (is_forced)
        {
            if (mDevMode)
                Log.d(TAG, "Forced Foreground enabled");

            NotificationCompat.Builder builder;
            // From Android O a notification needs a channel; it is created at minimum importance,
            // and creating a channel whose id already exists does not duplicate it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                String channelId = "SolbeDexForeground";
                builder = new NotificationCompat.Builder(mCtx, channelId);

                NotificationManager mNotificationManager = (NotificationManager) mCtx.getSystemService(NOTIFICATION_SERVICE);
                if (null != mNotificationManager)
                {
                    NotificationChannel mChannel = new NotificationChannel(
                            channelId, channelId, NotificationManager.IMPORTANCE_MIN);
                    builder.setChannelId(channelId);
                    mNotificationManager.createNotificationChannel(mChannel);
                }
            }
            else
            {
                builder = new NotificationCompat.Builder(mCtx);
            }

            builder.setSmallIcon(icon)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setWhen(System.currentTimeMillis());

            Notification notification = builder.build();
            // The same id is used on every start, so a restarted service updates one notification
            // rather than stacking new ones.
            startForeground(1337, notification); // Notification ID cannot be 0.
        }

        // Register Broadcast listeners
        IntentFilter filter = new IntentFilter();
        // The location and beacon broadcasts drive the tracking loop; the two SolbedexService
        // actions trigger an instance ID push and a fence reload.
        filter.addAction("BroadcastInitLocation");
        filter.addAction("BroadcastCurrentLocation");
        filter.addAction("BroadcastBeaconUpdate");
        filter.addAction(SolbedexService.NEW_INSTANCE_ID);
        filter.addAction(SolbedexService.UPDATE_FENCES);

        // API 33 and later require an explicit export flag; RECEIVER_NOT_EXPORTED limits delivery
        // to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(solbedexServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(solbedexServiceReceiver, filter);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (mDevMode)
            Log.d(TAG, "Starting service...");

        if (!SolbeDex.isCreated())
        {
            if (mDevMode)
                Log.d(TAG, "SolbeDex instance is not running. Creating now...");
            // The system can restart a sticky service without the app having built SolbeDex, so it
            // is rebuilt here from the stored app key with a null third argument.
            String appKey = SolbedexSettingsManager.getInstance(mCtx).getAppKey();
            new SolbeDex.Builder(getApplicationContext(), appKey, null).build();
        }

        // Setup below runs once until the service is destroyed; any later start command returns
        // here with START_STICKY.
        if (IS_RUNNING) return START_STICKY;
        IS_RUNNING = true;

        // Must be set before installDevice can reach setGPSUpdate, which uses it; the install
        // thread is started only after this line.
        mAlarmManager = (AlarmManager) mCtx.getSystemService(Context.ALARM_SERVICE);

        // Checking Android SDK Version
        if (mDevMode) Log.d(TAG, "Android SDK Version: " + Build.VERSION.SDK_INT);

        // Unavailable GPS or Bluetooth is only logged and tracking still starts.
        if (!UtilFunctions.checkGPSAvailability(mCtx))
            if (mDevMode)
                Log.d(TAG, "GPS is not enabled!");

        // API 18 is the first level with Bluetooth LE; older devices report BLE_ERROR to the
        // service callback when one is registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            if (!UtilFunctions.checkBlueToothLEAvailability(mCtx))
                if (mDevMode) Log.d(TAG, "Bluetooth is not enabled!");
        }
        else
        {
            if (mDevMode) Log.d(TAG, "Your phone is not compatible with Bluetooth LE");

            // If BLE fail
            if (SolbedexSettingsManager.getInstance(mCtx).getServiceCallback() != null)
                SolbedexSettingsManager.getInstance(mCtx).getServiceCallback().onError(new SolbedexError(SolbedexError.SolbedexErrorCode.BLE_ERROR, "BLE is not supported"));
        }

        // Registration runs on a new thread; its network calls are asynchronous, and later steps
        // continue from Retrofit callbacks and the retry handler.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                installDevice();
            }
        }).start();

        // onStarted fires as soon as setup is launched, before an install ID or a first location
        // exists.
        if (SolbedexSettingsManager.getInstance(mCtx).getServiceCallback() != null)
            SolbedexSettingsManager.getInstance(mCtx).getServiceCallback().onStarted();

        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (mDevMode)
            Log.d(TAG, "Stopping service...");

        // Foreground is stopped only when it was forced, matching how onCreate entered it.
        Boolean is_forced = SolbedexSettingsManager.getInstance(mCtx).getForegroundForced();
        if (is_forced)
        {
            stopForeground(true);
        }

        // Stop all services & unregister broadcast listeners
        unregisterReceiver(solbedexServiceReceiver);
        // Drops the pending GPS alarm and stops beacon scanning; cancelBeaconUpdate does nothing
        // if scanning was not active.
        cancelGPSUpdate();
        cancelBeaconUpdate();

        // Stop Dwell timer
        mDwellTimer.cancel();

        // Release activity recognition, which would otherwise keep this destroyed service as its
        // listener, and let a later start set everything up again.
        ActivityRecognitionManager.getInstance(mCtx).stopActivityRecognition();
        IS_RUNNING = false;

        if (SolbedexSettingsManager.getInstance(mCtx).getServiceCallback() != null)
            SolbedexSettingsManager.getInstance(mCtx).getServiceCallback().onStopped();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // Only on API 19 does removing the task stop the forced foreground and schedule a restart
        // one second later; on other versions this method does nothing.
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT)
        {
            Boolean is_forced = SolbedexSettingsManager.getInstance(mCtx).getForegroundForced();
            if (is_forced)
            {
                stopForeground(true);
            }

            Intent restartServiceIntent = new Intent(this,
                    this.getClass());
            AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            PendingIntent restartServicePendingIntent = PendingIntent.getService(this, 0,
                    restartServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmService.setExact(AlarmManager.RTC,
                    System.currentTimeMillis() + 1000, restartServicePendingIntent);
        }
    }

    /**
     * Starts the tracking chain: without an app key nothing starts; without an install ID, stored
     * as a negative value, the device is registered first, otherwise the first GPS alarm is set
     * directly. appKey must be non-null, since isEmpty is called on it.
     */
    public void installDevice()
    {
        final String appKey = SolbedexSettingsManager.getInstance(mCtx).getAppKey();
        final String instanceId = SolbedexSettingsManager.getInstance(mCtx).getInstanceId();

        if (appKey.isEmpty())
        {
            if (mDevMode)
                Log.d(TAG, "You haven't set your application key...");
        }
        else
        {
            if (SolbedexSettingsManager.getInstance(mCtx).getInstallID() < 0)
            {
                if (mDevMode)
                    Log.d(TAG, "Install ID is not set");

                // Get Install ID
                getInstallID(appKey, instanceId);
            }
            else
            {
                if (mDevMode)
                    Log.d(TAG, "Install ID is set");

                initTracking();
            }
        }
    }

    /**
     * Replaces any pending alarm with one newTimeoutSeconds from now; RTC_WAKEUP wakes the device
     * and firing broadcasts mGPSUpdateIntent to SolbedexGPSManager. On newer Android versions set()
     * may be delivered late, so the delay is a lower bound.
     */
    public void setGPSUpdate(int newTimeoutSeconds)
    {
        cancelGPSUpdate();

        if (mDevMode)
            Log.d(TAG, "Starting GPS update after " + newTimeoutSeconds + " sec");

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, newTimeoutSeconds);
        mAlarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), mGPSUpdateIntent);
    }

    public void cancelGPSUpdate()
    {
        if (mDevMode)
            Log.d(TAG, "Cancelling GPS update");

        // Catches any exception, including the NullPointerException raised when mAlarmManager was
        // never set because onStartCommand did not run.
        try
        {
            mAlarmManager.cancel(mGPSUpdateIntent);
        }
        catch (Exception e)
        {
            if (mDevMode)
                Log.d(TAG, "Error cancelling GPS update");
        }
    }

    public void startBeaconUpdate()
    {
        // Does nothing while scanning is already on; clearing mBeaconFirstScan makes handleFences
        // wait for the first beacon broadcast before it sends an observation.
        if (!mBeaconScanning)
        {
            mBeaconScanning = true;
            mBeaconFirstScan = false;

            if (mDevMode)
                Log.d(TAG, "Starting beacon update");

            // From Android O a service started in the background must be started with
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // Start Beacon Update
                mCtx.startForegroundService(new Intent(mCtx, SolbedexBeaconManager.class));

                NotificationManager mNotificationManager = (NotificationManager) mCtx.getSystemService(NOTIFICATION_SERVICE);
                if (null != mNotificationManager)
                {
                    mNotificationManager.createNotificationChannel(new NotificationChannel(
                            "ForegroundServiceChannel", "ForegroundServiceChannel", NotificationManager.IMPORTANCE_MIN));
                }
                Notification notification = new NotificationCompat.Builder(this, "ForegroundServiceChannel")
                        .setSmallIcon(SolbedexSettingsManager.getInstance(mCtx).getNotificationSmallIcon())
                        .setContentTitle("Foreground Service")
                        .setContentText("test").build();
                startForeground(2, notification);
            }
            else
            {
                // Start Beacon Update
                mCtx.startService(new Intent(mCtx, SolbedexBeaconManager.class));
            }

            // Scanning state is mirrored into the data manager and announced on BEACON_SCAN with a
            // boolean scanning extra.
            SolbedexDataManager.getInstance().setScanning(true);

            Intent intent = new Intent();
            intent.setAction(SolbedexService.BEACON_SCAN);
            intent.putExtra("scanning", true);
            mCtx.sendBroadcast(intent);
        }
    }

    public void cancelBeaconUpdate()
    {
        // Only acts while scanning; setting mBeaconFirstScan back to true stops observations from
        // being held back.
        if (mBeaconScanning)
        {
            mBeaconScanning = false;
            mBeaconFirstScan = true;

            if (mDevMode)
                Log.d(TAG, "Cancelling beacon update");

            // Stop Beacon Updates
            mCtx.stopService(new Intent(mCtx, SolbedexBeaconManager.class));

            SolbedexDataManager.getInstance().setScanning(false);

            Intent intent = new Intent();
            intent.setAction(SolbedexService.BEACON_SCAN);
            intent.putExtra("scanning", false);
            mCtx.sendBroadcast(intent);
        }
    }

    private void initTracking()
    {
        if (mDevMode)
            Log.d(TAG, "Initialising tracking services...");

        // First GPS Update
        setGPSUpdate(1);
    }

    /**
     * Registers the device and stores the returned install ID, then starts tracking. Every failure
     * path (no connection, empty body, network error) posts a retry of itself after the next
     * back-off step, so it keeps trying: 30 s, then 180 s, then every 1800 s.
     */
    private void getInstallID(final String appKey, final String instanceId)
    {
        if (mDevMode)
            Log.d(TAG, "Getting Install ID...");

        if (UtilFunctions.checkInternetConnection(mCtx))
        {
            IServerRequests server_request = mRetrofit.create(IServerRequests.class);
            if (mDevMode) Log.d(TAG, "appKey length:" + appKey.length());
            if (mDevMode) Log.d(TAG, "instanceId:" + instanceId);
            if (mDevMode) Log.d(TAG, "Build.MANUFACTURER:" + Build.MANUFACTURER);
            if (mDevMode) Log.d(TAG, "Build.MODEL:" + Build.MODEL);
            if (mDevMode) Log.d(TAG, "UtilFunctions.getTotalMemorySize(mCtx):" + UtilFunctions.getTotalMemorySize(mCtx));
            if (mDevMode) Log.d(TAG, "String.valueOf(Build.VERSION.SDK_INT):" + String.valueOf(Build.VERSION.SDK_INT));
            // Sends the app key, instance ID and device facts to /install; the reply is handled
            // asynchronously in the callback below.
            Call<GetInstallIDResponse> result = server_request.getInstallId("/install", new GetInstallIDRequest(appKey, instanceId, Build.MANUFACTURER, Build.MODEL, UtilFunctions.getTotalMemorySize(mCtx), "Android", String.valueOf(Build.VERSION.SDK_INT)));
            if (mDevMode) Log.d(TAG, "Request:" + server_request);
            result.enqueue(new Callback<GetInstallIDResponse>()
            {
                @Override
                public void onResponse(Call<GetInstallIDResponse> call, Response<GetInstallIDResponse> response)
                {
                    if (mDevMode) Log.d(TAG, "Response body:" + response);
                    if (mDevMode) Log.d(TAG, "Response.isSuccessful().:" + response.isSuccessful());
                    // A null body also covers non-2xx replies, since Retrofit leaves body() null
                    // on an error response.
                    if (response.body() != null)
                    {
                        GetInstallIDResponse decodedResponse = response.body();
                        if (mDevMode)
                        {
                            Log.d(TAG, "Getting Install ID has succeeded!");
                            Log.d(TAG, "" + decodedResponse.getID());
                        }

                        // Clear Install ID Attempts for future use
                        clearAttempts();

                        // Save Install ID to static var
                        SolbedexSettingsManager.getInstance(mCtx).setInstallID(decodedResponse.getID());

                        // Tracking starts only after the ID is stored, because fence and
                        // observation requests send it.
                        initTracking();
                    }
                    else
                    {
                        if (mDevMode) Log.d(TAG, "Wrong Install ID!");

                        ExceptionManager.sendException(mCtx, mRetrofit, new NullPointerException("responce.body is null"), new HashMap<String, String>());

                        // If there is a server/SolbeDex problem, waiting some time and trying again
                        final int retry_interval = getAttemptRetryInterval();

                        if (mDevMode)
                            Log.d(TAG, "Getting Install ID after " + retry_interval + " seconds");

                        // Getting Install ID after retry_interval seconds
                        runAfterDelay(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Retries reuse the key and instance ID captured at the first call
                                // rather than re-reading them from settings.
                                getInstallID(appKey, instanceId);
                            }
                        }, retry_interval * 1000);
                    }
                }

                @Override
                public void onFailure(Call<GetInstallIDResponse> call, Throwable t)
                {
                    if (mDevMode)
                        Log.d(TAG, "Getting Install ID has failed!");

                    // If Base fail, waiting a retry_interval seconds and trying again
                    final int retry_interval = getAttemptRetryInterval();

                    if (mDevMode)
                        Log.d(TAG, "Getting Install ID after " + retry_interval + " seconds");

                    runAfterDelay(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            getInstallID(appKey, instanceId);
                        }
                    }, retry_interval * 1000);
                }
            });
        }
        else
        {
            if (mDevMode)
                Log.d(TAG, "No internet connection!");

            final int retry_interval = getAttemptRetryInterval();

            if (mDevMode)
                Log.d(TAG, "Getting Install ID after " + retry_interval + " seconds");

            runAfterDelay(new Runnable()
            {
                @Override
                public void run()
                {
                    getInstallID(appKey, instanceId);
                }
            }, retry_interval * 1000);
        }
    }

    /**
     * Pushes a changed instance ID for an existing install; a failure is only logged or reported,
     * never retried, and leaves mAttempt unchanged.
     */
    private void updateInstanceId(final String instanceId, final long installId)
    {
        if (mDevMode)
            Log.d(TAG, "Updating Instance ID...");

        if (UtilFunctions.checkInternetConnection(mCtx))
        {
            IServerRequests server_request = mRetrofit.create(IServerRequests.class);
            Call<GetInstallIDResponse> result = server_request.updateInstanceId("/install/" + installId + "/", new UpdateInstanceIDRequest(instanceId, Build.MANUFACTURER, Build.MODEL, UtilFunctions.getTotalMemorySize(mCtx), "Android", String.valueOf(Build.VERSION.SDK_INT)));
            result.enqueue(new Callback<GetInstallIDResponse>()
            {
                @Override
                public void onResponse(Call<GetInstallIDResponse> call, Response<GetInstallIDResponse> response)
                {
                    if (response.body() != null)
                    {
                        GetInstallIDResponse decodedResponse = response.body();
                        if (mDevMode)
                        {
                            Log.d(TAG, "Updating Instance ID has succeeded!");
                            Log.d(TAG, "" + decodedResponse.getID());
                        }
                    }
                    else
                    {
                        if (mDevMode)
                            Log.d(TAG, "Updating Instance ID has failed!");

                        ExceptionManager.sendException(mCtx, mRetrofit, new NullPointerException("responce.body is null"), new HashMap<String, String>());
                    }
                }

                @Override
                public void onFailure(Call<GetInstallIDResponse> call, Throwable t)
                {
                    if (mDevMode)
                        Log.d(TAG, "Updating Instance ID has failed!");

                }
            });
        }
        else
        if (mDevMode)
            Log.d(TAG, "No internet connection!");
    }

    /**
     * Downloads fences within radius metres of location, builds SolbedexFence objects and their
     * views, publishes them and restarts the GPS loop. Failures retry after back-off around the
     * data manager's current init location with GEO_RADIUS rather than the original arguments.
     */
    private void getFences(final Location location, final int radius)
    {
        if (mDevMode)
            Log.d(TAG, "Getting SolbeDex fences...");

        // A retry may run after updateFences cleared the init location; it then waits again.
        if (UtilFunctions.checkInternetConnection(mCtx) && location != null)
        {
            IServerRequests server_request = mRetrofit.create(IServerRequests.class);
            // Sends the stored install ID, the centre coordinates and the radius as separate
            // request parameters.
            Call<LocationResponse[]> result = server_request.getLocations("/install/location", SolbedexSettingsManager.getInstance(mCtx).getInstallID(), location.getLatitude(), location.getLongitude(), radius);
            result.enqueue(new Callback<LocationResponse[]>()
            {
                @Override
                public void onResponse(Call<LocationResponse[]> call, Response<LocationResponse[]> response)
                {
                    if (response.body() != null)
                    {
                        if (mDevMode)
                            Log.d(TAG, "Getting fences has succeeded!");

                        // Clear Fences Attempts for future use
                        clearAttempts();

                        LocationResponse[] decodedResponse = response.body();

                        // Parse server response
                        ArrayList<SolbedexFence> fences = new ArrayList<>();
                        ArrayList<SolbedexFenceView> fence_views = new ArrayList<>();
                        // One WKT reader parses every fence geometry in this reply.
                        WKTReader wkt = new WKTReader();
                        String uuid = SolbedexSettingsManager.getInstance(mCtx).getUUID();
                        for (LocationResponse resp : decodedResponse)
                        {
                            // Keeps only records with at least one event whose UUID is absent or
                            // equals this device's configured UUID; every other record is left out
                            // of the new list.
                            if (resp.getEvents().length > 0 && (resp.getUUID() == null || resp.getUUID().equals(uuid)))
                            {
                                if (mDevMode)
                                {
                                    Log.d(TAG, "-- " + resp.getName() + " --");
                                    Log.d(TAG, "    Type:            " + resp.getType());
                                    if (resp.getType().equals("beacon"))
                                    {
                                        Log.d(TAG, "    UUID:            " + resp.getUUID());
                                        Log.d(TAG, "    Major:           " + resp.getMajor());
                                        Log.d(TAG, "    Minor:           " + resp.getMinor());
                                        Log.d(TAG, "    Proximity:       " + resp.getProximity());
                                    }
                                    else if (resp.getType().equals("point"))
                                    {
                                        Log.d(TAG, "    Radius:          " + resp.getRadius());
                                    }
                                    Log.d(TAG, "    Inside:          " + resp.getInside());
                                    Log.d(TAG, "    Dwelled seconds: " + resp.getDwelledSeconds());
                                    Log.d(TAG, "    Events:          " + resp.getEvents().length);
                                }

                                // An absent or unparsable location leaves location_shape null; the
                                // fence is still kept, and calculateDistance later reports it and
                                // returns Double.MAX_VALUE.
                                Geometry location_shape = null;
                                try
                                {
                                    if (resp.getLocation() != null)
                                    {
                                        location_shape = wkt.read(resp.getLocation());
                                    }
                                }
                                catch (ParseException e)
                                {
                                    e.printStackTrace();

                                    Map<String, String> vars = new HashMap<String, String>();
                                    vars.put("resp.location", String.valueOf(resp.getLocation()));
                                    ExceptionManager.sendException(mCtx, mRetrofit, e, vars);
                                }

                                // Events
                                List<SolbedexEvent> events = new ArrayList<SolbedexEvent>();
                                for (LocationEventData fence_event_item : resp.getEvents())
                                {
                                    // The sixth argument is true when cooldown current is
                                    // negative, the seventh when the seconds already dwelled reach
                                    // the dwell window; for example 120 dwelled seconds with a
                                    // window of 300 gives false.
                                    SolbedexEvent event = new SolbedexEvent(fence_event_item.getID(), fence_event_item.getType(), fence_event_item.getDwellWindow(), fence_event_item.getCooldownPeriod(), fence_event_item.getCooldownCurrent(), fence_event_item.getCooldownCurrent() < 0, resp.getDwelledSeconds() >= fence_event_item.getDwellWindow());
                                    events.add(event);
                                    Log.d(TAG, "        - id(" + event.getId() + ") type(" + event.getType() + ") dwell_window(" + event.getDwellWindow() + ") cooldown_period(" + event.getCooldownPeriod() + ") cooldown_current(" + event.getCooldownCurrent() + ") active(" + event.getActive() + ")");
                                }

                                // Every type other than beacon becomes a plain SolbedexFence;
                                // beacon records keep UUID, major, minor and proximity in
                                // SolbedexFenceBeacon, which handleFences and confirmEvent later
                                // cast to.
                                if (!resp.getType().equals("beacon"))
                                {
                                    fences.add(new SolbedexFence(resp.getID(), resp.getName(), resp.getType(), location_shape, resp.getRadius(), resp.getTimeZone(), events, resp.getInside(), resp.getDwelledSeconds()));
                                }
                                else
                                {
                                    fences.add(new SolbedexFenceBeacon(resp.getID(), resp.getName(), resp.getType(), location_shape, resp.getRadius(), resp.getUUID(), resp.getMajor(), resp.getMinor(), resp.getProximity(), resp.getTimeZone(), events, resp.getInside(), resp.getDwelledSeconds()));
                                }

                                // Get View
                                float radius = resp.getType().equals("beacon") ? BEACON_SCAN_RADIUS : resp.getRadius();
                                // Beacon views use the fixed scan radius and others the server
                                // radius; the geometry is split into point lists by
                                // getLocationPointsForView.
                                SolbedexFenceView fenceView = new SolbedexFenceView(resp.getName(), resp.getType(), radius, getLocationPointsForView(location_shape));
                                fence_views.add(fenceView);
                            }
                            else
                            {
                                if (mDevMode)
                                    Log.d(TAG, "There is no events for this location");
                            }
                        }

                        // Save Fences to Main Class
                        SolbedexDataManager.getInstance().setFences(fences.toArray(new SolbedexFence[fences.size()]));
                        // The new fence array and views replace the previous ones wholesale, and
                        // the views also go out on the NEW_FENCE_LIST broadcast.
                        SolbedexDataManager.getInstance().setFenceViews(fence_views);

                        Intent intent = new Intent();
                        intent.setAction(SolbedexService.NEW_FENCE_LIST);
                        intent.putParcelableArrayListExtra("fences", fence_views);
                        mCtx.sendBroadcast(intent);

                        // Continue inititlisation
                        setGPSUpdate(1);
                        // Cleared after the one-second alarm is set, so
                        // calculateIntervalAndAccuracy may schedule alarms again from the next
                        // location on.
                        mFenceUpdate = false;
                    }
                    else
                    {
                        if (mDevMode)
                            Log.d(TAG, "Getting fences has failed!");

                        final int retry_interval = getAttemptRetryInterval();

                        if (mDevMode)
                            Log.d(TAG, "Getting fences after " + retry_interval + " seconds");

                        runAfterDelay(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                getFences(SolbedexDataManager.getInstance().getInitLocation(), GEO_RADIUS);
                            }
                        }, retry_interval * 1000);

                        ExceptionManager.sendException(mCtx, mRetrofit, new NullPointerException("responce.body is null"), new HashMap<String, String>());
                    }
                }

                @Override
                public void onFailure(Call<LocationResponse[]> call, Throwable t)
                {
                    if (mDevMode)
                        Log.d(TAG, "Getting fences has failed!");

                    final int retry_interval = getAttemptRetryInterval();

                    if (mDevMode)
                        Log.d(TAG, "Getting fences after " + retry_interval + " seconds");

                    runAfterDelay(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            getFences(SolbedexDataManager.getInstance().getInitLocation(), GEO_RADIUS);
                        }
                    }, retry_interval * 1000);
                }
            });
        }
        else
        {
            if (mDevMode)
                Log.d(TAG, "No internet connection!");

            final int retry_interval = getAttemptRetryInterval();

            if (mDevMode)
                Log.d(TAG, "Getting fences after " + retry_interval + " seconds");

            runAfterDelay(new Runnable()
            {
                @Override
                public void run()
                {
                    getFences(SolbedexDataManager.getInstance().getInitLocation(), GEO_RADIUS);
                }
            }, retry_interval * 1000);
        }
    }

    /**
     * Removes every pending callback first, so only the latest retry survives and an install ID
     * retry and a fence retry are never pending together.
     */
    private void runAfterDelay(final Runnable runnable, long milliseconds)
    {
        mRetryHandler.removeCallbacksAndMessages(null);
        mRetryHandler.postDelayed(runnable, milliseconds);
    }

    // Requests a fresh fence list with the next GPS update
    private void updateFences()
    {
        // Update Fences List
        mFenceUpdate = true;
        // With no init location the receiver's current-location branch skips handleFences, and
        // only the init-location branch, which downloads fences, moves on; mFenceUpdate keeps this
        // MIN_INTERVAL alarm from being replaced.
        SolbedexDataManager.getInstance().setInitLocation(null);
        setGPSUpdate(MIN_INTERVAL);

        if (mDevMode) Log.d(TAG, "Updating fences after " + MIN_INTERVAL + "s");
    }

    /**
     * Main pass, run for each accepted location and each beacon update under mLock. It measures
     * every fence with an active event, decides whether an entry, exit, dwell or crossing
     * happened, records the nearest border distance, switches activity recognition and beacon
     * scanning, then either sends an observation and returns early, leaving the reply to continue
     * the loop, or computes the next interval. The lock is released in finally, including on that
     * early return.
     */
    private void handleFences()
    {
        mLock.lock();

        try
        {
            Location cur_location = SolbedexDataManager.getInstance().getCurrentLocation();
            Location prev_location = SolbedexDataManager.getInstance().getPreviousLocation();

            Geometry location_point = null;

            SolbedexFence[] fences = SolbedexDataManager.getInstance().getFences();

            ArrayList<SolbedexBeacon> beacons = SolbedexDataManager.getInstance().getBeacons();

            // Reset before any branch, so an empty fence list leaves mMinDist at Double.MAX_VALUE
            // and the interval at its maximum.
            mMinDist = Double.MAX_VALUE;
            mLineCrossed = false;

            if (mDevMode)
                Log.d(TAG, "Handling fences...");

            // WKT lists longitude before latitude.
            String location_text = "POINT (" + cur_location.getLongitude() + " " + cur_location.getLatitude() + ")";
            WKTReader wkt = new WKTReader();
            try
            {
                location_point = wkt.read(location_text);
            }
            catch (ParseException e)
            {
                e.printStackTrace();

                Map<String, String> vars = new HashMap<String, String>();
                vars.put("location_text", location_text);
                ExceptionManager.sendException(mCtx, mRetrofit, e, vars);
            }

            // Without a point or fences there is nothing to measure: scanning stops and, while
            // moving, the interval is computed from mMinDist at Double.MAX_VALUE, which clamps to
            // MAX_INTERVAL.
            if (location_point == null || fences == null || fences.length == 0)
            {
                cancelBeaconUpdate();
            }
            else
            {
                // Per-pass flags: event_triggered decides whether an observation is sent,
                // inside_fence is published, and inside_beacon_scan and activity_recognition_use
                // decide which helpers run afterwards.
                double min_dist = Double.MAX_VALUE;
                boolean event_triggered = false;
                boolean inside_fence = false;
                boolean inside_beacon_scan = false;
                boolean activity_recognition_use = false;

                for (SolbedexFence fence : fences)
                {
                    if (mDevMode)
                        Log.d(TAG, "Fence - " + fence.getName());

                    if (mDevMode)
                        Log.d(TAG, "    States:");
                    if (mDevMode)
                        Log.d(TAG, "        Entered - " + fence.getInside());

                    boolean active_events = false;
                    // A fence is measured only while at least one of its events is active;
                    // confirmEventType deactivates confirmed events, so fully confirmed fences
                    // drop out of distance and interval work.
                    for (SolbedexEvent event : fence.getEvents())
                    {
                        if (mDevMode)
                            Log.d(TAG, "        Event - id(" + event.getId() + ") type(" + event.getType() + ") active(" + event.getActive() + ")");
                        if (event.getActive())
                            active_events = true;
                    }

                    if (!active_events)
                    {
                        Log.d(TAG, "There are no active events for this fence! Skipping it...");
                        continue;
                    }

                    // Signed distance in metres from the location to the fence geometry, negative
                    // when the point lies inside it and Double.MAX_VALUE if the geometry is
                    // absent.
                    double dist_fence_border = calculateDistance(fence.getLocation(), location_point);

                    // Check fence geometry shape type
                    if (fence.getType().equals("point") || fence.getType().equals("polygon"))
                    {
                        if (fence.getType().equals("point"))
                        {
                            // For a circle the centre distance minus the radius gives the border
                            // distance; 80 m from the centre of a 100 m point fence gives -20,
                            // which counts as inside.
                            dist_fence_border -= fence.getRadius();
                        }

                        if (mDevMode)
                            Log.d(TAG, "Distance to " + fence.getName() + " zone = " + dist_fence_border);

                        // Inside means a border distance of zero or less. Exit needs more margin:
                        // 40 m outside with 25 m accuracy exits (40 - 25 > 0), but with 50 m
                        // accuracy the fence stays inside until a better reading arrives.
                        if (dist_fence_border <= 0)
                        {
                            // Entry triggers only while the fence is not yet marked inside; the
                            // flag itself changes only when the server confirms the entry in
                            // confirmEvent.
                            if (!fence.getInside())
                            {
                                // Trigger event
                                event_triggered = true;
                                if (mDevMode)
                                    Log.d(TAG, "====== Triggered event: Entered " + fence.getName() + " ======");
                            }
                            else
                            {
                                // Check if there are active dwell events
                                if (!fence.hasActiveDwellEvents())
                                {
                                    // if not - start activity recognition for inside scan intervals
                                    activity_recognition_use = true;
                                }
                            }

                            // Trigger event
                            if (fence.getDwelled())
                            {
                                event_triggered = true;

                                if (mDevMode)
                                    Log.d(TAG, "====== Triggered event: Dwelled " + fence.getName() + " ======");
                            }

                            // Fence is inside
                            inside_fence = true;
                            // From here on only the size of the distance matters, so the nearest
                            // border counts whether the location is inside or outside.
                            dist_fence_border = Math.abs(dist_fence_border);
                        }
                        else
                        {
                            // Exit once the distance exceeds the GPS accuracy
                            if (fence.getInside() && dist_fence_border - cur_location.getAccuracy() > 0)
                            {
                                // Trigger event
                                event_triggered = true;

                                if (mDevMode)
                                    Log.d(TAG, "====== Triggered event: Exited " + fence.getName() + " ======");
                            }
                        }
                    }
                    else if (fence.getType().equals("line"))
                    {
                        if (mDevMode)
                            Log.d(TAG, "Distance to " + fence.getName() + " zone = " + dist_fence_border);

                        // Create line path
                        Geometry line_path = null;
                        // The path from the previous location to the current one; the line fence
                        // counts as crossed when this segment meets it. A previous location must
                        // exist here, since it is read without a check.
                        location_text = "LINESTRING (" + prev_location.getLongitude() + " " + prev_location.getLatitude() + ", " + cur_location.getLongitude() + " " + cur_location.getLatitude() + ")";
                        try
                        {
                            line_path = wkt.read(location_text);
                        }
                        catch (ParseException e)
                        {
                            e.printStackTrace();

                            Map<String, String> vars = new HashMap<String, String>();
                            vars.put("line_path", location_text);
                            ExceptionManager.sendException(mCtx, mRetrofit, e, vars);
                        }

                        // Check for crossing lines
                        // If cross occurred - register crossing
                        // Set line crossed flag to send it to server in observation for processing it on server
                        if (line_path != null && crossingLines(fence.getLocation(), line_path))
                        {
                            // Trigger event
                            event_triggered = true;
                            // Makes the observation below use the previous location, and
                            // sendObservation then follows it with a second one at the current
                            // location.
                            mLineCrossed = true;
                            if (mDevMode)
                                Log.d(TAG, "====== Triggered event: Crossing " + fence.getName() + " ======");
                        }
                    }
                    else
                    {
                        // Every type other than point, polygon and line is taken as a beacon
                        // fence; getFences builds SolbedexFenceBeacon only for type beacon.
                        SolbedexFenceBeacon beacon_fence = (SolbedexFenceBeacon) fence;

                        if (mDevMode)
                            Log.d(TAG, "        Proximity: " + beacon_fence.getProximity());

                        // Scanning is wanted as soon as any beacon fence lies within 150 m of the
                        // location.
                        if (dist_fence_border < BEACON_SCAN_RADIUS && !inside_beacon_scan)
                        {
                            // Start Beacon Scanning
                            inside_beacon_scan = true;
                        }

                        // Look through the beacons found
                        SolbedexBeacon foundBeacon = null;
                        if (beacons != null)
                            for (SolbedexBeacon beacon : beacons)
                            {
                                // Beacons are matched on major and minor only, and the first match
                                // in the list wins.
                                if (beacon_fence.getMajor() == beacon.getMajor() && beacon_fence.getMinor() == beacon.getMinor())
                                {
                                    // Мы нашли маяк в квадратике локации
                                    foundBeacon = beacon;
                                    break;
                                }
                            }

                        // Была ли сработала fence с текущим маяком
                        if (foundBeacon != null && proximityLessOrEquals(foundBeacon.getProximity(), beacon_fence.getProximity()) && dist_fence_border < BEACON_SCAN_RADIUS)
                        {
                            // Reaching here needs a matching beacon seen at the fence's proximity
                            // or closer with the location inside the scan radius; a beacon seen as
                            // near satisfies a far fence but not an immediate one.
                            if (!beacon_fence.getInside())
                            {
                                // Trigger event
                                event_triggered = true;

                                if (mDevMode)
                                    Log.d(TAG, "====== Triggered event: Entered " + fence.getName() + "(" + beacon_fence.getProximity() + ") ======");
                            }

                            if (beacon_fence.getDwelled())
                            {
                                // Trigger event
                                event_triggered = true;

                                if (mDevMode)
                                    Log.d(TAG, "====== Triggered event: Dwelled " + fence.getName() + "(" + beacon_fence.getProximity() + ") ======");
                            }

                            // Fence is inside
                            inside_fence = true;
                        }
                        else
                        {
                            // Otherwise a fence still marked inside raises an exit, with no
                            // accuracy margin unlike point and polygon fences.
                            if (beacon_fence.getInside())
                            {
                                // Trigger event
                                event_triggered = true;

                                if (mDevMode)
                                    Log.d(TAG, "====== Triggered event: Exited " + fence.getName() + "(" + beacon_fence.getProximity() + ") ======");
                            }
                        }
                    }

                    // Line and beacon fences feed min_dist with their distance as measured,
                    // without the absolute value taken for inside zones.
                    if (dist_fence_border < min_dist)
                    {
                        min_dist = dist_fence_border;
                    }
                }

                mMinDist = min_dist;

                // Only distances below half of Double.MAX_VALUE are real, so the sentinel shows as
                // N/A; 123.6 m is published as 124.
                String distance = mMinDist < Double.MAX_VALUE / 2 ? String.valueOf(Math.round(mMinDist)) : "N/A";
                SolbedexDataManager.getInstance().setMinDistance(distance);
                SolbedexDataManager.getInstance().setInside(inside_fence);

                Intent intent = new Intent();
                intent.setAction(SolbedexService.NEW_DISTANCE);
                intent.putExtra("distance", distance);
                intent.putExtra("inside", inside_fence);
                mCtx.sendBroadcast(intent);

                // Start/Stop Activity Recognition depends on inside fences
                if (activity_recognition_use)
                {
                    if (mDevMode)
                        Log.d(TAG, "Start activity recognition usage");
                    // Recognition runs while the location is inside a fence already marked inside
                    // with no active dwell event; an idle report then pauses the GPS alarms, see
                    // onActivityStateChanged.
                    ActivityRecognitionManager.getInstance(mCtx).startActivityRecognition(this);
                }
                else
                {
                    if (mDevMode)
                        Log.d(TAG, "Stop activity recognition usage");
                    // In every other case the moving state is forced back, so the loop is never
                    // left paused.
                    mActivityStateMoving = true;
                    ActivityRecognitionManager.getInstance(mCtx).stopActivityRecognition();
                }

                // Start/Cancel Beacon Updates depends on near fences
                if (inside_beacon_scan)
                {
                    // Done before the observation check, so a pass that starts scanning clears
                    // mBeaconFirstScan and defers its own event to the first beacon broadcast.
                    startBeaconUpdate();
                }
                else
                {
                    cancelBeaconUpdate();
                }

                // if event was triggered, we need first beacon update to send them to server
                // if it is not first beacon update, wait it
                if (event_triggered && mBeaconFirstScan)
                {
                    // When an event fired and no first beacon scan is pending, the current beacon
                    // list goes with the location to the server; the method then returns and the
                    // reply's callback schedules the next alarm.
                    ArrayList<BeaconData> beacondata = new ArrayList<>();

                    GPSData gpsdata;
                    // Check if line was crossed, use previous location for crossing
                    if (!mLineCrossed)
                    {
                        if (mDevMode)
                            Log.d(TAG, "Location: " + cur_location.getLatitude() + ", " + cur_location.getLongitude());
                        gpsdata = new GPSData(cur_location.getLatitude(), cur_location.getLongitude(), cur_location.getAccuracy());
                    }
                    else
                    {
                        if (mDevMode)
                            Log.d(TAG, "Location: " + prev_location.getLatitude() + ", " + prev_location.getLongitude());
                        gpsdata = new GPSData(prev_location.getLatitude(), prev_location.getLongitude(), prev_location.getAccuracy());
                    }

                    // With no beacon list yet, an empty array is sent.
                    if (beacons != null)
                        for (SolbedexBeacon beacon : beacons)
                        {
                            if (mDevMode)
                                Log.d(TAG, "Beacon: " + beacon.getUUID() + " - Major: " + beacon.getMajor() + " - Minor: " + beacon.getMinor() + " - Proximity: " + beacon.getProximity() + " - TxPower: " + beacon.getTxPower() + " - RSSI: " + beacon.getRSSI());
                            beacondata.add(new BeaconData(beacon.getUUID(), beacon.getMajor(), beacon.getMinor(), beacon.getProximity(), beacon.getTxPower(), beacon.getRSSI()));
                        }

                    // Custom tags
                    Map<String, String> tags = SolbedexSettingsManager.getInstance(mCtx).getTags();

                    sendObservation(gpsdata, tags, beacondata.toArray(new BeaconData[beacondata.size()]));
                    return;
                }

            }

            // Reached when no observation was sent. While idle nothing is scheduled, leaving the
            // GPS loop stopped until setActivityStateMoving sets a new alarm.
            if (mActivityStateMoving)
                calculateIntervalAndAccuracy();
            else
            if (mDevMode)
                Log.d(TAG, "Device is idle too long, cancel GPS update");
        }
        finally
        {
            mLock.unlock();
        }
    }

    /**
     * Posts the location, beacons, custom tags and install ID to /observation. Every outcome
     * (reply, empty body, network failure, no connection) ends in calculateIntervalAndAccuracy,
     * except a line crossing, which first sends a follow-up observation.
     */
    private void sendObservation(GPSData gpsdata, Map<String, String> tags, BeaconData[] beacondata)
    {
        if (mDevMode)
            Log.d(TAG, "Sending observation to server...");

        if (UtilFunctions.checkInternetConnection(mCtx) && mRetrofit != null)
        {
            IServerRequests server_request = mRetrofit.create(IServerRequests.class);
            Call<ObservationResponse> result = server_request.sendObservation("/observation", new ObservationRequest(gpsdata, beacondata, tags, SolbedexSettingsManager.getInstance(mCtx).getInstallID()));
            result.enqueue(new Callback<ObservationResponse>()
            {
                @Override
                public void onResponse(Call<ObservationResponse> call, Response<ObservationResponse> response)
                {
                    if (mDevMode)
                        Log.d(TAG, "Observation was sent successfully!");

                    if (mDevMode)
                    {
                        Intent intent = new Intent();
                        intent.setAction(SolbedexService.REPORT_SENT);
                        mCtx.sendBroadcast(intent);
                    }

                    // Each returned event is confirmed against the local fences before its payload
                    // is delivered; beacon events carry a proximity and use the overload that also
                    // matches it.
                    if (response.body() != null)
                    {
                        ObservationResponse decodedResponse = response.body();
                        if (mDevMode)
                            Log.d(TAG, "" + decodedResponse.getID());

                        if (mDevMode)
                            Log.d(TAG, "" + decodedResponse.getEvents());

                        // Handle trigger events
                        if (decodedResponse.getEvents() != null)
                        {
                            for (EventData event : decodedResponse.getEvents())
                            {
                                if (event.getProximity() != null)
                                {
                                    confirmEvent(event.getLocationID(), event.getEventType(), event.getProximity());
                                }
                                else
                                {
                                    confirmEvent(event.getLocationID(), event.getEventType());
                                }

                                // Handle ActionBasic and ActionData
                                if (event.getData() != null)
                                {
                                    if (mDevMode)
                                        Log.d(TAG, "" + event.getData());

                                    // During silence time events are still confirmed, but their
                                    // message payloads are dropped.
                                    if (!UtilFunctions.checkSilenceTime(mCtx))
                                    {
                                        if (mDevMode)
                                            Log.d(TAG, "Silence time: NO");

                                        Map<String, String> dataMap = event.getData();

                                        // Absent message keys give null here and are simply left
                                        // out of the basic action.
                                        String title = dataMap.get("gm:msg:title");
                                        String body = dataMap.get("gm:msg:body");
                                        String url = dataMap.get("gm:msg:image_url");

                                        // Removing the three message keys leaves only custom data
                                        // in dataMap, which is the map SolbedexActionData receives.
                                        dataMap.remove("gm:msg:title");
                                        dataMap.remove("gm:msg:body");
                                        dataMap.remove("gm:msg:image_url");

                                        SolbedexActionBasic actionBasic = new SolbedexActionBasic(title, body, url);
                                        SolbedexActionData actionData = new SolbedexActionData(dataMap);


                                        // Custom data is broadcast only when keys remain, and the
                                        // basic message only when both title and body came
                                        // through; the image URL is optional.
                                        if (dataMap.size() > 0)
                                        {
                                            Intent intent = new Intent();
                                            intent.setAction("SolbedexActionData");
                                            intent.putExtra("SolbedexActionDataContent", actionData);
                                            mCtx.sendBroadcast(intent);
                                        }

                                        if (title != null && body != null)
                                        {
                                            Intent intent = new Intent();
                                            intent.setAction("SolbedexActionBasic");
                                            intent.putExtra("SolbedexActionBasicContent", actionBasic);
                                            mCtx.sendBroadcast(intent);
                                        }
                                    }
                                    else
                                    {
                                        if (mDevMode)
                                            Log.d(TAG, "Silence time: YES (ignoring messages)");
                                    }

                                }
                            }
                        }
                    }
                    else
                    {
                        ExceptionManager.sendException(mCtx, mRetrofit, new NullPointerException("responce.body is null"), new HashMap<String, String>());
                    }

                    // Continue
                    if (!mLineCrossed)
                    {
                        calculateIntervalAndAccuracy();
                    }
                    else
                    {
                        // The crossing report used the previous location; this follow-up sends the
                        // current one with the same tags and beacons, and since the flag is now
                        // false its reply goes on to calculateIntervalAndAccuracy.
                        mLineCrossed = false;

                        Location cur_location = SolbedexDataManager.getInstance().getCurrentLocation();
                        GPSData gpsdata = new GPSData(cur_location.getLatitude(), cur_location.getLongitude(), cur_location.getAccuracy());

                        sendObservation(gpsdata, tags, beacondata);
                        return;
                    }
                }

                @Override
                public void onFailure(Call<ObservationResponse> call, Throwable t)
                {
                    if (mDevMode)
                        Log.d(TAG, "Observation wasn't sent!");

                    calculateIntervalAndAccuracy();
                }
            });
        }
        else
        {
            if (mDevMode)
                Log.d(TAG, "No internet connection!");

            calculateIntervalAndAccuracy();
        }
    }

    /**
     * Chooses the delay to the next GPS alarm and the GPS priority, and starts a fence reload once
     * the device has moved away. mLocationUpdated limits it to one run per accepted location, so a
     * second call for the same location does nothing. Init and current locations must both be
     * present in the data manager.
     */
    private void calculateIntervalAndAccuracy()
    {
        if (mLocationUpdated)
        {
            mLocationUpdated = false;

            Location init_location = SolbedexDataManager.getInstance().getInitLocation();
            Location location = SolbedexDataManager.getInstance().getCurrentLocation();
            // Metres between the centre of the last fence download and the current location, used
            // for the 1 km reload test below.
            float distance_to_init = init_location.distanceTo(location);
            float speed = location.getSpeed();
            float gpsAccuracy = location.getAccuracy();

            if (mDevMode) Log.d(TAG, "Speed         = " + speed + "m/s");

            // The average moves halfway toward each new speed: an average of 28 with a speed of 10
            // gives 19.0001, and any result under 0.5 m/s is lifted to MIN_SPEED.
            mAverageSpeed = (mAverageSpeed + speed) / 2.0f + SPEED_EPSILON;
            if (mAverageSpeed < MIN_SPEED)
            {
                mAverageSpeed = MIN_SPEED;
            }

            if (mDevMode)
                Log.d(TAG, "Avr Speed     = " + mAverageSpeed + "m/s");

            // NaN and infinity both fail this range check, so either resets the average to
            // MIN_SPEED after being reported.
            if (!(mAverageSpeed > 0 && mAverageSpeed <= Float.MAX_VALUE))
            {
                Map<String, String> vars = new HashMap<String, String>();
                vars.put("speed", String.valueOf(speed));
                vars.put("mAverageSpeed", String.valueOf(mAverageSpeed));
                ExceptionManager.sendException(mCtx, mRetrofit, new NullPointerException("Calculating avg speed returned an error"), vars);

                mAverageSpeed = MIN_SPEED;
            }

            if (mDevMode)
            {
                if (mMinDist < Double.MAX_VALUE / 2)
                {
                    Log.d(TAG, "Min Dist      = " + mMinDist + "m");
                }
                else
                {
                    Log.d(TAG, "Min Dist      = N/A");
                }
            }

            // Half the time needed to reach the nearest border at the average speed: 560 m at 14
            // m/s gives 20 s. With mMinDist at Double.MAX_VALUE the float division becomes
            // infinity and Math.round yields Integer.MAX_VALUE, later clamped to 600.
            int interval = Math.round((float) (mMinDist / mAverageSpeed) / 2);
            if (mDevMode)
                Log.d(TAG, "Interval(sp)  = " + interval);

            // Capped so the next location arrives no later than the closest pending dwell; a 300 s
            // window with 240 s dwelled caps the interval at 60 s.
            int dwell_time = getTimeBeforeDwell();
            if (interval > dwell_time)
                interval = dwell_time;
            if (mDevMode)
                Log.d(TAG, "Interval(dw)  = " + interval);

            // Likewise capped at the end of the nearest running cooldown, which already includes a
            // 5 s margin.
            int cooldown_time = getTimeBeforeCooldownPass();
            if (interval > cooldown_time)
                interval = cooldown_time;
            if (mDevMode)
                Log.d(TAG, "Interval(cd)  = " + interval);

            // Correcting interval value
            if (interval > MAX_INTERVAL)
            {
                // Interval is too long
                if (mDevMode)
                    Log.d(TAG, "Interval is too long. Set to MAX_INTERVAL = " + MAX_INTERVAL);
                interval = MAX_INTERVAL;
            }
            // Applied last, so a dwell or cooldown that is already due (0 s) still waits
            // MIN_INTERVAL, 5 s.
            if (interval < MIN_INTERVAL)
            {
                // Interval is too short
                if (mDevMode)
                    Log.d(TAG, "Interval is too short. Set to MIN_INTERVAL = " + MIN_INTERVAL);
                interval = MIN_INTERVAL;
            }

            if (mDevMode)
                Log.d(TAG, "GPS Accuracy      = " + gpsAccuracy + "m");

            // Method to switch between GPS Accuracies
            int accuracy;
            // Near a border the first reading requests high accuracy (priority 2). If a later
            // near-border reading still reports worse than 30 m after that try, priority drops to
            // balanced (1) while the tried flag stays set, so a later reading of 30 m or better
            // returns to high. Being far from every border resets the flag.
            if (mMinDist < NEAR_BORDER_DISTANCE)
            {
                if (!(gpsAccuracy > GPS_ACCURACY_OUTDOOR && mHighAccuracyTried))
                {
                    // switch to high accuracy config
                    if (mDevMode)
                        Log.d(TAG, "Accuracy Mode     = HIGH_ACCURACY");
                    SolbedexSettingsManager.getInstance(mCtx).setGPSPriority(2);
                    accuracy = 2;

                    mHighAccuracyTried = true;
                }
                else
                {
                    if (mDevMode)
                        Log.d(TAG, "Accuracy Mode     = BALANCED_POWER");
                    SolbedexSettingsManager.getInstance(mCtx).setGPSPriority(1);
                    accuracy = 1;
                }
            }
            else
            {
                if (mDevMode)
                    Log.d(TAG, "Accuracy Mode      = BALANCED_POWER");
                SolbedexSettingsManager.getInstance(mCtx).setGPSPriority(1);
                accuracy = 1;

                mHighAccuracyTried = false;
            }

            // If device is far from init location - update Geofences
            // interval = MIN_INTERVAL = 5
            if (distance_to_init > OUT_ZONE_RADIUS)
            {
                // Update Fences List
                SolbedexDataManager.getInstance().setInitLocation(null);
                // Moving over 1 km from the download centre clears the init location and shortens
                // the delay to 5 s; the receiver fetches fences again only once an init location
                // is present again.
                interval = MIN_INTERVAL;

                if (mDevMode) Log.d(TAG, "Updating fences after " + MIN_INTERVAL + "s");
            }

            // Remember interval for the following GPS updates
            mInterval = interval;

            // While a fence reload is pending, the MIN_INTERVAL alarm set by updateFences is left
            // in place.
            if(!mFenceUpdate)
                setGPSUpdate(interval);

            if (mDevMode)
            {
                // We must see new interval from each broadcast
                Intent intent = new Intent();
                intent.setAction(SolbedexService.NEW_INTERVAL);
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
     * True when the line fence and the travelled segment share any point, touching at an end
     * included.
     */
    private boolean crossingLines(Geometry geometry1, Geometry geometry2)
    {
        if (geometry1.intersects(geometry2))
            return true;
        else
            return false;
    }

    /**
     * Turns each part of a possibly multi-part geometry into an item numbered by its part index,
     * holding Locations with latitude from y and longitude from x; consecutive repeated
     * coordinates are dropped first. A null shape gives an empty list.
     */
    private List<SolbedexGeometryItem> getLocationPointsForView(Geometry location_shape)
    {
        List<SolbedexGeometryItem> geometry_list = new ArrayList<>();

        if (location_shape != null)
        {
            int num_geometries = location_shape.getNumGeometries();
            for (int i = 0; i < num_geometries; i++)
            {
                List<Location> points = new ArrayList<>();
                Geometry subgeometry = location_shape.getGeometryN(i);

                Coordinate[] coordinates = CoordinateArrays.removeRepeatedPoints(subgeometry.getCoordinates());

                for (Coordinate coordinate : coordinates)
                {
                    // Each Location's provider string is set to its latitude,longitude text.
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
     * Returns the great-circle distance in metres between geometry2's coordinate and the first
     * point returned by SolbedexDistanceOp.nearestPoints, negated when SolbedexDistanceOp.isInside
     * returns true. A null argument is reported and yields Double.MAX_VALUE, which handleFences
     * treats as far away.
     */
    private double calculateDistance(Geometry geometry1, Geometry geometry2)
    {
        double distance = Double.MAX_VALUE;

        if (geometry1 != null && geometry2 != null)
        {
            // Coordinate values beyond ±180 are shifted by 360 degrees before the nearest point is
            // sought; an x of 190 becomes -170.
            for (int i = 0; i < geometry1.getCoordinates().length; i++)
            {
                if (geometry1.getCoordinates()[i].x > 180)
                    geometry1.getCoordinates()[i].x = geometry1.getCoordinates()[i].x - 360;
                if (geometry1.getCoordinates()[i].y > 180)
                    geometry1.getCoordinates()[i].y = geometry1.getCoordinates()[i].y - 360;
                if (geometry1.getCoordinates()[i].x < -180)
                    geometry1.getCoordinates()[i].x = geometry1.getCoordinates()[i].x + 360;
                if (geometry1.getCoordinates()[i].y < -180)
                    geometry1.getCoordinates()[i].y = geometry1.getCoordinates()[i].y + 360;
            }

            Coordinate coord1 = SolbedexDistanceOp.nearestPoints(geometry1, geometry2)[0];
            Coordinate coord2 = geometry2.getCoordinate();

            boolean inside = SolbedexDistanceOp.isInside(geometry1, geometry2);

            // Haversine formula
            // Degree differences become radians; for two points 0.001 degrees of latitude apart,
            // dlat is about 1.745e-5 rad and the result about 111.3 m.
            double d2r = Math.PI / 180.0;
            double dlong = (coord2.x - coord1.x) * d2r;
            double dlat = (coord2.y - coord1.y) * d2r;
            double a = Math.pow(Math.sin(dlat / 2.0), 2.0) + Math.cos(coord1.y * d2r) * Math.cos(coord2.y * d2r) * Math.pow(Math.sin(dlong / 2.0), 2.0);
            double c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));
            distance = EARTH_RADIUS * c;

            if (inside == true)
            {
                distance = -distance;
            }
        }
        else
        {
            Map<String, String> vars = new HashMap<>();

            if (geometry1 == null)
                vars.put("geometry1", "null");
            if (geometry2 == null)
                vars.put("geometry2", "null");

            ExceptionManager.sendException(mCtx, mRetrofit, new NullPointerException("Calculating distance returned an error"), vars);
        }

        return distance;
    }

    /**
     * Applies a server-confirmed event to the first fence with this id: entry and dwell mark it
     * inside (dwell also clears its dwelled flag), exit marks it outside and crossing changes no
     * state. Each announces the fence name to the app, then every event of that type on the fence
     * is deactivated; an unknown type only deactivates matching events.
     */
    void confirmEvent(long id, String etype)
    {
        SolbedexFence[] fences = SolbedexDataManager.getInstance().getFences();

        if (fences != null)
        {
            for (SolbedexFence fence : fences)
            {
                if (fence.getId() == id)
                {
                    // Confirm event for return to server
                    switch (etype)
                    {
                        case "entry":
                        {
                            fence.setInside(true);
                            Intent intent = new Intent();
                            intent.setAction("SolbedexEventEnter");
                            intent.putExtra("SolbedexLocationName", fence.getName());
                            mCtx.sendBroadcast(intent);
                            break;
                        }
                        case "exit":
                        {
                            fence.setInside(false);
                            Intent intent = new Intent();
                            intent.setAction("SolbedexEventExit");
                            intent.putExtra("SolbedexLocationName", fence.getName());
                            mCtx.sendBroadcast(intent);
                            break;
                        }
                        case "dwell":
                        {
                            fence.setDwelled(false);
                            fence.setInside(true);
                            Intent intent = new Intent();
                            intent.setAction("SolbedexEventDwell");
                            intent.putExtra("SolbedexLocationName", fence.getName());
                            mCtx.sendBroadcast(intent);
                            break;
                        }
                        case "crossing":
                        {
                            Intent intent = new Intent();
                            intent.setAction("SolbedexEventCross");
                            intent.putExtra("SolbedexLocationName", fence.getName());
                            mCtx.sendBroadcast(intent);
                            break;
                        }
                    }

                    confirmEventType(fence, etype);
                    break;
                }
            }
        }
    }

    /**
     * Beacon variant: besides the id, the fence must be a beacon fence with exactly this
     * proximity, so fences sharing an id but differing in proximity are told apart. The broadcast
     * name carries the proximity in brackets, and there is no crossing case.
     */
    void confirmEvent(long id, String etype, String proximity)
    {
        SolbedexFence[] fences = SolbedexDataManager.getInstance().getFences();

        if (fences != null)
        {
            for (SolbedexFence fence : fences)
            {
                if (fence.getId() == id && fence.getType().equals("beacon"))
                {
                    SolbedexFenceBeacon beacon_fence = (SolbedexFenceBeacon) fence;
                    if (beacon_fence.getProximity().equals(proximity))
                    {
                        // Confirm event for return to server
                        switch (etype)
                        {
                            case "entry":
                            {
                                beacon_fence.setInside(true);
                                Intent intent = new Intent();
                                intent.setAction("SolbedexEventEnter");
                                intent.putExtra("SolbedexLocationName", fence.getName() + "(" + beacon_fence.getProximity() + ")");
                                mCtx.sendBroadcast(intent);
                                break;
                            }
                            case "exit":
                            {
                                beacon_fence.setInside(false);
                                Intent intent = new Intent();
                                intent.setAction("SolbedexEventExit");
                                intent.putExtra("SolbedexLocationName", fence.getName() + "(" + beacon_fence.getProximity() + ")");
                                mCtx.sendBroadcast(intent);
                                break;
                            }
                            case "dwell":
                            {
                                beacon_fence.setDwelled(false);
                                beacon_fence.setInside(true);
                                Intent intent = new Intent();
                                intent.setAction("SolbedexEventDwell");
                                intent.putExtra("SolbedexLocationName", fence.getName() + "(" + beacon_fence.getProximity() + ")");
                                mCtx.sendBroadcast(intent);
                                break;
                            }
                        }

                        confirmEventType(fence, etype);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Deactivation stops handleFences from triggering the same type again, and once every event is
     * inactive the fence is skipped altogether.
     */
    void confirmEventType(SolbedexFence fence, String etype)
    {
        // Disable events of the confirmed type
        for (SolbedexEvent event : fence.getEvents())
        {
            if (event.getType().equals(etype))
            {
                event.setActive(false);
            }
        }
    }

    /**
     * Seconds until the closest pending dwell among fences marked inside whose dwell events are
     * active and not yet dwelled, clamped at 0; Integer.MAX_VALUE when none applies, which
     * leaves the interval unchanged.
     */
    private int getTimeBeforeDwell()
    {
        SolbedexFence[] fences = SolbedexDataManager.getInstance().getFences();

        int minTime = Integer.MAX_VALUE;

        if (fences != null)
        {
            for (SolbedexFence fence : fences)
            {
                if (fence.getInside())
                    if (fence.getEvents() != null)
                    {
                        for (SolbedexEvent event : fence.getEvents())
                        {
                            if (event.getType().equals("dwell") && !event.getDwelled() && event.getActive())
                            {
                                // A window of 300 with 240 seconds dwelled gives 60.
                                int curTime = event.getDwellWindow() - fence.getDwelledSeconds();
                                if (curTime < minTime)
                                    minTime = curTime;
                            }
                        }
                    }
            }
        }

        if (minTime < 0)
            minTime = 0;

        return minTime;
    }

    /**
     * Seconds until the earliest running cooldown ends plus a 5 s margin; a negative cooldown
     * current means no cooldown and is ignored. A period of 600 with 590 elapsed gives 15, and
     * Integer.MAX_VALUE means nothing is cooling down.
     */
    private int getTimeBeforeCooldownPass()
    {
        SolbedexFence[] fences = SolbedexDataManager.getInstance().getFences();

        int minTime = Integer.MAX_VALUE;

        if (fences != null)
        {
            for (SolbedexFence fence : fences)
            {
                if (fence.getEvents() != null)
                {
                    for (SolbedexEvent event : fence.getEvents())
                    {
                        if (event.getCooldownCurrent() >= 0)
                        {
                            int curTime = event.getCooldownPeriod() - event.getCooldownCurrent();
                            if (curTime < minTime)
                                minTime = curTime;
                        }
                    }
                }
            }
        }

        if (minTime < 0)
            minTime = 0;

        // The margin is added only to a real result, so Integer.MAX_VALUE never overflows.
        if (minTime < Integer.MAX_VALUE)
            minTime += MIN_INTERVAL;

        return minTime;
    }

    /**
     * Orders proximities from closest to farthest; both arguments must be one of the four keys,
     * because the looked-up Integers are unboxed for the comparison.
     */
    private boolean proximityLessOrEquals(String proximity1, String proximity2)
    {
        Map<String, Integer> proxMap = new HashMap<>();
        proxMap.put("immediate", 0);
        proxMap.put("near", 1);
        proxMap.put("far", 2);
        proxMap.put("unknown", 3);

        if (proxMap.get(proximity1) <= proxMap.get(proximity2))
            return true;
        else
            return false;
    }

    /**
     * Raises the shared attempt counter up to 3 and returns its step: first failure 30 s, second
     * 180 s, third and later 1800 s. Only a successful install ID or fence download resets the
     * counter.
     */
    private int getAttemptRetryInterval()
    {
        if (mAttempt < 3)
            mAttempt++;

        return RETRY_INTERVALS[mAttempt - 1];
    }

    private void clearAttempts()
    {
        mAttempt = 0;
    }

    /**
     * Only clears the flag; an alarm already set still fires once, and handleFences then leaves
     * the next one unscheduled.
     */
    private void setActivityStateIdle()
    {
        mActivityStateMoving = false;
    }

    /**
     * A one-second alarm restarts the loop that the idle state left without one.
     */
    private void setActivityStateMoving()
    {
        if (mDevMode)
            Log.d(TAG, "Device starts moving, start GPS update");
        mActivityStateMoving = true;

        setGPSUpdate(1);
    }

    @Override
    public void onActivityStateChanged(ActivityRecognitionManager.ActivityState state)
    {
        switch (state)
        {
            case STATE_IDLE:
                if (mDevMode)
                    Log.d(TAG, "Device is Idle");
                setActivityStateIdle();
                break;
            case STATE_MOVING:
                if (mDevMode)
                    Log.d(TAG, "Device is Moving");
                setActivityStateMoving();
                break;
        }
    }

    /**
     * Dispatches the five registered actions. Both location branches re-arm the alarm with
     * mInterval when data is absent, so the alarm chain does not end for lack of a location;
     * beacon updates re-run handleFences with the newest beacon list.
     */
    private BroadcastReceiver solbedexServiceReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            switch (action)
            {
                case "BroadcastInitLocation":
                    Location initLocation;

                    // Waiting valid locations
                    initLocation = SolbedexDataManager.getInstance().getInitLocation();

                    // A present init location starts a fence download around it with the 10 km
                    // radius; otherwise the alarm is just re-armed.
                    if (initLocation != null)
                    {
                        if (mDevMode)
                            Log.d(TAG, "------- New init location = " + initLocation.getLatitude() + ", " + initLocation.getLongitude() + " -------");

                        getFences(initLocation, GEO_RADIUS);

                    }
                    else
                    {
                        if (mDevMode)
                            Log.d(TAG, "initLocation or currentLocation are null, waiting for next GPS update...");
                        setGPSUpdate(mInterval);
                    }
                    break;
                case "BroadcastCurrentLocation":

                    Location currentLocation;

                    initLocation = SolbedexDataManager.getInstance().getInitLocation();
                    currentLocation = SolbedexDataManager.getInstance().getCurrentLocation();

                    if (initLocation != null && currentLocation != null)
                    {
                        float distance = currentLocation.distanceTo(initLocation);

                        if (mDevMode)
                            Log.d(TAG, "------- New location = " + currentLocation.getLatitude() + ", " + currentLocation.getLongitude() + "; Distance = " + distance + "m -------");

                        // Marks this location as new, so the interval is recomputed once for it.
                        mLocationUpdated = true;

                        float accuracy = currentLocation.getAccuracy();

                        // Locations with 200 m accuracy or worse skip fence handling; while moving
                        // the alarm is re-armed with the last interval, and while idle none is
                        // set.
                        if(accuracy < MIN_ACCURACY)
                            handleFences();
                        else
                        {
                            if (mDevMode)
                                Log.d(TAG, "GPS accuracy is bad (" + accuracy + "m), waiting for next GPS update...");

                            // Setting Up Next GPS Update
                            if(mActivityStateMoving)
                                setGPSUpdate(mInterval);
                            else
                            {
                                if (mDevMode)
                                    Log.d(TAG, "Device is in idle state, GPS update will come after changing to moving state");
                            }
                        }
                    }
                    else
                    {
                        if (mDevMode)
                            Log.d(TAG, "initLocation or currentLocation are null, waiting for next GPS update...");

                        // Setting Up Next GPS Update
                        setGPSUpdate(mInterval);
                    }

                    break;
                case "BroadcastBeaconUpdate":
                    if (mDevMode)
                        Log.d(TAG, "------- New beacon update -------");

                    // The first beacon broadcast after scanning starts releases observations held
                    // back in handleFences.
                    if(!mBeaconFirstScan)
                        mBeaconFirstScan = true;

                    if (SolbedexDataManager.getInstance().getFences() != null)
                        handleFences();

                    break;
                case SolbedexService.NEW_INSTANCE_ID:
                    if (mDevMode)
                        Log.d(TAG, "------- New instance id -------");

                    String instanceId = SolbedexSettingsManager.getInstance(mCtx).getInstanceId();
                    Log.d(TAG, "Instance ID: " + instanceId);

                    long installId = SolbedexSettingsManager.getInstance(mCtx).getInstallID();
                    // The instance ID is pushed only once an install ID exists; a negative value
                    // means none has been stored yet.
                    if (installId >= 0)
                        updateInstanceId(instanceId, installId);
                    break;
                case SolbedexService.UPDATE_FENCES:
                    if (mDevMode)
                        Log.d(TAG, "------- Updating fences -------");

                    updateFences();
                    break;
            }
        }
    };
}
