/*
 * Tracks the device's latest location and pushes it to ModulosActivity.instance. Each start
 * request removes earlier updates, builds a fused location client with a callback, requests a
 * one-off last fix, listens to the network provider and asks for high-accuracy fused updates about
 * once a second. Every source writes lastLocation. The fused sources and the cached network seed
 * also call notifyActivity, which forwards only fixes with accuracy under 1000. The Google API
 * client callbacks only log, and the service's own onLocationChanged passes the fix to
 * updateLocation.
 */
package com.cylevel.desktop_android.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.cylevel.desktop_android.activities.ModulosActivity;
import com.cylevel.desktop_android.utils.AppLogger;

public class LocationService extends Service implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Stays null until the first fix arrives. Every live update overwrites it, so it holds
     * whichever update came last; the cached network fix replaces only an older one.
     */
    private Location lastLocation = null;
    /**
     * Set in initLocationClients and left null if that call throws, which is why
     * requestLastLocation and stopLocationUpdates check it.
     */
    private FusedLocationProviderClient locationClient;
    private LocationRequest locationRequest;
    /**
     * Sends fused updates to updateLocation. The same instance must be given to
     * removeLocationUpdates to stop them.
     */
    private LocationCallback locationCallback;
    private LocationListener networkListener;

    @SuppressLint("MissingPermission")
    private void startNetworkLocation() {
        try {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Zero minimum time and distance means every network update is delivered. This
            // listener only stores the fix and never calls notifyActivity. It is kept so that
            // stopLocationUpdates can remove it.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    lastLocation = location;
                }

                public void onProviderDisabled(String provider) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            });
            // Seeds lastLocation with the cached network fix, unless there is none or the fix
            // already held is newer.
            Location cached = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // With times in milliseconds, a cached fix of 5000 replaces a held one of 3000 but not
            // one of 6000. lastLocation may still hold a fix from an earlier start of this
            // service.
            if (cached != null && (lastLocation == null || cached.getTime() > lastLocation.getTime())) {
                lastLocation = cached;
                notifyActivity();
            }
        } catch (Exception e) {
            AppLogger.log("LocationService", e.getMessage());
            e.printStackTrace();
        }
    }

    @SuppressLint("MissingPermission")
    private void requestLastLocation() {
        try {
            if (locationClient == null) return;
            locationClient.getLastLocation().addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null) {
                    lastLocation = task.getResult();
                    notifyActivity();
                    Log.w("LocationService", "getLastLocation: " + lastLocation.getLatitude() + ", " + lastLocation.getLongitude());
                }
            });
        } catch (Exception e) {
            AppLogger.log("LocationService", e.getMessage());
            e.printStackTrace();
        }
    }

    private void initLocationClients() {
        try {
            locationClient = LocationServices.getFusedLocationProviderClient(this);
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    // getLastLocation gives the newest fix of the batch, and only that one is
                    // kept.
                    updateLocation(locationResult.getLastLocation());
                }
            };
        } catch (Exception e) {
            AppLogger.log("LocationService", e.getMessage());
            e.printStackTrace();
        }
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        // createLocationRequest must run first because requestLocationUpdates reads
        // locationRequest. Looper.myLooper() is the calling thread's looper, the main thread's
        // when called from onStartCommand, and fused callbacks are delivered there.
        createLocationRequest();
        requestLastLocation();
        try {
            startNetworkLocation();
            locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
        } catch (Exception e) {
            AppLogger.log("LocationService", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Forwards lastLocation only when an activity instance is set and the fix's accuracy radius,
     * in meters, is below 1000. For example, a 1500 m fix is stored but not sent. An exception,
     * including one thrown by the activity's handler, is caught and logged.
     */
    private void notifyActivity() {
        try {
            if (ModulosActivity.instance != null) {
                Log.d("LocationService", "Location: " + lastLocation.getLatitude() + ", " + lastLocation.getLongitude());
                if (lastLocation.getAccuracy() < 1000)
                    ModulosActivity.instance.onLocationUpdated(lastLocation);
            }
        } catch (Exception e) {
            Log.d("LocationService", "El usuario ya ha destruido la aplicación");
            e.printStackTrace();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d("LocationService", "onConnected");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.d("LocationService", "onConnectionFailed");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d("LocationService", "onConnectionSuspended");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopLocationUpdates();
        stopSelf();
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("LocationService", "onLocationChanged");
        updateLocation(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d("LocationService", "onProviderEnabled");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start request. With START_STICKY the system may restart the service and
        // call this again, building a new client and callback each time, so the previous ones are
        // removed first.
        stopLocationUpdates();
        initLocationClients();
        startLocationUpdates();

        return START_STICKY;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d("LocationService", "onStatusChanged");
    }

    private void createLocationRequest() {
        locationRequest = new LocationRequest();
        // Asks for updates about every 1000 ms and accepts them as often as every 500 ms when
        // other requests produce them, at high-accuracy priority.
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(500);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Each removal is skipped when its client or listener was never created, so this can run
     * before the first start, as onStartCommand does.
     */
    public void stopLocationUpdates() {
        if (locationClient != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }
        if (networkListener != null) {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(networkListener);
        }
    }

    /**
     * Shared by the fused callback and onLocationChanged: stores the fix first, then notifies.
     */
    private void updateLocation(Location location) {
        lastLocation = location;
        notifyActivity();
    }

}
