/*
 * Keeps the device's position checked against server-defined fences (point, polygon, line and
 * beacon) and reports observations to a REST backend when an entry, exit, dwell or crossing may
 * have happened. onStartCommand first obtains an install id if none is stored, then arms an
 * AlarmManager broadcast to the GPS component. Location broadcasts either fetch fences around a
 * new initial location or run an evaluation that measures the distance to each fence and may call
 * sendObservation. Server replies update fence state through handleFenceEvent or
 * handleBeaconEvent, and updateInterval then arms the next GPS alarm from the nearest distance,
 * the average speed and any dwell or cooldown deadlines. The two evaluation paths run under a
 * ReentrantLock and share minDistance, crossed and the beacon flags held in fields.
 */
package com.solbedex.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.solbedex.SolbeDex;
import com.solbedex.api.BeaconData;
import com.solbedex.api.GeoFence;
import com.solbedex.api.SolbedexApi;
import com.solbedex.api.EventData;
import com.solbedex.api.InstallRequest;
import com.solbedex.api.InstallResponse;
import com.solbedex.api.InstanceIdRequest;
import com.solbedex.api.LocationPoint;
import com.solbedex.api.ObservationRequest;
import com.solbedex.api.ObservationResponse;
import com.solbedex.api.ServerAction;
import com.solbedex.utils.DeviceUtil;
import com.solbedex.classes.SolbedexActionBasic;
import com.solbedex.classes.SolbedexActionData;
import com.solbedex.classes.SolbedexError;
import com.solbedex.classes.Beacon2;
import com.solbedex.classes.FenceEvent;
import com.solbedex.classes.Fence;
import com.solbedex.classes.BeaconFence;
import com.solbedex.classes.GeometryUtils;
import com.solbedex.managers.SolbedexBeaconManager;
import com.solbedex.managers.SolbedexDataManager;
import com.solbedex.managers.SolbedexGPSManager;
import com.solbedex.managers.ErrorReporter;
import com.solbedex.managers.SolbedexPreferences;
import com.vividsolutions.jts.geom.Coordinate;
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
 * A started, unbound service: onBind returns null, and onStartCommand returns START_STICKY so the
 * system recreates it after it is killed.
 */
public class SolbedexService extends Service {

	/**
	 * Static, so it outlives a single instance within the process. It makes the setup in
	 * onStartCommand run only for the first start command, and onDestroy clears it again.
	 */
	private static boolean started = false;

	/**
	 * Assigned only on the first onStartCommand. scheduleGpsUpdate and cancelGpsUpdate both use
	 * it.
	 */
	private AlarmManager alarmManager;
	/**
	 * A single PendingIntent is reused for every alarm. alarmManager.set therefore replaces any
	 * earlier GPS alarm, and cancel removes it.
	 */
	private PendingIntent gpsPendingIntent;

	/**
	 * Also passed to every ErrorReporter.reportException call, so error reports go out through the
	 * same HTTP client.
	 */
	public Retrofit mRetrofit;
	/**
	 * Held across a whole fence evaluation, in both the current-location and the beacon-update
	 * branches of the receiver.
	 */
	private ReentrantLock lock;
	/**
	 * Every retry of registerInstallId, updateInstanceId and fetchFences is posted here. onDestroy
	 * drops all of them at once.
	 */
	private Handler mRetryHandler;

	/**
	 * The Timer owns a background thread that runs fenceTask. onDestroy cancels it.
	 */
	private Timer timer;
	private TimerTask fenceTask;

	/**
	 * The actions NEW_DISTANCE, NEW_INTERVAL, REPORT_SENT and BEACON_SCAN are only ever broadcast
	 * while devMode is on. NEW_INSTANCE_ID and UPDATE_FENCES are actions this service listens for.
	 */
	public static final String NEW_DISTANCE = "SOLBEDEX_NEW_DISTANCE";
	public static final String NEW_INTERVAL = "SOLBEDEX_NEW_INTERVAL";
	public static final String REPORT_SENT = "SOLBEDEX_REPORT_SENT";
	public static final String BEACON_SCAN = "SOLBEDEX_BEACON_SCAN";
	public static final String NEW_INSTANCE_ID = "SOLBEDEX_NEW_INSTANCE_ID";
	public static final String UPDATE_FENCES = "SOLBEDEX_UPDATE_FENCES";

	private final String baseUrl = "https://api.fencing-service.example";

	/**
	 * Passed as the radius of the fence query in fetchFences. The fence list is refreshed when
	 * updateInterval sees the device more than 1000 m from the initial location.
	 */
	private final int searchRadius = 10000; // Searching for fences in 10 km
	// radius
	private final int timerPeriod = 1000; // 1 sec
	/**
	 * Delay in milliseconds for Handler.postDelayed. Retries continue with no upper limit on
	 * attempts.
	 */
	private final int RETRY_DELAY = 30000; // 30 sec
	/**
	 * Bounds in seconds for the GPS alarm delay. MIN_INTERVAL is also the fast delay used when the
	 * fences are to be refetched.
	 */
	private final int MIN_INTERVAL = 10; // seconds
	private final int MAX_INTERVAL = 600; // seconds
	/**
	 * In metres. When a beacon fence's geometry lies closer than this, the evaluation starts the
	 * beacon scanning service.
	 */
	private final int NEAR_DISTANCE = 150; // meters

	/**
	 * Speeds here are in metres per second, as returned by Location.getSpeed. averageSpeed starts
	 * from this value.
	 */
	private final float defaultSpeed = 28f; // 100 km/h
	/**
	 * Floor for averageSpeed. It keeps the division in updateInterval finite and stops the
	 * interval growing without bound when the device stands still.
	 */
	private final float minSpeed = 0.5f; // 1.8 km/h
	private final float speedEpsilon = 1E-4f;
	/**
	 * Radius in metres that scales the haversine central angle into a distance.
	 */
	private final double earthRadius = 6378137.0; // meters
	/**
	 * When minDistance falls below this, updateInterval asks for high-accuracy GPS priority.
	 */
	private final int highAccuracyDistance = 50; // meters
	private final int accuracyThreshold = 30; // meters
	/**
	 * A fix whose reported accuracy is this many metres or worse is not evaluated. Only a new
	 * alarm is scheduled for it.
	 */
	private final int maxAccuracy = 200; // 200 meters

	/**
	 * Set by every current-location broadcast and cleared by updateInterval. This makes
	 * updateInterval do its work at most once per GPS fix, even though several paths call it.
	 */
	private boolean shouldUpdateInterval = true;
	/**
	 * beaconUpdateRunning records that SolbedexBeaconManager was started. beaconUpdateAllowed
	 * stays false from that moment until the first BroadcastBeaconUpdate, and while it is false a
	 * triggered event is not sent.
	 */
	private boolean beaconUpdateRunning = false;
	private boolean beaconUpdateAllowed = true;
	/**
	 * Read once in onCreate. Changing the preference takes effect only when the service is created
	 * again.
	 */
	private boolean devMode = false;
	/**
	 * Set by UPDATE_FENCES and cleared after a successful fetch. While it is true, updateInterval
	 * leaves the fast fence-refresh alarm in place.
	 */
	private boolean fenceUpdatePending = false;

	private Context context;

	/**
	 * Smallest distance to an evaluated fence in metres, reset to Double.MAX_VALUE at the start of
	 * each evaluation. It stays at that value when no fence had active events.
	 */
	private double minDistance;
	/**
	 * A running average updated in updateInterval. Each new GPS speed gets half the weight.
	 */
	private float averageSpeed = defaultSpeed;
	/**
	 * Remembers that high-accuracy priority was chosen while near a fence. updateInterval uses it
	 * to fall back to balanced power when the reported accuracy stays poor.
	 */
	private boolean highAccuracyActive = false;
	/**
	 * True when the last evaluation triggered a line crossing. sendObservation then reports the
	 * previous location first and follows up with the current one.
	 */
	private boolean crossed = false;

	/**
	 * Last delay computed by updateInterval. It is reused when a fix is rejected for poor
	 * accuracy.
	 */
	private int interval = MIN_INTERVAL;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Builds everything the receiver needs before any broadcast can arrive: preferences, the GPS
	 * PendingIntent, the Retrofit client, the lock and retry handler, the fence tick timer and the
	 * optional foreground notification. The receiver is registered last.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		context = this;

		// Preferences are read through a singleton instance for the given context. Every later
		// preference read and write in this class goes through the same accessor.
		devMode = SolbedexPreferences.getInstance(context).isDevMode();

		if (devMode)
			Log.d("SolbedexService", "Create service");

		if (devMode)
			Log.d("SolbedexService", "Dev Mode is ON");

		// 1 = balanced power
		SolbedexPreferences.getInstance(context).setGpsPriority(1);

		// The returned instance is discarded. The call is made only so the data manager singleton
		// exists before broadcasts read from it.
		SolbedexDataManager.getInstance();

