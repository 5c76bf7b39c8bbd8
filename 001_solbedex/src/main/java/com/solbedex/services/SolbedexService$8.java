/*
 * Handles the fence-list response for SolbedexService. It keeps fences that have at least one
 * event and whose uuid is null or matches the stored one. It parses each location from WKT with
 * JTS and builds a Fence (or ProximityFence for beacons) plus a SolbedexFenceView for display. It
 * then replaces the lists held by SolbedexDataManager, broadcasts the views and resumes GPS
 * updates. A null body or a failed call schedules getFences again after the service's retry
 * interval.
 */
package com.solbedex.services;

import android.content.Intent;
import android.util.Log;

import com.solbedex.api.EventDto;
import com.solbedex.api.FenceDto;
import com.solbedex.classes.Fence;
import com.solbedex.classes.FenceEvent;
import com.solbedex.classes.SolbedexFenceView;
import com.solbedex.classes.ProximityFence;
import com.solbedex.managers.ErrorReporter;
import com.solbedex.managers.SolbedexDataManager;
import com.solbedex.managers.PreferenceStore;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

final class SolbedexService$8 implements Callback<FenceDto[]> {


    SolbedexService$8(final SolbedexService service) {
        this.service = service;
    }

    public final void onResponse(final Call<FenceDto[]> call, final Response<FenceDto[]> response) {
        if (response.body() != null) {
            if (service.devMode) {
                Log.d("SolbedexService", "Getting fences has succeeded!");
            }
            service.clearAttempts();
            final FenceDto[] decodedResponse = response.body();
            final ArrayList<Fence> fences = new ArrayList<>();
            final ArrayList<SolbedexFenceView> fenceViews = new ArrayList<>();
            final WKTReader wktReader = new WKTReader();
            // The stored uuid is read once and compared with each DTO's uuid.
            final String uuid = PreferenceStore.getInstance(service.context).getUuid();
            for (final FenceDto fenceDto : decodedResponse) {
                // For example, a fence with no events is skipped, a fence with a null uuid is
                // kept, and a fence whose uuid differs from the stored one is skipped. In dev mode
                // a skipped fence logs "There is no events" in either case.
                if (fenceDto.getEvents().length > 0 && (fenceDto.getUuid() == null || fenceDto.getUuid().equals(uuid))) {
                    if (service.devMode) {
                        Log.d("SolbedexService", new StringBuilder("-- ").append(fenceDto.getName()).append(" --").toString());
                        Log.d("SolbedexService", new StringBuilder("    Type:            ").append(fenceDto.getType()).toString());
                        if (fenceDto.getType().equals("beacon")) {
                            Log.d("SolbedexService", new StringBuilder("    UUID:            ").append(fenceDto.getUuid()).toString());
                            Log.d("SolbedexService", new StringBuilder("    Major:           ").append(fenceDto.getMajor()).toString());
                            Log.d("SolbedexService", new StringBuilder("    Minor:           ").append(fenceDto.getMinor()).toString());
                            Log.d("SolbedexService", new StringBuilder("    Proximity:       ").append(fenceDto.getProximity()).toString());
                        } else if (fenceDto.getType().equals("point")) {
                            Log.d("SolbedexService", new StringBuilder("    Radius:          ").append(fenceDto.getRadius()).toString());
                        }
                        Log.d("SolbedexService", new StringBuilder("    Inside:          ").append(fenceDto.isInside()).toString());
                        Log.d("SolbedexService", new StringBuilder("    Dwelled seconds: ").append(fenceDto.getDwelledSeconds()).toString());
                        Log.d("SolbedexService", new StringBuilder("    Events:          ").append(fenceDto.getEvents().length).toString());
                    }
                    // Stays null when the location is missing or fails to parse. The fence and its
                    // view are still built, and getLocationPointsForView receives null.
                    Geometry locationShape = null;
                    try {
                        if (fenceDto.getLocation() != null) {
                            locationShape = wktReader.read(fenceDto.getLocation());
                        }
                    } catch (ParseException ex) {
                        ex.printStackTrace();
                        final Map<String, String> map = new HashMap<>();
                        map.put("resp.location", String.valueOf(fenceDto.getLocation()));
                        ErrorReporter.reportException(service.context, service.mRetrofit, ex, map);
                    }
                    final List<FenceEvent> fenceEvents = new ArrayList<>();
                    final EventDto[] events = fenceDto.getEvents();
                    for (int length2 = events.length, j = 0; j < length2; ++j) {
                        final EventDto eventDto = events[j];
                        // The last two arguments are computed here. The first is true when
                        // cooldownCurrent is negative. The second is true once the fence's dwelled
                        // seconds reach the event's window: 45 dwelled against a window of 30
                        // gives true, and against 60 gives false.
                        final FenceEvent fenceEvent = new FenceEvent(eventDto.getId(), eventDto.getType(), eventDto.getDwellWindow(), eventDto.getCooldownPeriod(), eventDto.getCooldownCurrent(), eventDto.getCooldownCurrent() < 0, fenceDto.getDwelledSeconds() >= eventDto.getDwellWindow());
                        fenceEvents.add(fenceEvent);
                        // This line logs for every event regardless of devMode.
                        Log.d("SolbedexService", new StringBuilder("        - id(").append(fenceEvent.getId()).append(") type(").append(fenceEvent.getType()).append(") dwell_window(").append(fenceEvent.getDwellWindow()).append(") cooldown_period(").append(fenceEvent.getCooldownPeriod()).append(") cooldown_current(").append(fenceEvent.getCooldownCurrent()).append(") active(").append(fenceEvent.isActive()).append(")").toString());
                    }
                    // Beacon fences carry uuid, major, minor and proximity in a ProximityFence;
                    // all other types become a plain Fence.
                    if (!fenceDto.getType().equals("beacon")) {
                        fences.add(new Fence(fenceDto.getId(), fenceDto.getName(), fenceDto.getType(), locationShape, fenceDto.getRadius(), fenceDto.getCooldown(), fenceEvents, fenceDto.isInside(), fenceDto.getDwelledSeconds()));
                    } else {
                        fences.add(new ProximityFence(fenceDto.getId(), fenceDto.getName(), fenceDto.getType(), locationShape, fenceDto.getRadius(), fenceDto.getUuid(), fenceDto.getMajor(), fenceDto.getMinor(), fenceDto.getProximity(), fenceDto.getCooldown(), fenceEvents, fenceDto.isInside(), fenceDto.getDwelledSeconds()));
                    }
                    // Beacon views always use a fixed 150.0f radius instead of the DTO's radius.
                    final float radius = fenceDto.getType().equals("beacon") ? 150.0f : fenceDto.getRadius();
                    fenceViews.add(new SolbedexFenceView(fenceDto.getName(), fenceDto.getType(), radius, service.getLocationPointsForView(locationShape)));
                } else if (service.devMode) {
                    Log.d("SolbedexService", "There is no events for this location");
                }
            }
            // Both stored lists are replaced as a whole, even when every fence was filtered out.
            SolbedexDataManager.getInstance().setFences(fences.toArray(new Fence[fences.size()]));
            SolbedexDataManager.getInstance().setFenceViews(fenceViews);
            // Implicit broadcast with the action "SOLBEDEX_NEW_FENCE_LIST".
            // putParcelableArrayListExtra needs the views to be Parcelable.
            final Intent intent = new Intent();
            intent.setAction("SOLBEDEX_NEW_FENCE_LIST");
            intent.putParcelableArrayListExtra("fences", fenceViews);
            service.context.sendBroadcast(intent);
            // GPS updates resume and fencesUpdating is cleared only on this success path.
            service.setGPSUpdate(1);
            service.fencesUpdating = false;
            return;
        }
        if (service.devMode) {
            Log.d("SolbedexService", "Getting fences has failed!");
        }
        // For a null body, a retry of getFences with the data manager's initial location and 10000
        // is scheduled first, and then the null body is reported to the server.
        final int attemptRetryInterval = service.getAttemptRetryInterval();
        if (service.devMode) {
            Log.d("SolbedexService", new StringBuilder("Getting fences after ").append(attemptRetryInterval).append(" seconds").toString());
        }
        service.runAfterDelay(new Runnable() {
            @Override
            public final void run() {
                service.getFences(SolbedexDataManager.getInstance().getInitLocation(), 10000);
            }
        }, attemptRetryInterval * 1000);
        ErrorReporter.reportException(service.context, service.mRetrofit, new NullPointerException("responce.body is null"), new HashMap<String, String>());
    }

    /**
     * Transport failures only schedule the same retry as a null body; nothing is reported to the
     * server.
     */
    public final void onFailure(final Call<FenceDto[]> call, final Throwable t) {
        if (service.devMode) {
            Log.d("SolbedexService", "Getting fences has failed!");
        }
        final int attemptRetryInterval = service.getAttemptRetryInterval();
        if (service.devMode) {
            Log.d("SolbedexService", new StringBuilder("Getting fences after ").append(attemptRetryInterval).append(" seconds").toString());
        }
        service.runAfterDelay(new Runnable() {
            @Override
            public final void run() {
                service.getFences(SolbedexDataManager.getInstance().getInitLocation(), 10000);
            }
        }, attemptRetryInterval * 1000);
    }

    /**
     * The owning service, whose fields and helper methods every branch reads or calls.
     */
    final SolbedexService service;
}
