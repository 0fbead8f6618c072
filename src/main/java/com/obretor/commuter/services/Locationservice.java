/*
 * Runs as a started, unbound Android service that holds a Google Play services location client and
 * keeps the newest fix it receives. onCreate publishes the instance through a static field, builds
 * the client and starts an asynchronous connect. Once the client reports onConnected,
 * high-accuracy updates are requested with this object as listener, and each update replaces
 * currentLocation. onDestroy clears the static instance, removes updates if still connected and
 * disconnects. getLastLocation checks permission against the instance that onCreate publishes.
 */
package com.obretor.commuter.services;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

public class Locationservice extends Service implements
        LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {


    private static long lastFixTime = 0;
    private static Location cachedLocation = null;
    Location currentLocation;
    public Location bestLocation = null;
    public List<Location> locationHistory = new ArrayList<>();
    public List<Location> pendingLocations = new ArrayList<>();
    /**
     * Base of the derived timings below: 15 * 1000 = 15000 ms. Field initialisers run in
     * declaration order, so this is set before the later fields divide it.
     */
    public int updateIntervalMs = 15*1000;
    /**
     * Static, so the flag is shared by every reader and outlives onDestroy; resetLocatingTask is
     * what sets it to false.
     */
    public static Boolean locating = true;

    private static Locationservice instance = null;
    private GoogleApiClient apiClient;
    String logTag = Locationservice.class.getSimpleName();
    boolean connecting = false;
    boolean requesting = false;
    boolean paused = false;
    String priority = "F";
    Boolean sent = false;
    int startCount = 1;
    int maxRetries = 5;
    int retryLimit = maxRetries;
    /**
     * Does nothing until run, and when run it clears the shared static locating flag.
     */
    Runnable resetLocatingTask = new Runnable() {
        @Override
        public void run() {
            locating = false;
        }
    };

    /**
     * Returns the running service instance, or null if the service is not running.
     */
    public static Locationservice getInstance() {
        return instance;
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; the intent is never
     * read, so the null intent a restart may deliver is not dereferenced.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * Returning null means clients cannot bind; the service runs only when started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Any status other than SUCCESS, such as an update being required, counts as unavailable, and
     * onConnected then requests nothing.
     */
    private boolean isGooglePlayAvailable() {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    /**
     * Refreshes lastKnownLocation only when fine-location permission is granted; otherwise it
     * returns the previous value, which stays null until a refresh succeeds. The fused provider
     * may also return null when it has no fix.
     */
    public Location getLastLocation() {
        if (ContextCompat.checkSelfPermission(instance, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        }
        return lastKnownLocation;
    }

    private Location lastKnownLocation;
    /**
     * Called by the client after the connect started in onCreate succeeds. Any exception is
     * printed and swallowed, so a failure here leaves the client connected but with no updates
     * requested.
     */
    @Override
    public void onConnected(Bundle bundle) {

        try {
            if (isGooglePlayAvailable()) {
                locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                priority = "F";
                // intervalMs is 15000 / 15 = 1000, so updates are requested about once a second,
                // and the fastest accepted rate is the same 1000 ms.
                locationRequest.setInterval(intervalMs);
                locationRequest.setFastestInterval(fastIntervalMs);

                /* Request location updates using static settings */
                if (ContextCompat.checkSelfPermission(instance, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
                    // Passing this as listener routes every fix to onLocationChanged; onDestroy
                    // removes the same listener.
                    LocationServices.FusedLocationApi.requestLocationUpdates(
                            apiClient,
                            locationRequest,
                            this);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private LocationRequest locationRequest;
    private long baseIntervalSec = 15;
    /**
     * Worked values from 15000 ms: 15000 / 15 = 1000 here and for fastIntervalMs, 15000 / 3 = 5000
     * for displacementMeters, and 15000 * 13 / 15 = 13000 for expiryMs, multiplied in long
     * arithmetic before dividing.
     */
    private long intervalMs = updateIntervalMs / 15;
    private long fastIntervalMs = updateIntervalMs / 15;
    private long timeoutSec = 3;
    private long displacementMeters = updateIntervalMs / 3;
    private long expiryMs = updateIntervalMs * (baseIntervalSec - 2) / baseIntervalSec;
    private long staleMs = 60000;
    private boolean started = false;
    private Handler handler = new Handler();
    private Location lastSentLocation = null;

    /**
     * instance is published before connect(), so the permission check in onConnected has a context
     * when the asynchronous connect completes.
     */
    @Override
    public void onCreate() {
        try {
            super.onCreate();
            instance = this;
            apiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
            apiClient.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * removeLocationUpdates needs a connected client, so it is called only while connected;
     * disconnect runs either way, and instance is cleared first.
     */
    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            instance = null;
            if (apiClient.isConnected()){
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            }
            apiClient.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Keeps only the newest fix; each call overwrites the previous one.
     */
    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Empty, so after a failed connect no updates are requested and currentLocation stays null.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}