		Intent gpsIntent = new Intent(context, SolbedexGPSManager.class);
		// Targets the SolbedexGPSManager broadcast receiver. Android 12 (S) and later require an
		// explicit mutability flag, so FLAG_IMMUTABLE is added only there.
		gpsPendingIntent = PendingIntent.getBroadcast(context, 0, gpsIntent,
				PendingIntent.FLAG_UPDATE_CURRENT
						| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));

		// Left at its default level, the interceptor logs nothing. Full request and response
		// bodies are logged only in dev mode.
		HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
		if (devMode)
			loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
		new ConnectionSpec.Builder(
				ConnectionSpec.MODERN_TLS)
				.tlsVersions(TlsVersion.TLS_1_2)
				.supportsTlsExtensions(true)
				.allEnabledTlsVersions().allEnabledCipherSuites().build();
		// Read and connect timeouts of 15 s each. The connection specs allow both modern TLS and
		// cleartext connections.
		OkHttpClient okClient = new OkHttpClient.Builder()
				.readTimeout(15L,
						TimeUnit.SECONDS)
				.connectTimeout(15L,
						TimeUnit.SECONDS)
				.addInterceptor(loggingInterceptor)
				.connectionSpecs(
						Arrays.asList(ConnectionSpec.MODERN_TLS,
								ConnectionSpec.CLEARTEXT)).build();
		// Gson converts the JSON bodies to and from the request and response classes used by
		// SolbedexApi.
		mRetrofit = new Retrofit.Builder().baseUrl(baseUrl).client(okClient)
				.addConverterFactory(GsonConverterFactory.create()).build();

		lock = new ReentrantLock();
		// retries run on the main thread after RETRY_DELAY instead of blocking it
		mRetryHandler = new Handler(Looper.getMainLooper());

		// Runs on the Timer thread, not the main thread, and does not take the lock. It calls tick
		// on whatever fence array the data manager holds at that moment and does nothing before
		// fences are loaded.
		fenceTask = new TimerTask() {
			@Override
			public void run() {
				Fence[] fences = SolbedexDataManager.getInstance().getFences();
				if (fences != null) {
					for (Fence fence : fences) {
						fence.tick();
					}
				}
			}
		};
		// The first run comes timerPeriod (1000 ms) after creation, and later runs repeat at the
		// same period.
		timer = new Timer();
		// tick every fence once a second
		timer.schedule(fenceTask, timerPeriod,
				timerPeriod);

		// Notification settings come from preferences, so they must be stored before the service
		// is created to take effect.
		boolean isForegroundForced = SolbedexPreferences.getInstance(context)
				.isForegroundForced();
		String notificationTitle = SolbedexPreferences.getInstance(context)
				.getNotificationTitle();
		String notificationText = SolbedexPreferences.getInstance(context)
				.getNotificationText();
		int notificationSmallIcon = SolbedexPreferences.getInstance(context)
				.getNotificationSmallIcon();

		if (devMode)
			Log.d("SolbedexService",
					"foregroundForced - " + String.valueOf(isForegroundForced));
		if (devMode)
			Log.d("SolbedexService", "notificationTitle - " + notificationTitle);
		if (devMode)
			Log.d("SolbedexService", "notificationText - " + notificationText);
		if (devMode)
			Log.d("SolbedexService", "notificationSmallIcon - "
					+ notificationSmallIcon);

		// Only when forced does the service run in the foreground. Otherwise it remains an
		// ordinary background service.
		if (isForegroundForced) {

			if (devMode)
				Log.d("SolbedexService", "Foreground enabled");

			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					this);
			// from Android O the notification needs an existing channel
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				notificationManager.createNotificationChannel(new NotificationChannel(
						"SolbeDexForeground", "SolbeDexForeground", NotificationManager.IMPORTANCE_MIN));
				builder.setChannelId("SolbeDexForeground");
			}
			builder.setContentTitle(notificationTitle)
					.setContentText(notificationText)
					.setSmallIcon(notificationSmallIcon)
					// here we set minimal priority
					.setPriority(Notification.PRIORITY_MIN);

			// Shows the built notification and promotes the service to the foreground. onDestroy
			// and onTaskRemoved remove it again with stopForeground(true).
			startForeground(1337, builder.build());
		}

		// Three plain-string actions come from other components, plus the two action constants
		// declared above. The receiver is unregistered in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("BroadcastInitLocation");
		filter.addAction("BroadcastCurrentLocation");
		filter.addAction("BroadcastBeaconUpdate");
		filter.addAction(NEW_INSTANCE_ID);
		filter.addAction(UPDATE_FENCES);
		registerReceiver(receiver, filter);

	}

	/**
	 * Dispatches on the intent action. BroadcastInitLocation loads fences,
	 * BroadcastCurrentLocation and BroadcastBeaconUpdate evaluate fences, NEW_INSTANCE_ID pushes
	 * the id to the server, and UPDATE_FENCES forces a refetch. A registered receiver runs on the
	 * main thread by default.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			switch (intent.getAction()) {

			case "BroadcastInitLocation":
				// Assumes the data manager already holds a non-null initial location when this
				// action arrives.
				Location initLoc = SolbedexDataManager.getInstance()
						.getInitLocation();
				if (devMode)
					Log.d("SolbedexService", "------- New init location = "
							+ initLoc.getLatitude() + ", "
							+ initLoc.getLongitude() + " -------");

				fetchFences(initLoc);
				break;

			case "BroadcastCurrentLocation":
				Location initLocation = SolbedexDataManager.getInstance()
						.getInitLocation();
				Location newLocation = SolbedexDataManager.getInstance()
						.getCurrentLocation();
				// This distance from the initial location is only logged here. updateInterval
				// recomputes it to decide on a fence refetch.
				float distance = newLocation.distanceTo(initLocation);
				if (devMode)
					Log.d("SolbedexService",
							"------- New location = "
									+ newLocation.getLatitude() + ", "
									+ newLocation.getLongitude()
									+ "; Distance = "
									+ String
											.valueOf(distance)
									+ "m -------");
				// set flag when we got a gps result
				shouldUpdateInterval = true;
				// Example: accuracy 120 m passes the check, while 250 m skips evaluation and
				// re-arms the alarm with the previous interval.
				if (newLocation.getAccuracy() < maxAccuracy) {

					// Lock access
					lock.lock();

					try {

						final Location currentLocation = SolbedexDataManager
								.getInstance().getCurrentLocation();
						final Location previousLocation = SolbedexDataManager
								.getInstance().getPreviousLocation();
						final Fence[] fences = SolbedexDataManager.getInstance()
								.getFences();
						final ArrayList<Beacon2> beacons = SolbedexDataManager
								.getInstance().getBeacons();
						// Both values are reset before the fence loop, so minDistance and crossed
						// describe only this evaluation.
						minDistance = Double.MAX_VALUE;
						crossed = false;

						if (devMode)
							Log.d("SolbedexService", "Handling fences...");

						// Becomes true if any fence meets its entry, dwell, exit or crossing
						// condition. One observation is sent for all fences together.
						boolean triggered = false;
						Geometry point = null;
						// create current location POINT
						String locStr = "POINT ("
								+ currentLocation.getLongitude() + " "
								+ currentLocation.getLatitude() + ")";

						WKTReader r = new WKTReader();

						try {
							// If parsing fails, point stays null. The else branch below then stops
							// beacon scanning and updateInterval still runs.
							point = r.read(locStr);
						} catch (ParseException e) {
							e.printStackTrace();
							Map<String, String> map = new HashMap<>();
							map.put("location_text", String.valueOf(locStr));
							ErrorReporter.reportException(context, mRetrofit,
									e, map);
						}
						// just in case
						if (point != null && fences != null
								&& fences.length != 0) {
							// isInside feeds only the dev-mode distance broadcast. isNear decides
							// whether beacon scanning should run. d is declared outside the loop
							// and is overwritten for each fence that is evaluated.
							boolean isInside = false;
							boolean isNear = false;
							double d = Double.MAX_VALUE;
							// loop through each fence to check for events
							for (Fence fence : fences) {

								if (devMode)
									Log.d("SolbedexService", "Fence - "
											+ fence.getName());

								// check if the fence has any active events
								boolean hasActiveEvents = false;

								if (devMode)
									Log.d("SolbedexService", "    States:");
								if (devMode)
									Log.d("SolbedexService",
											"        Entered - "
													+ String.valueOf(fence.isInside()));
								// A fence is evaluated only if at least one of its events is
								// active. Fences whose events were all marked inactive by
								// resetEventStates are skipped.
								for (FenceEvent event : fence.getEvents()) {
									if (devMode)
										Log.d("SolbedexService",
												"        Event - id("
														+ event.getId()
														+ ") type("
														+ event.getType()
														+ ") active("
														+ String.valueOf(event
																.isActive())
														+ ")");
									if (event.isActive()) {
										hasActiveEvents = true;
									}
								}

								if (!hasActiveEvents) {
									Log.d("SolbedexService",
											"There are no active events for this fence! Skipping it...");
									continue;
								}

								// calculateDistance returns a negative value when the point lies
								// inside the geometry, and Double.MAX_VALUE when either geometry
								// is null.
								d = calculateDistance(fence.getGeometry(),
										point);
								// check whether the fence radius is defined, so
								// it's a point and we
								// need to subtract for the radius
								if (fence.getType().equals("point")
										|| fence.getType().equals("polygon")) {
									// A point fence is a circle around its geometry. Example:
									// radius 100 m and the point 40 m away gives d = 40 - 100 =
									// -60, which counts as inside.
									if (fence.getType().equals("point")) {
										d -= fence.getRadius();
									}
									if (devMode)
										Log.d("SolbedexService", "Distance to "
												+ fence.getName()
												+ " zone = " + String.valueOf(d));
									// if inside or on the edge of the fence =>
									// entry or dwell
									if (d <= 0) {
										// if event type entry is defined and
										// fence not entered => entry event
										if (!fence.isInside()) {
											triggered = true;
											if (devMode)
												Log.d("SolbedexService",
														"====== Triggered event: Entered "
																+ fence.getName()
																+ " ======");
										}
										// if event type dwell is defined and
										// fence already dwelled => dwell event
										if (fence.isDwelled()) {
											triggered = true;
											if (devMode)
												Log.d("SolbedexService",
														"====== Triggered event: Dwelled "
																+ fence.getName()
																+ " ======");
										}

										isInside = true;
										// Stores the distance to the edge from inside. Example:
										// -60 becomes 60, so a device deep inside a fence still
										// gets a longer interval from updateInterval.
										d = Math.abs(d);
									} else {
										// else if event type exit is defined and
										// fence entered => exit event
										if (fence.isInside()) {
											triggered = true;
											if (devMode)
												Log.d("SolbedexService",
														"====== Triggered event: Exited "
																+ fence.getName()
																+ " ======");
										}
									}

								} else if (fence.getType().equals("line")) {
									if (devMode)
										Log.d("SolbedexService", "Distance to "
												+ fence.getName()
												+ " zone = " + String.valueOf(d));
									Geometry line = null;
									// create line for current and last location
									// LINESTRING
									String crossline = "";
									// Example: a previous fix at (lat 1, lon 2) and a current fix
									// at (lat 3, lon 4) give LINESTRING (2 1, 4 3).
									crossline = "LINESTRING ("
											+ previousLocation.getLongitude()
											+ " " + previousLocation.getLatitude()
											+ ", "
											+ currentLocation.getLongitude()
											+ " " + currentLocation.getLatitude()
											+ ")";
									try {
										line = r.read(crossline);
									} catch (ParseException e) {
										e.printStackTrace();
										Map<String, String> map = new HashMap<>();
										map.put("line_path",
												String.valueOf(crossline));
										ErrorReporter.reportException(context,
												mRetrofit, e, map);
									}
									// if line is defined for crossing => line
									// cross event
									if (line != null
											&& fence.getGeometry().intersects(
													line)) {
										triggered = true;
										crossed = true;
										if (devMode)
											Log.d("SolbedexService",
													"====== Triggered event: Crossing "
															+ fence.getName()
															+ " ======");
									}
								} else {

									// else if it's a beacon fence
									if (devMode)
										Log.d("SolbedexService", "        Proximity: "
												+ ((BeaconFence) fence)
														.getProximity());
									// Distance to a beacon fence uses its geometry, with no radius
									// taken off.
									if (d < NEAR_DISTANCE && !isNear) {
										isNear = true;
									}
									// if beacon in circle and event dwell or
									// entry => dwell/entry event
									Beacon2 beacon = null;
									if (beacons != null) {
										for (Beacon2 b : beacons) {
											if (((BeaconFence) fence)
													.getMajor() == b.getMajor()
													&& ((BeaconFence) fence)
															.getMinor() == b.getMinor()) {
												beacon = b;
												break;
											}
										}
									}
									// lower value means closer proximity
									Map<String, Integer> proximityOrder = new HashMap<>();
									proximityOrder.put("immediate", 0);
									proximityOrder.put("near", 1);
									proximityOrder.put("far", 2);
									proximityOrder.put("unknown", 3);
									if (beacon != null
											&& proximityOrder
													.get(beacon
															.getProximity())
													.intValue() <= proximityOrder
													.get(((BeaconFence) fence)
															.getProximity())
													.intValue()) {
										if (!(((BeaconFence) fence)
												.isInside())) {
											triggered = true;
											if (devMode)
												Log.d("SolbedexService",
														"====== Triggered event: Entered "
																+ fence.getName()
																+ "("
																+ ((BeaconFence) fence)
																		.getProximity()
																+ ") ======");
										}
										if (((BeaconFence) fence)
												.isDwelled()) {
											triggered = true;
											if (devMode)
												Log.d("SolbedexService",
														"====== Triggered event: Dwelled "
																+ fence.getName()
																+ "("
																+ ((BeaconFence) fence)
																		.getProximity()
																+ ") ======");
										}
										isInside = true;

									} else {
										// else if no beacon in circle and event
										// exit =>
										// exit event
										if (((BeaconFence) fence)
												.isInside()) {
											triggered = true;
											if (devMode)
												Log.d("SolbedexService",
														"====== Triggered event: Exited "
																+ fence.getName()
																+ "("
																+ ((BeaconFence) fence)
																		.getProximity()
																+ ") ======");
										}

									}

								}
								// Fences skipped for having no active events do not affect
								// minDistance.
								if (d < minDistance) {
									minDistance = d;
								}
							}

							if (devMode) {
								Intent gms = new Intent();
								gms.setAction(NEW_DISTANCE);
								gms.putExtra("distance",
										minDistance < Double.MAX_VALUE / 2 ? String
												.valueOf(Math
														.round(minDistance))
												: "N/A");
								gms.putExtra("inside", isInside);
								context.sendBroadcast(gms);
							}

							// The beacon service is started only on the transition into nearness.
							// Repeat evaluations while near leave it running.
							if (isNear) {
								if (!beaconUpdateRunning) {
									beaconUpdateRunning = true;
									beaconUpdateAllowed = false;

									if (devMode)
										Log.d("SolbedexService",
												"Starting beacon update");
									context.startService(new Intent(context,
											SolbedexBeaconManager.class));
								}

								if (devMode) {
									Intent gms = new Intent();
									gms.setAction(BEACON_SCAN);
									gms.putExtra("scanning", true);
									context.sendBroadcast(gms);
								}

							} else {
								// Stops the service only if it is running, which also re-allows
								// sending.
								stopBeaconUpdate();

								if (devMode) {
									Intent gms = new Intent();
									gms.setAction(BEACON_SCAN);
									gms.putExtra("scanning", false);
									context.sendBroadcast(gms);
								}
							}
							// if event was triggered then send location and
							// beacons
							if (triggered) {
								// Just after scanning starts, the send is held back. The first
								// BroadcastBeaconUpdate then re-runs this evaluation with beacon
								// data and sets the flag again.
								if (beaconUpdateAllowed) {
									// gather beacon info
									ArrayList<BeaconData> beaconData = new ArrayList<>();
									LocationPoint locationData;
									// For a crossing, the previous fix is reported first.
									// sendObservation then sends the current fix once the reply
									// arrives.
									if (!crossed) {
										if (devMode)
											Log.d("SolbedexService", "Location: "
													+ currentLocation.getLatitude()
													+ ", "
													+ currentLocation
															.getLongitude());
										locationData = new LocationPoint(
												currentLocation.getLatitude(),
												currentLocation
														.getLongitude(),
												currentLocation.getAccuracy());
									} else {
										if (devMode)
											Log.d("SolbedexService", "Location: "
													+ previousLocation.getLatitude()
													+ ", "
													+ previousLocation
															.getLongitude());
										locationData = new LocationPoint(
												previousLocation.getLatitude(),
												previousLocation.getLongitude(),
												previousLocation.getAccuracy());
									}

									// Every beacon currently known is reported, not only those
									// that matched a fence.
									if (beacons != null) {
										for (Beacon2 beacon : beacons) {
											if (devMode)
													Log.d("SolbedexService", "Beacon: "
														+ beacon.getUuid()
														+ " - Major: "
														+ beacon.getMajor()
														+ " - Minor: "
														+ beacon.getMinor()
														+ " - Proximity: "
														+ beacon.getProximity()
														+ " - TxPower: "
														+ beacon.getTxPower()
														+ " - RSSI: "
														+ beacon.getRssi());
											beaconData
													.add(new BeaconData(
															beacon.getUuid(),
															beacon.getMajor(),
															beacon.getMinor(),
															beacon.getProximity(),
															beacon.getTxPower(),
															beacon.getRssi()));
										}
									}

									// The return skips updateInterval below. sendObservation calls
									// it from its callback or its no-network branch instead.
									sendObservation(
											locationData,
											SolbedexPreferences.getInstance(
													context).getTags(),
											beaconData
													.toArray(new BeaconData[beaconData
															.size()]));
									// the interval is updated after the observation
									return;
								}

							}

						} else {

							// Reached when the point failed to parse or no fences are loaded.
							stopBeaconUpdate();

							if (devMode) {
								Intent gms = new Intent();
								gms.setAction(BEACON_SCAN);
								gms.putExtra("scanning", false);
								context.sendBroadcast(gms);
							}
						}

						// Reached when nothing was sent. It arms the next GPS alarm unless this
						// fix has already been consumed.
						updateInterval();

					} finally {
						SolbedexService.this.lock.unlock();
					}

				} else {
					if (devMode)
						Log.d("SolbedexService",
								"GPS accuracy is bad ("
										+ String.valueOf(newLocation
												.getAccuracy())
										+ "m), waiting for next GPS update...");
					// shouldUpdateInterval was already set, so the next accurate fix still
					// recomputes the interval.
					scheduleGpsUpdate(interval);
				}

				break;

			case "BroadcastBeaconUpdate":

				if (devMode)
					Log.d("SolbedexService", "------- New beacon update -------");

				// The first beacon result lifts the hold on sending, so a triggered event from
				// this evaluation can be reported.
				if (!beaconUpdateAllowed)
					beaconUpdateAllowed = true;

				// With no fences loaded, nothing is evaluated and the current alarm is left
				// unchanged.
				if (SolbedexDataManager.getInstance().getFences() != null) {

					// Lock access
					lock.lock();

					try {

						// Repeats the current-location evaluation with fresh beacon data. There is
						// no accuracy check, and shouldUpdateInterval is not set here.
						final Location currentLocation = SolbedexDataManager
								.getInstance().getCurrentLocation();
						final Location previousLocation = SolbedexDataManager
								.getInstance().getPreviousLocation();
						final Fence[] fences = SolbedexDataManager.getInstance()
								.getFences();
						final ArrayList<Beacon2> beacons = SolbedexDataManager
								.getInstance().getBeacons();
						// Resetting these fields here can overwrite values from a current-location
						// evaluation whose observation is still awaiting a reply.
						minDistance = Double.MAX_VALUE;
						crossed = false;

						if (devMode)
							Log.d("SolbedexService", "Handling fences...");

						boolean triggered = false;
						Geometry point = null;
						// create current location POINT
						String locStr = "POINT ("
								+ currentLocation.getLongitude() + " "
								+ currentLocation.getLatitude() + ")";

						WKTReader r = new WKTReader();

						try {
							point = r.read(locStr);
						} catch (ParseException e) {
							e.printStackTrace();
							Map<String, String> map = new HashMap<>();
							map.put("location_text", String.valueOf(locStr));
							ErrorReporter.reportException(context, mRetrofit,
									e, map);
						}
						// just in case
						if (point != null && fences != null
								&& fences.length != 0) {
							boolean isInside = false;
							boolean isNear = false;
							double d = Double.MAX_VALUE;
							// loop through each fence to check for events
							for (Fence fence : fences) {

								if (devMode)
									Log.d("SolbedexService", "Fence - "
											+ fence.getName());

								// check if the fence has any active events
								boolean hasActiveEvents = false;

								if (devMode)
									Log.d("SolbedexService", "    States:");
								if (devMode)
									Log.d("SolbedexService",
											"        Entered - "
													+ String.valueOf(fence.isInside()));
								for (FenceEvent event : fence.getEvents()) {
									if (devMode)
										Log.d("SolbedexService",
												"        Event - id("
														+ event.getId()
														+ ") type("
														+ event.getType()
														+ ") active("
														+ String.valueOf(event
																.isActive())
														+ ")");
									if (event.isActive()) {
										hasActiveEvents = true;
									}
								}

								if (!hasActiveEvents) {
									Log.d("SolbedexService",
											"There are no active events for this fence! Skipping it...");
									continue;
								}

								// The same distance rules as above apply: negative inside, radius
								// taken off for point fences, MAX_VALUE for a fence without
								// geometry.
								d = calculateDistance(fence.getGeometry(),
										point);
								// check whether the fence radius is defined, so
								// it's a point and we
								// need to subtract for the radius
								if (fence.getType().equals("point")
										|| fence.getType().equals("polygon")) {
									if (fence.getType().equals("point")) {
										d -= fence.getRadius();
									}
									if (devMode)
										Log.d("SolbedexService", "Distance to "
												+ fence.getName()
												+ " zone = " + String.valueOf(d));
									// if inside or on the edge of the fence =>
									// entry or dwell
									if (d <= 0) {
										// if event type entry is defined and
										// fence not entered => entry event
										if (!fence.isInside()) {
											triggered = true;
											if (devMode)
												Log.d("SolbedexService",
														"====== Triggered event: Entered "
																+ fence.getName()
																+ " ======");
										}
										// if event type dwell is defined and
										// fence already dwelled => dwell event
										if (fence.isDwelled()) {
											triggered = true;
											if (devMode)
												Log.d("SolbedexService",
														"====== Triggered event: Dwelled "
																+ fence.getName()
																+ " ======");
										}

										isInside = true;
										// The absolute value lets minDistance measure the distance
										// to the edge even while inside.
										d = Math.abs(d);
									} else {
										// else if event type exit is defined and
										// fence entered => exit event
										if (fence.isInside()) {
											triggered = true;
											if (devMode)
												Log.d("SolbedexService",
														"====== Triggered event: Exited "
																+ fence.getName()
																+ " ======");
										}
									}

								} else if (fence.getType().equals("line")) {
									if (devMode)
										Log.d("SolbedexService", "Distance to "
												+ fence.getName()
												+ " zone = " + String.valueOf(d));
									Geometry line = null;
									// create line for current and last location
									// LINESTRING
									String crossline = "";
									crossline = "LINESTRING ("
											+ previousLocation.getLongitude()
											+ " " + previousLocation.getLatitude()
											+ ", "
											+ currentLocation.getLongitude()
											+ " " + currentLocation.getLatitude()
											+ ")";
									try {
										line = r.read(crossline);
									} catch (ParseException e) {
										e.printStackTrace();
										Map<String, String> map = new HashMap<>();
										map.put("line_path",
												String.valueOf(crossline));
										ErrorReporter.reportException(context,
												mRetrofit, e, map);
									}
									// if line is defined for crossing =>
									// crossline event
									if (line != null
											&& fence.getGeometry().intersects(
													line)) {
										triggered = true;
										crossed = true;
										if (devMode)
											Log.d("SolbedexService",
													"====== Triggered event: Crossing "
															+ fence.getName()
															+ " ======");
									}
								} else {

									// else if it's a beacon fence
									if (devMode)
										Log.d("SolbedexService", "        Proximity: "
												+ ((BeaconFence) fence)
														.getProximity());
									// Keeps isNear true, and scanning running, as long as any
									// beacon fence stays within NEAR_DISTANCE.
									if (d < NEAR_DISTANCE && !isNear) {
										isNear = true;
									}
									// if beacon in circle and event dwell or
									// entry => dwell/entry event
									Beacon2 beacon = null;
									if (beacons != null) {
										for (Beacon2 b : beacons) {
											if (((BeaconFence) fence)
													.getMajor() == b.getMajor()
													&& ((BeaconFence) fence)
															.getMinor() == b.getMinor()) {
												beacon = b;
												break;
											}
										}
									}
									// lower value means closer proximity
									Map<String, Integer> proximityOrder = new HashMap<>();
									proximityOrder.put("immediate", 0);
									proximityOrder.put("near", 1);
									proximityOrder.put("far", 2);
									proximityOrder.put("unknown", 3);
									if (beacon != null
											&& proximityOrder
													.get(beacon
															.getProximity())
													.intValue() <= proximityOrder
													.get(((BeaconFence) fence)
															.getProximity())
													.intValue()) {
										if (!(((BeaconFence) fence)
												.isInside())) {
											triggered = true;
											if (devMode)
												Log.d("SolbedexService",
														"====== Triggered event: Entered "
																+ fence.getName()
																+ "("
																+ ((BeaconFence) fence)
																		.getProximity()
																+ ") ======");
										}
										if (((BeaconFence) fence)
												.isDwelled()) {
											triggered = true;
											if (devMode)
												Log.d("SolbedexService",
														"====== Triggered event: Dwelled "
																+ fence.getName()
																+ "("
																+ ((BeaconFence) fence)
																		.getProximity()
																+ ") ======");
										}

										isInside = true;

									} else {
										// else if no beacon in circle and event
										// exit =>
										// exit event
										if (((BeaconFence) fence)
												.isInside()) {
											triggered = true;
											if (devMode)
												Log.d("SolbedexService",
														"====== Triggered event: Exited "
																+ fence.getName()
																+ "("
																+ ((BeaconFence) fence)
																		.getProximity()
																+ ") ======");
										}

									}

								}
								if (d < minDistance) {
									minDistance = d;
								}
							}

							if (devMode) {
								Intent gms = new Intent();
								gms.setAction(NEW_DISTANCE);
								gms.putExtra("distance",
										minDistance < Double.MAX_VALUE / 2 ? String
												.valueOf(Math
														.round(minDistance))
												: "N/A");
								gms.putExtra("inside", isInside);
								context.sendBroadcast(gms);
							}

							if (isNear) {
								if (!beaconUpdateRunning) {
									beaconUpdateRunning = true;
									beaconUpdateAllowed = false;

									if (devMode)
										Log.d("SolbedexService",
												"Starting beacon update");
									context.startService(new Intent(context,
											SolbedexBeaconManager.class));
								}

								if (devMode) {
									Intent gms = new Intent();
									gms.setAction(BEACON_SCAN);
									gms.putExtra("scanning", true);
									context.sendBroadcast(gms);
								}

							} else {
								stopBeaconUpdate();

								if (devMode) {
									Intent gms = new Intent();
									gms.setAction(BEACON_SCAN);
									gms.putExtra("scanning", false);
									context.sendBroadcast(gms);
								}
							}
							// if event was triggered then send location and
							// beacons
							if (triggered) {
								// True here unless scanning has just been started again by this
								// same evaluation.
								if (beaconUpdateAllowed) {
									// gather beacon info
									ArrayList<BeaconData> beaconData = new ArrayList<>();
									LocationPoint locationData;
									if (!crossed) {
										if (devMode)
											Log.d("SolbedexService", "Location: "
													+ currentLocation.getLatitude()
													+ ", "
													+ currentLocation
															.getLongitude());
										locationData = new LocationPoint(
												currentLocation.getLatitude(),
												currentLocation
														.getLongitude(),
												currentLocation.getAccuracy());
									} else {
										if (devMode)
											Log.d("SolbedexService", "Location: "
													+ previousLocation.getLatitude()
													+ ", "
													+ previousLocation
															.getLongitude());
										locationData = new LocationPoint(
												previousLocation.getLatitude(),
												previousLocation.getLongitude(),
												previousLocation.getAccuracy());
									}

									if (beacons != null) {
										for (Beacon2 beacon : beacons) {
											if (devMode)
													Log.d("SolbedexService", "Beacon: "
														+ beacon.getUuid()
														+ " - Major: "
														+ beacon.getMajor()
														+ " - Minor: "
														+ beacon.getMinor()
														+ " - Proximity: "
														+ beacon.getProximity()
														+ " - TxPower: "
														+ beacon.getTxPower()
														+ " - RSSI: "
														+ beacon.getRssi());
											beaconData
													.add(new BeaconData(
															beacon.getUuid(),
															beacon.getMajor(),
															beacon.getMinor(),
															beacon.getProximity(),
															beacon.getTxPower(),
															beacon.getRssi()));
										}
									}

									// Returns before updateInterval. The observation callback
									// calls it instead, and it has an effect only if a GPS fix is
									// still unconsumed.
									sendObservation(
											locationData,
											SolbedexPreferences.getInstance(
													context).getTags(),
											beaconData
													.toArray(new BeaconData[beaconData
															.size()]));
									// the interval is updated after the observation
									return;
								}

							}

						} else {

							// No parsable point or no fences: beacon scanning is stopped.
							stopBeaconUpdate();

							if (devMode) {
								Intent gms = new Intent();
								gms.setAction(BEACON_SCAN);
								gms.putExtra("scanning", false);
								context.sendBroadcast(gms);
							}
						}

						// Has no effect unless a GPS fix has arrived since updateInterval last
						// ran.
						updateInterval();

					} finally {
						SolbedexService.this.lock.unlock();
					}

				} else {
					// Leaves the switch at once. The lock was never taken in this case.
					return;
				}

				break;

			case NEW_INSTANCE_ID:
				
				if (devMode)
					Log.d("SolbedexService", "------- New instance id -------");
	
				// Read from preferences, so the new id must be stored before this broadcast is
				// sent.
				final String newInstanceId = SolbedexPreferences.getInstance(
						context).getInstanceId();
	
				Log.d("SolbedexService", "Instance ID: " + newInstanceId);
	
				final long installId = SolbedexPreferences.getInstance(context)
						.getInstallId();
				// A negative install id means registration has not finished. registerInstallId
				// always sends the id stored at that time, so nothing is lost by skipping.
				if (installId >= 0) {
					// request to update the new instance id
					updateInstanceId(newInstanceId, installId);
				} else {
					// the install id isn't set
					// no need to update the instance id
					return;
				}
	
				break;
	
			case UPDATE_FENCES:

				if (devMode)
					Log.d("SolbedexService", "------- Update fences -------");

				// Keeps updateInterval from replacing the short alarm below with its own longer
				// delay, until fetchFences succeeds.
				fenceUpdatePending = true;

				// clearing the init location makes the next GPS update fetch the fences
				SolbedexDataManager.getInstance().setInitLocation(null);
				// Calls cancelGpsUpdate first, so any longer pending alarm is dropped.
				scheduleGpsUpdate(MIN_INTERVAL);
				
				if (devMode)
					Log.d("SolbedexService", "Update fences after " + MIN_INTERVAL + "s");
	
				break;
			}
		}
	};

	/**
	 * Every start command ensures the SolbeDex instance exists. Only the first one after creation,
	 * or after onDestroy, checks GPS and Bluetooth, reports problems to the callback and then
	 * registers or starts tracking.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (devMode)
			Log.d("SolbedexService", "Starting service...");

		if (!SolbeDex.isCreated()) {

			if (devMode)
				Log.d("SolbedexService",
						"SolbeDex instance is not created. Creating...");

			String appKey = SolbedexPreferences.getInstance(context).getAppKey();

			// Rebuilds the instance from the stored app key, for example after the process was
			// restarted by START_STICKY.
			new SolbeDex.Builder(getApplicationContext(), appKey, null)
					.build();

		}

		if (!started) {

			started = true;

		} else {
			// Later start commands change nothing. Tracking already runs from the first start.
			return START_STICKY;
		}

		this.alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		if (devMode)
			Log.d("SolbedexService", "Android SDK Versions: " + Build.VERSION.SDK_INT);

		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// A disabled GPS provider is only reported. Tracking is still set up below.
		if (!gpsEnabled) {

			// GPS is not activated
			if (SolbedexPreferences.getInstance(context).getServiceCallback() != null) {
				SolbedexPreferences
						.getInstance(context)
						.getServiceCallback()
						.onError(
								new SolbedexError(SolbedexError.ErrorType.GPS_UNAVAILABLE,
										"GPS is not activated"));
			}

		}

		if (!gpsEnabled && devMode)
			Log.d("SolbedexService", "GPS is not activated!");

		// check for BLE only on Android 4.3 and higher
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

			boolean bleEnabled = false;
			if (context.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE)) {
				BluetoothManager bluetoothManager = (BluetoothManager) context
						.getSystemService(Context.BLUETOOTH_SERVICE);
				BluetoothAdapter bluetoothAdapter = bluetoothManager
						.getAdapter();
				// bleEnabled stays false when the feature is missing or the adapter is switched
				// off. Both cases report BLE_UNAVAILABLE.
				if (bluetoothAdapter.isEnabled()) {
					bleEnabled = true;
				}
			}

			if (!bleEnabled) {

				// BLE is not activated
				if (SolbedexPreferences.getInstance(context)
						.getServiceCallback() != null) {
					SolbedexPreferences
							.getInstance(context)
							.getServiceCallback()
							.onError(
									new SolbedexError(
											SolbedexError.ErrorType.BLE_UNAVAILABLE,
											"BLE is not activated"));
				}
			}

			if (!bleEnabled && devMode)
				Log.d("SolbedexService", "Bluetooth is not activated!");
		} else {

			if (devMode)
				Log.d("SolbedexService",
						"Your phone is not compatible with Bluetooth LE");

			// BLE is not supported
			if (SolbedexPreferences.getInstance(context).getServiceCallback() != null) {
				SolbedexPreferences
						.getInstance(context)
						.getServiceCallback()
						.onError(
								new SolbedexError(SolbedexError.ErrorType.BLE_UNAVAILABLE,
										"BLE is not supported"));
			}

		}

		String appKey = SolbedexPreferences.getInstance(context).getAppKey();
		String instanceId = SolbedexPreferences.getInstance(context)
				.getInstanceId();

		// With no app key, neither registration nor tracking starts. onStarted is still reported
		// below.
		if (appKey.isEmpty()) {

			if (devMode)
				Log.d("SolbedexService",
						"You haven't set your application key...");

		} else if (SolbedexPreferences.getInstance(context).getInstallId() < 0) {

			if (devMode)
				Log.d("SolbedexService", "Install ID is not set");
			// Tracking begins only from the success callback of registration, once an install id
			// has been stored.
			registerInstallId(appKey, instanceId);

		} else {

			if (devMode)
				Log.d("SolbedexService", "Install ID is set");
			startTracking();

		}

		// Called for every start command that reaches this point, even when tracking could not
		// begin.
		if (SolbedexPreferences.getInstance(context).getServiceCallback() != null) {
			SolbedexPreferences.getInstance(context).getServiceCallback()
					.onStarted();
		}

		return START_STICKY;
	}

	/**
	 * Tears down in this order: the foreground notification, the receiver, the pending alarm and
	 * retries, beacon scanning and the tick timer. The start guard is then cleared and onStopped
	 * is reported.
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();

		if (devMode)
			Log.d("SolbedexService", "Stopping service...");

		if (SolbedexPreferences.getInstance(context).isForegroundForced())
			stopForeground(true);

		unregisterReceiver(receiver);
		// cancel the scheduled GPS update and any pending retry
		cancelGpsUpdate();
		// A null token removes every pending retry runnable posted to this handler.
		mRetryHandler.removeCallbacksAndMessages(null);

		stopBeaconUpdate();
		// cancel timer and task
		timer.cancel();
		// let the next start of the service set up tracking again
		started = false;

		if (SolbedexPreferences.getInstance(context).getServiceCallback() != null) {
			SolbedexPreferences.getInstance(context).getServiceCallback()
					.onStopped();
		}

	}

	/**
	 * When the app's task is removed, the foreground notification is dropped. On KitKat only, a
	 * one-shot alarm also restarts this service.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		if (SolbedexPreferences.getInstance(context).isForegroundForced())
			stopForeground(true);

		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
			final Intent restart = new Intent(this, this.getClass());
			final AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
			final PendingIntent pendingRestart = PendingIntent.getService(this,
					2, restart, PendingIntent.FLAG_ONE_SHOT);

			// INTERVAL_HOUR is 3,600,000 ms, so the restart is due 1000 ms from now.
			final long triggerTime = System.currentTimeMillis()
					+ (AlarmManager.INTERVAL_HOUR / 3600);
			alarmService.setExact(AlarmManager.RTC, triggerTime, pendingRestart);
		}
	}

	/**
	 * Arms a single wake-up alarm delay seconds from now, replacing any earlier one. From KitKat
	 * on, AlarmManager.set is inexact, so the broadcast can arrive later than requested.
	 */
	public final void scheduleGpsUpdate(int delay) {
		cancelGpsUpdate();
		if (devMode)
			Log.d("SolbedexService", "Starting GPS update after "
					+ String.valueOf(delay) + " sec");

		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, delay);

		alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
				gpsPendingIntent);
	}

	/**
	 * Any exception from the cancel call is swallowed and only logged in dev mode.
	 */
	private void cancelGpsUpdate() {
		if (devMode)
			Log.d("SolbedexService", "Cancelling GPS update");
		try {
			alarmManager.cancel(gpsPendingIntent);
		} catch (Exception e) {
			if (devMode)
				Log.d("SolbedexService", "Error cancelling GPS update");
		}
	}

	/**
	 * Does nothing unless scanning was started. This makes repeated calls from evaluations and
	 * onDestroy harmless.
	 */
	private void stopBeaconUpdate() {
		if (beaconUpdateRunning) {
			beaconUpdateRunning = false;
			beaconUpdateAllowed = true;
			if (devMode)
				Log.d("SolbedexService", "Cancelling beacon update");
			context.stopService(new Intent(context, SolbedexBeaconManager.class));
		}
	}

	/**
	 * One second is the shortest alarm this service sets. It gets the first GPS fix quickly.
	 */
	private void startTracking() {
		if (devMode)
			Log.d("SolbedexService", "Initialising tracking services...");
		scheduleGpsUpdate(1);
	}

	/**
	 * Asks the server for an install id and keeps retrying every RETRY_DELAY on a null body, a
	 * failure or no network. Only a non-null body stores the id and starts tracking.
	 */
	private void registerInstallId(final String appKey,
			final String instanceId) {

		if (devMode)
			Log.d("SolbedexService", "Getting Install ID...");

		if (DeviceUtil.isNetworkAvailable(context)) {

			SolbedexApi api = mRetrofit.create(SolbedexApi.class);
			// Besides the app key and instance id, the request carries device manufacturer, model,
			// total memory, platform name and SDK level.
			Call<InstallResponse> responseCall = api.getInstallId(
					"/install",
					new InstallRequest(appKey, instanceId, Build.MANUFACTURER,
							Build.MODEL, DeviceUtil
									.getTotalMemory(context), "Android",
							String.valueOf(Build.VERSION.SDK_INT)));
			responseCall.enqueue(new Callback<InstallResponse>() {

				@Override
				public void onResponse(Call<InstallResponse> call,
						Response<InstallResponse> response) {
					// Retrofit calls onResponse for any HTTP response. Error statuses arrive here
					// with a null body and take the retry path.
					if (response.body() != null) {

						InstallResponse installResponse = response.body();

						if (devMode)
							Log.d("SolbedexService", "Get Install ID succeeded!");
						if (devMode)
							Log.d("SolbedexService", installResponse.getId() + "");

						SolbedexPreferences.getInstance(context).setInstallId(
								installResponse.getId());

						// start tracking when we have the install id
						startTracking();
					} else {
						if (devMode)
							Log.d("SolbedexService", "Wrong Install ID!");
						ErrorReporter.reportException(context, mRetrofit,
								new NullPointerException("responce.body is null"),
								new HashMap<String, String>());
						// retry getting the install id
						mRetryHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								registerInstallId(appKey, instanceId);
							}
						}, RETRY_DELAY);

					}
				}

				@Override
				public void onFailure(Call<InstallResponse> call, Throwable t) {
					if (devMode)
						Log.d("SolbedexService", "Getting Install ID has failed!");
					// retry getting the install id
					mRetryHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							registerInstallId(appKey, instanceId);
						}
					}, RETRY_DELAY);

				}
			});

		} else {
			if (devMode)
				Log.d("SolbedexService", "No internet connection!");
			mRetryHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					registerInstallId(appKey, instanceId);
				}
			}, RETRY_DELAY);

		}

	}

	/**
	 * Sends the new instance id for an existing install. Failures and missing network are retried
	 * every RETRY_DELAY, but a null response body is only reported and not retried.
	 */
	private void updateInstanceId(final String instanceId,
			final long installId) {

		if (devMode)
			Log.d("SolbedexService", "Updating Instance ID...");

		if (DeviceUtil.isNetworkAvailable(context)) {

			SolbedexApi api = mRetrofit.create(SolbedexApi.class);
			// The install id goes into the path, with a trailing slash.
			Call<InstallResponse> responseCall = api.updateInstanceId("/install/" + String.valueOf(installId) + "/",
					new InstanceIdRequest(instanceId, Build.MANUFACTURER,
							Build.MODEL, DeviceUtil
					.getTotalMemory(context), "Android",
									String.valueOf(Build.VERSION.SDK_INT)));
			responseCall.enqueue(new Callback<InstallResponse>() {

				@Override
				public void onResponse(Call<InstallResponse> call,
									   Response<InstallResponse> response) {
					if (response.body() != null) {

						InstallResponse installResponse = response.body();

						if (devMode)
							Log.d("SolbedexService", "Update Instance ID succeeded!");
						if (devMode)
							Log.d("SolbedexService", installResponse.getId() + "");
					} else {
						if (devMode)
							Log.d("SolbedexService", "Update Instance ID has failed!");
						ErrorReporter.reportException(context, mRetrofit,
								new NullPointerException("responce.body is null"),
								new HashMap<String, String>());
					}
				}

				@Override
				public void onFailure(Call<InstallResponse> call, Throwable t) {
					if (devMode)
						Log.d("SolbedexService", "Update Instance ID has failed!");
					// retry updating the instance id
					mRetryHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							updateInstanceId(instanceId, installId);
						}
					}, RETRY_DELAY);

				}
			});

		} else {
			if (devMode)
				Log.d("SolbedexService", "No internet connection!");
			mRetryHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					updateInstanceId(instanceId, installId);
				}
			}, RETRY_DELAY);

		}

	}

	/**
	 * Queries fences around the given location, keeps only usable entries, parses their WKT
	 * geometry, builds Fence or BeaconFence objects and replaces the stored array. Retries read
	 * the current initial location again instead of reusing the argument.
	 */
	private void fetchFences(final Location location) {

		if (devMode)
			Log.d("SolbedexService", "Getting SolbeDex fences...");

		if (DeviceUtil.isNetworkAvailable(context)) {

			SolbedexApi api = mRetrofit.create(SolbedexApi.class);
			Call<GeoFence[]> responseCall = api.getLocations("/install/location",
					SolbedexPreferences.getInstance(context).getInstallId(), location.getLatitude(),
					location.getLongitude(), searchRadius);
			responseCall.enqueue(new Callback<GeoFence[]>() {

				@Override
				public void onResponse(Call<GeoFence[]> call,
						Response<GeoFence[]> response) {
					if (response.body() != null) {

						if (devMode)
							Log.d("SolbedexService", "Getting fences has succeeded!");

						GeoFence[] resp = response.body();

						List<Fence> fences = new ArrayList<>();
						WKTReader r = new WKTReader();
						String uuid = SolbedexPreferences.getInstance(context)
								.getUuid();

						for (GeoFence element : resp) {

							// Skips entries without events, and entries whose uuid is set but
							// differs from the one stored in preferences. Entries with a null uuid
							// are kept.
							if (element.getEvents().length <= 0
									|| (element.getUuid() != null && !element
											.getUuid().equals(uuid))) {
								if (devMode)
									Log.d("SolbedexService",
											"There is no events for this location");
								continue;
							}

							if (devMode) {
								Log.d("SolbedexService", "-- "
										+ element.getName() + " --");
								Log.d("SolbedexService",
										"    Type:            "
												+ element.getType());
								if (element.getType().equals("beacon")) {
									Log.d("SolbedexService",
											"    UUID:            "
													+ element.getUuid());
									Log.d("SolbedexService",
											"    Major:           "
													+ element.getMajor());
									Log.d("SolbedexService",
											"    Minor:           "
													+ element.getMinor());
									Log.d("SolbedexService",
											"    Proximity:       "
													+ element.getProximity());
								} else if (element.getType().equals("point")) {
									Log.d("SolbedexService",
											"    Radius:          "
													+ element.getRadius());
								}
								Log.d("SolbedexService",
										"    Inside:          "
												+ String.valueOf(element
														.getInside()));
								Log.d("SolbedexService",
										"    Dwelled seconds: "
												+ element
														.getDwelledSeconds());
								Log.d("SolbedexService",
										"    Events:          "
												+ element.getEvents().length);
							}

							// The geometry stays null when the location is missing or fails to
							// parse. calculateDistance later returns MAX_VALUE for such a fence.
							Geometry geo = null;
							try {
								if (element.getLocation() != null) {
									geo = r.read(element.getLocation());
								}
							} catch (ParseException e) {
								e.printStackTrace();
								Map<String, String> map = new HashMap<>();
								map.put("resp.location",
										String.valueOf(element.getLocation()));
								ErrorReporter.reportException(context, mRetrofit,
										e, map);
							}

							List<FenceEvent> events = new ArrayList<>();
							for (EventData resEvent : element.getEvents()) {
								// The sixth argument is true when cooldownCurrent is negative, and
								// the seventh when the entry's dwelled seconds reach the dwell
								// window. Example: cooldownCurrent -1 gives true; dwelled 120
								// against window 300 gives false.
								FenceEvent event = new FenceEvent(
										resEvent.getId(), resEvent.getType(),
										resEvent.getDwellWindow(), resEvent.getCooldownPeriod(),
										resEvent.getCooldownCurrent(), resEvent.getCooldownCurrent() < 0, element
												.getDwelledSeconds() >= resEvent
												.getDwellWindow());
								events.add(event);
								// Logged whatever the dev mode setting.
								Log.d("SolbedexService", "        - id("
										+ event.getId() + ") type("
										+ event.getType()
										+ ") dwell_window("
										+ event.getDwellWindow()
										+ ") cooldown_period("
										+ event.getCooldownPeriod()
										+ ") cooldown_current("
										+ event.getCooldownCurrent()
										+ ") active("
										+ String.valueOf(event.isActive()) + ")");
							}

							if (!element.getType().equals("beacon")) {
								fences.add(new Fence(element.getId(), element
										.getName(), element.getType(), geo,
										element.getRadius(), element
												.getTimeZoneId(), events,
										element.getInside(), element
												.getDwelledSeconds()));
							} else {
								fences.add(new BeaconFence(element.getId(),
										element.getName(), element.getType(),
										geo, element.getRadius(), element
												.getUuid(), element.getMajor(),
										element.getMinor(),
										element.getProximity(), element
																.getTimeZoneId(),
										events, element
												.getInside(), element
												.getDwelledSeconds()));
							}

						}

						// The whole array is replaced. Local inside and dwell state now comes from
						// the server's values for each fence.
						SolbedexDataManager.getInstance().setFences(
								fences.toArray(new Fence[fences.size()]));

						// Requests a fix after 1 s so the new fences are evaluated straight away,
						// even while a refresh is pending.
						scheduleGpsUpdate(1);

						fenceUpdatePending = false;

					} else {
						if (devMode)
							Log.d("SolbedexService", "Getting fences has failed!");
						// retry getting the fences
						mRetryHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								fetchFences(SolbedexDataManager.getInstance().getInitLocation());
							}
						}, RETRY_DELAY);

						ErrorReporter.reportException(context, mRetrofit,
								new NullPointerException("responce.body is null"),
								new HashMap<String, String>());
					}
				}

				@Override
				public void onFailure(Call<GeoFence[]> call, Throwable t) {
					if (devMode)
						Log.d("SolbedexService", "Getting fences has failed!");
					// retry getting the fences
					mRetryHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							fetchFences(SolbedexDataManager.getInstance()
									.getInitLocation());
						}
					}, RETRY_DELAY);

				}
			});

		} else {
			if (devMode)
				Log.d("SolbedexService", "No internet connection!");
			mRetryHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					fetchFences(SolbedexDataManager.getInstance().getInitLocation());
				}
			}, RETRY_DELAY);

		}

	}

	/**
	 * Posts one observation and handles every reply action. Each exit path ends by calling
	 * updateInterval, except after a crossing, which first sends a second observation with the
	 * current fix.
	 */
	private void sendObservation(final LocationPoint location,
			final Map<String, String> tags, final BeaconData[] beacons) {

		if (devMode)
			Log.d("SolbedexService", "Sending to server...");

		// Without a network or a client, the observation is dropped rather than queued.
		if (DeviceUtil.isNetworkAvailable(context) && mRetrofit != null) {

			SolbedexApi api = mRetrofit.create(SolbedexApi.class);
			Call<ObservationResponse> responseCall = api.sendObservation(
					"/observation", new ObservationRequest(location, beacons,
							tags, SolbedexPreferences.getInstance(context)
									.getInstallId()));
			// Any HTTP response, including an error status, counts as sent. Only the body decides
			// whether actions are processed.
			responseCall.enqueue(new Callback<ObservationResponse>() {

				@Override
				public void onResponse(Call<ObservationResponse> call,
						Response<ObservationResponse> response) {

					if (devMode)
						Log.d("SolbedexService",
								"Observation was sent successfully!");

					if (devMode) {
						Intent gms = new Intent();
						gms.setAction(REPORT_SENT);
						context.sendBroadcast(gms);
					}

					if (response.body() != null) {
						ObservationResponse observationResponse = response.body();
						if (devMode)
							Log.d("SolbedexService", observationResponse.getId() + "");
						if (devMode)
							Log.d("SolbedexService", observationResponse.getEvents() + "");

						ServerAction[] events = observationResponse.getEvents();

						if (events != null) {
							for (ServerAction event : events) {

								// A non-null proximity marks the action as belonging to a beacon
								// fence, so the beacon handler must also match that proximity.
								if (event.getProximity() != null) {
									// beacon event
									handleBeaconEvent(event.getLocationId(),
											event.getEvent(), event.getProximity());
								} else {
									// location event
									handleFenceEvent(event.getLocationId(),
											event.getEvent());
								}

								if (event.getData() != null) {

									if (devMode)
										Log.d("SolbedexService", event.getData() + "");

									Context context = SolbedexService.this.context;
									Calendar cal = Calendar.getInstance();
									int currentHour = cal
											.get(Calendar.HOUR_OF_DAY);
									boolean isSilenceTime;
									int silenceTimeStart = SolbedexPreferences
											.getInstance(context)
											.getSilenceStart();
									int silenceTimeStop = SolbedexPreferences
											.getInstance(context)
											.getSilenceStop();

									// When start is not after stop, the window is [start, stop),
									// and equal values mean no silence. Otherwise it wraps
									// midnight. Example: start 22, stop 6 gives silence at hours
									// 22, 23 and 0 through 6.
									if (silenceTimeStart <= silenceTimeStop) {
										isSilenceTime = currentHour >= silenceTimeStart
												&& currentHour < silenceTimeStop;
									} else {
										isSilenceTime = currentHour < silenceTimeStart
												&& currentHour > silenceTimeStop;
										isSilenceTime = !isSilenceTime;
									}

									if (!isSilenceTime) {

										if (devMode)
											Log.d("SolbedexService",
													"Silence time: NO");

										// extracting notification data from
										// action
										String title = (String) event.getData().get(
												"gm:msg:title");
										String body = (String) event.getData().get(
												"gm:msg:body");
										String notificationLargeIconUrl = (String) event
												.getData().get("gm:msg:image_url");

										Map<String, String> tempMap = event
												.getData();

										tempMap.remove("gm:msg:title");
										tempMap.remove("gm:msg:body");
										tempMap.remove("gm:msg:image_url");

										final SolbedexActionBasic basicData = new SolbedexActionBasic(
												title, body,
												notificationLargeIconUrl);
										final SolbedexActionData messageData = new SolbedexActionData(
												tempMap);

										// The custom data broadcast is sent only when keys remain
										// after the message fields are removed.
										if (tempMap.size() > 0) {

											Intent solbedexActionData = new Intent();
											solbedexActionData
													.setAction("SolbedexActionData");
											solbedexActionData.putExtra(
													"SolbedexActionDataContent",
													messageData);
											SolbedexService.this.context
													.sendBroadcast(solbedexActionData);
										}

										// The basic message broadcast needs both a title and a
										// body. An image URL alone is not enough.
										if (title != null && body != null) {

											Intent solbedexActionBasic = new Intent();
											solbedexActionBasic
													.setAction("SolbedexActionBasic");
											solbedexActionBasic.putExtra(
													"SolbedexActionBasicContent",
													basicData);
											SolbedexService.this.context
													.sendBroadcast(solbedexActionBasic);
										}

									} else {

										if (devMode)
											Log.d("SolbedexService",
													"Silence time: YES (ignoring messages)");

									}
								}
							}
						}

					} else {
						ErrorReporter.reportException(context, mRetrofit,
								new NullPointerException("responce.body is null"),
								new HashMap<String, String>());
					}

					// Clearing crossed first makes the follow-up reply take the else branch. Only
					// one extra observation is sent, with the same tags and beacons.
					if (crossed) {
						// if crossed is still true we are to send the current location now
						crossed = false;
						Location newLocation = SolbedexDataManager.getInstance().getCurrentLocation();
						LocationPoint locationData = new LocationPoint(
								newLocation.getLatitude(),
								newLocation.getLongitude(), newLocation.getAccuracy());

						sendObservation(locationData, tags, beacons);
					} else {
						// update interval after the observation
						updateInterval();
					}

				}

				// A failed send is not retried. Only the next alarm is armed.
				@Override
				public void onFailure(Call<ObservationResponse> call, Throwable t) {
					if (devMode)
						Log.d("SolbedexService", "Observation wasn't sent!");

					// update interval after the observation
					updateInterval();

				}
			});

		} else {
			if (devMode)
				Log.d("SolbedexService", "No internet connection!");

			// update interval after the observation
			updateInterval();

		}
	}

	/**
	 * Computes the next GPS delay in seconds from minDistance, averageSpeed and dwell and cooldown
	 * deadlines, sets the GPS priority, may trigger a fence refetch and arms the alarm. Example:
	 * minDistance 900, averageSpeed 28, speed 10 gives an average of about 19.0, then 900/19.0/2 ≈
	 * 23.7, which rounds to 24 s.
	 */
	private void updateInterval() {
		if (shouldUpdateInterval) {
			shouldUpdateInterval = false;

			final Location initLocation = SolbedexDataManager.getInstance()
					.getInitLocation();
			final Location currentLocation = SolbedexDataManager.getInstance()
					.getCurrentLocation();

			// Both the initial and the current location must be set when this runs.
			float totalDistanceFromInit = initLocation
					.distanceTo(currentLocation);
			float speed = currentLocation.getSpeed();
			float gpsAccuracy = currentLocation.getAccuracy();
			if (devMode)
				Log.d("SolbedexService",
						"Speed         = " + speed + "m/s");
			// Example: averageSpeed 28 and speed 0 give 14.0001. Repeated stationary fixes halve
			// it until minSpeed stops the fall at 0.5.
			averageSpeed = ((averageSpeed + speed) / 2) + speedEpsilon;
			if (averageSpeed < minSpeed)
				averageSpeed = minSpeed;

			if (devMode)
				Log.d("SolbedexService", "Avr Speed     = " + averageSpeed + "m/s");

			// Written in negated form so that NaN also fails the check. An invalid average is
			// reported and reset to minSpeed.
			if (!(averageSpeed > 0.0f) || !(averageSpeed <= Float.MAX_VALUE)) {
				Map<String, String> map = new HashMap<>();
				map.put("speed", String.valueOf(speed));
				map.put("mAverageSpeed", String.valueOf(averageSpeed));
				ErrorReporter.reportException(context, mRetrofit, new NullPointerException(
						"Calculate avg speed error"), map);
				averageSpeed = minSpeed;
			}

			if (devMode)
				if (minDistance < Double.MAX_VALUE / 2)
					Log.d("SolbedexService", "Min Dist      = " + String.valueOf(minDistance)
							+ "m");
				else
					Log.d("SolbedexService", "Min Dist      = N/A");

			// calculate interval => min distance / avr speed / 2
			int calcInterval = Math.round(((float) (minDistance / averageSpeed))
					/ 2);
			if (devMode)
				Log.d("SolbedexService", "Interval(sp)  = "
						+ String.valueOf(calcInterval));

			// compare with interval when next dwell event will fire
			int dwellInterval = getDwellInterval();
			// Example: a dwell window of 300 s with 280 s dwelled gives 20, lowering a 24 s
			// interval to 20.
			if (calcInterval > dwellInterval) {
				calcInterval = dwellInterval;
			}
			if (devMode)
				Log.d("SolbedexService", "Interval(dw)  = "
						+ String.valueOf(calcInterval));

			// compare with interval when next cooldown event will stop
			int cooldownInterval = getCooldownInterval();
			// Example: a cooldown period of 60 with 50 elapsed gives 10 + 5 = 15, lowering 20 to
			// 15.
			if (calcInterval > cooldownInterval) {
				calcInterval = cooldownInterval;
			}
			if (devMode)
				Log.d("SolbedexService", "Interval(cd)  = "
						+ String.valueOf(calcInterval));

			// check interval
			if (calcInterval > MAX_INTERVAL) {
				if (devMode)
					Log.d("SolbedexService",
							"Interval is too big. Set to MAX_INTERVAL = "
									+ String.valueOf(MAX_INTERVAL));
				calcInterval = MAX_INTERVAL;
			}
			if (calcInterval < MIN_INTERVAL) {
				if (devMode)
					Log.d("SolbedexService",
							"Interval is too small. Set to MIN_INTERVAL = "
									+ String.valueOf(MIN_INTERVAL));
				calcInterval = MIN_INTERVAL;
			}

			if (devMode)
				Log.d("SolbedexService", "GPS Accuracy      = "
						+ String.valueOf(gpsAccuracy) + "m");
			// GPS priority: 1 = balanced power, 2 = high accuracy
			int newAccuracy;
			// Near a fence the first choice is high accuracy. If later fixes still report worse
			// than 30 m, priority drops to balanced while highAccuracyActive stays set, and it
			// returns to high once accuracy improves.
			if (minDistance < highAccuracyDistance) {
				if ((gpsAccuracy > accuracyThreshold)
						&& (highAccuracyActive)) {
					if (devMode)
						Log.d("SolbedexService", "Accuracy Mode     = BALANCED_POWER");
					SolbedexPreferences.getInstance(context).setGpsPriority(1);
					newAccuracy = 1;
				} else {
					if (devMode)
						Log.d("SolbedexService", "Accuracy Mode     = HIGH_ACCURACY");
					SolbedexPreferences.getInstance(context).setGpsPriority(2);
					newAccuracy = 2;
					highAccuracyActive = true;
				}
			} else {
				if (devMode)
					Log.d("SolbedexService", "Accuracy Mode      = BALANCED_POWER");
				SolbedexPreferences.getInstance(context).setGpsPriority(1);
				newAccuracy = 1;
				highAccuracyActive = false;
			}

			// if distance from previous init location is bigger than 1 km,
			// update fences
			if (totalDistanceFromInit > 1000) {
				SolbedexDataManager.getInstance().setInitLocation(null);
				calcInterval = MIN_INTERVAL;
				if (devMode)
					Log.d("SolbedexService", "Update fences after " + MIN_INTERVAL + "s");
			}

			// Stored so a fix rejected for accuracy can re-arm with the same delay.
			interval = calcInterval;

			// if update of the fences is planned then skip
			// cancelling the alarm
			// because the alarm is already cancelled
			// and the one for the fences is running
			if (!fenceUpdatePending) {
				scheduleGpsUpdate(calcInterval);
			}

			if (devMode) {

				Intent gms = new Intent();
				gms.setAction(NEW_INTERVAL);
				gms.putExtra("interval", calcInterval);
				gms.putExtra("avgspeed", averageSpeed);
				gms.putExtra("speed", speed);
				gms.putExtra("gpsaccuracy", gpsAccuracy);
				gms.putExtra("accuracy",
						newAccuracy);
				context.sendBroadcast(gms);

			}

		}

	}

	/**
	 * Returns the haversine distance in metres from the location to the nearest point of the
	 * geometry, negative when the location is inside. Coordinates beyond ±180 are first shifted by
	 * 360. Example: points 0.001° of latitude apart give about 111 m.
	 */
	private double calculateDistance(Geometry mGeometry, Geometry mLocation) {
		double distance = Double.MAX_VALUE;

		if (mGeometry != null && mLocation != null) {

			for (int i = 0; i < mGeometry.getCoordinates().length; i++) {
				if (mGeometry.getCoordinates()[i].x > 180) {
					mGeometry.getCoordinates()[i].x = mGeometry
							.getCoordinates()[i].x - 360;
				}
				if (mGeometry.getCoordinates()[i].y > 180) {
					mGeometry.getCoordinates()[i].y = mGeometry
							.getCoordinates()[i].y - 360;
				}
				if (mGeometry.getCoordinates()[i].x < -180) {
					mGeometry.getCoordinates()[i].x = mGeometry
							.getCoordinates()[i].x + 360;
				}
				if (mGeometry.getCoordinates()[i].y < -180) {
					mGeometry.getCoordinates()[i].y = mGeometry
							.getCoordinates()[i].y + 360;
				}
			}

			// Only the first nearest point is used. The second endpoint is the location's own
			// coordinate.
			Coordinate[] coordinates = GeometryUtils.nearestPoints(mGeometry,
					mLocation);
			Coordinate firstC = coordinates[0];
			Coordinate secondC = mLocation.getCoordinate();
			boolean isReversed = GeometryUtils.isInside(mGeometry,
					mLocation);

			// haversine distance between the two coordinates
			double dLon = (secondC.x - firstC.x) * 0.017453292519943295;
			double dLat = (secondC.y - firstC.y) * 0.017453292519943295;

			double a = Math.pow(Math.sin(dLat / 2), 2)
					+ Math.cos(firstC.y * 0.017453292519943295)
							* Math.cos(secondC.y * 0.017453292519943295)
							* Math.pow(Math.sin(dLon / 2), 2);
			// b is the central angle between the two points. earthRadius scales it to metres.
			double b = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
			distance = earthRadius * b;

			// negative distance when the location is inside the geometry
			if (isReversed) {
				distance = -distance;
			}

		} else {
			
			// Both null cases are reported, and MAX_VALUE is returned so the fence counts as far
			// away.
			Map<String, String> map = new HashMap<>();
			if (mGeometry == null) {
				map.put("geometry1", "null");
			}
			if (mLocation == null) {
				map.put("geometry2", "null");
			}
			ErrorReporter.reportException(context, mRetrofit,
					new NullPointerException("Calculate distance error"), map);
		
		}

		return distance;
	}

	/**
	 * Applies a server-confirmed event to the first fence with the given id. It updates the inside
	 * or dwell state, broadcasts the fence name and deactivates events of that type. A crossing
	 * changes no state, and an unmatched event string only runs the deactivation.
	 */
	final void handleFenceEvent(long fenceId, String event) {

		final Fence[] newFences = SolbedexDataManager.getInstance().getFences();

		if (newFences != null) {

			for (Fence newFence : newFences) {

				// search for the fence based on the fence id
				if (newFence.getId() == fenceId) {

					switch (event) {
					case "entry":
						newFence.setInside(true);

						Intent gmenter = new Intent();
						gmenter.setAction("SolbedexEventEnter");
						gmenter.putExtra("SolbedexLocationName", newFence.getName());
						context.sendBroadcast(gmenter);

						break;

					case "exit":
						newFence.setInside(false);

						Intent gmexit = new Intent();
						gmexit.setAction("SolbedexEventExit");
						gmexit.putExtra("SolbedexLocationName", newFence.getName());
						context.sendBroadcast(gmexit);

						break;

					case "dwell":
						newFence.handleDwellEvent();

						Intent gmdwell = new Intent();
						gmdwell.setAction("SolbedexEventDwell");
						gmdwell.putExtra("SolbedexLocationName", newFence.getName());
						context.sendBroadcast(gmdwell);

						break;

					case "crossing":

						Intent gmcross = new Intent();
						gmcross.setAction("SolbedexEventCross");
						gmcross.putExtra("SolbedexLocationName", newFence.getName());
						context.sendBroadcast(gmcross);

						break;
					}

					// change cooldown states
					resetEventStates(newFence, event);
					break;

				}
			}
		}
	}

	/**
	 * Like handleFenceEvent, but the fence must also be a beacon fence whose proximity equals the
	 * one in the reply. The broadcast name carries the proximity in brackets, and there is no
	 * crossing case.
	 */
	final void handleBeaconEvent(long fenceId, String event, String proximity) {

		final Fence[] newFences = SolbedexDataManager.getInstance().getFences();

		if (newFences != null) {

			for (Fence newFence : newFences) {

				if (newFence.getId() == fenceId
						&& newFence.getType().equals("beacon")) {
					BeaconFence beaconFence = (BeaconFence) newFence;

					if (beaconFence.getProximity().equals(proximity)) {

						switch (event) {
						case "entry":
							beaconFence.setInside(true);

							Intent gmenter = new Intent();
							gmenter.setAction("SolbedexEventEnter");
							gmenter.putExtra("SolbedexLocationName",
									newFence.getName() + "("
											+ beaconFence.getProximity() + ")");
							context.sendBroadcast(gmenter);

							break;

						case "exit":
							beaconFence.setInside(false);

							Intent gmexit = new Intent();
							gmexit.setAction("SolbedexEventExit");
							gmexit.putExtra("SolbedexLocationName",
									newFence.getName() + "("
											+ beaconFence.getProximity() + ")");
							context.sendBroadcast(gmexit);

							break;

						case "dwell":
							beaconFence.handleDwellEvent();

							Intent gmdwell = new Intent();
							gmdwell.setAction("SolbedexEventDwell");
							gmdwell.putExtra("SolbedexLocationName",
									newFence.getName() + "("
											+ beaconFence.getProximity() + ")");
							context.sendBroadcast(gmdwell);

							break;
						}

						// change cooldown states
						resetEventStates(newFence, event);
						break;

					}
				}
			}
		}

	}

	/**
	 * Example: after an "entry" reply, every entry event of that fence becomes inactive. A fence
	 * whose events are all inactive is skipped by later evaluations until they are set active
	 * again.
	 */
	private static void resetEventStates(Fence fence, String event) {
		for (FenceEvent locEvent : fence.getEvents()) {
			if (locEvent.getType().equals(event)) {
				locEvent.setActive(false);
			}
		}
	}
	
	/**
	 * Returns the seconds until the earliest pending active dwell event on any fence currently
	 * inside. Negative values become 0, and Integer.MAX_VALUE means there is no such event, which
	 * leaves the interval unchanged.
	 */
	private static int getDwellInterval() {
		int nextDwell = Integer.MAX_VALUE;
		Fence[] fences = SolbedexDataManager.getInstance().getFences();

		// loop through all fences
		if (fences != null) {
			for (Fence locFence : fences) {

				// find the one which is inside
				if (locFence.isInside()) {

					// set interval to the next dwell event
					if (locFence.getEvents() != null) {
						for (FenceEvent locEvent : locFence.getEvents()) {
							if (locEvent.getType().equals("dwell")
									&& !locEvent.isDwelled() && locEvent.isActive()) {
								int dwell = locEvent.getDwellWindow()
										- locFence.getDwelledSeconds();
								if (dwell < nextDwell) {
									nextDwell = dwell;
								}
							}
						}
					}
				}
			}
		}

		if (nextDwell < 0) {
			nextDwell = 0;
		}

		return nextDwell;
	}

	/**
	 * Returns the seconds until the earliest running cooldown ends (cooldownCurrent of 0 or more),
	 * plus a 5 s margin. Example: period 60 with 50 elapsed gives 15. Integer.MAX_VALUE is
	 * returned unchanged so the margin cannot overflow.
	 */
	private static int getCooldownInterval() {
		int nextCooldown = Integer.MAX_VALUE;
		Fence[] fences = SolbedexDataManager.getInstance().getFences();

		// check for cooldowns that are going to resume/stop
		// set the interval to match when they will stop
		if (fences != null) {
			for (Fence locFence : fences) {
				if (locFence.getEvents() != null) {
					for (FenceEvent locEvent : locFence.getEvents()) {
						if (locEvent.getCooldownCurrent() >= 0) {
							int cooldown = locEvent.getCooldownPeriod()
									- locEvent.getCooldownCurrent();
							if (cooldown < nextCooldown) {
								nextCooldown = cooldown;
							}
						}
					}
				}
			}
		}

		if (nextCooldown < 0) {
			nextCooldown = 0;
		}

		if (nextCooldown < Integer.MAX_VALUE) {
			nextCooldown += 5;
		}

		return nextCooldown;
	}

}
