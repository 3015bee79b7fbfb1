/*
 * A bound Android service that collects location fixes and sends them in batches through the
 * registered repository. start() launches a LocationHandler thread and subscribes to updates, and
 * onLocationChanged passes each fix to the handler. On each loop the handler adds the latest fix
 * to a pending list and, at most once every three minutes with no transfer in flight, hands a copy
 * to transferFloatingCarData. The synchronized running flag is the only stop signal for the
 * thread. RepositoryFactory must be registered before the first transfer.
 */
package com.aldano.MobilityCard.Helpers;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.aldano.MobilityCard.Factories.RepositoryFactory;
import com.aldano.MobilityCard.Interfaces.FloatingCarDataCallback;

import java.util.ArrayList;

/**
 * This service tracks the current location.
 */
public class LocationTracker extends Service
        implements LocationListener {
    private static final String TAG = "LocationTracker";


    /**
     * Minimum time and distance passed to requestLocationUpdates; the time also sets the handler
     * loop's base wait.
     */
    private static final int timeInterval = 3000; // 3 sec
    private static final int distance = 10; // 10 m

    private final IBinder locationTrackerBinder = new LocationTrackerBinder();
    private Thread thread;
    private boolean running = false;
    private LocationHandler locationHandler;
    private LocationManager locationManager;

    public IBinder onBind(Intent intent) {
        return this.locationTrackerBinder;
    }

    public void start() {
        LogHelper.log(getApplicationContext(), "Starting.");

        // start the data handling thread
        this.locationHandler = new LocationHandler();
        // The flag is set before the thread starts, so its first isRunning() check sees true.
        setRunning(true);
        this.thread = new Thread(locationHandler);
        this.thread.setName("LocationHandler");
        this.thread.start();

        // use best provider
        String provider = getGpsProvider(); // this also accesses getLocationManager() which initializes the locationManager

        if (provider == null) {
            stop();
        } else {
            // provider exists, request location updates
            getLocationManager().requestLocationUpdates(provider, timeInterval, distance, this);
            // Seeds the handler with the last known fix so the loop can record one before the
            // first update; getLastKnownLocation may return null, which leaves the loop idle until
            // onLocationChanged.
            this.locationHandler.setCurrentLocation(
                    getLocationManager().getLastKnownLocation(getGpsProvider())
            );
        }
    }

    /**
     * The handler thread sees the cleared flag only after its current wait finishes, up to about 3
     * s later.
     */
    public void stop() {
        LogHelper.log(getApplicationContext(), "Stopping.");
        setRunning(false);
        if (this.locationManager != null) {
            this.locationManager.removeUpdates(this);
        }
    }

    /**
     * Synchronized so the handler thread sees a change made from another thread.
     */
    public synchronized boolean isRunning() {
        return this.running;
    }

    public synchronized void setRunning(boolean running) {
        this.running = running;
    }

    private LocationManager getLocationManager() {
        if (this.locationManager == null) {
            this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        return this.locationManager;
    }

    /**
     * getBestProvider with true considers only enabled providers; if none matches, the network
     * provider name is returned even when that provider is disabled.
     */
    public String getGpsProvider() {
        // specify criteria for selecting the provider
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        criteria.setSpeedRequired(true);

        // now, get a matching provider
        String provider = getLocationManager().getBestProvider(criteria, true);

        // if no matching provider is enabled, fall back to the network provider
        if (provider == null) {
            provider = LocationManager.NETWORK_PROVIDER;
        }

        return provider;
    }

    /**
     * locationHandler is created in start() before updates are requested, so it exists when this
     * runs.
     */
    public void onLocationChanged(Location location) {
        LogHelper.log(getApplicationContext(), location.toString());

        // update the data handler thread about new location
        this.locationHandler.setCurrentLocation(location);
    }

    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * The Runnable class that transmits the gathered location data
     */
    private class LocationHandler implements Runnable {
        private static final String TAG = "LocationHandler";

        /**
         * Only the latest fix is kept, and the loop adds it again on each pass even without a new
         * fix, so the list grows by about one entry every 3 s, about 60 per 3 minutes.
         */
        private Location currentLocation;
        private ArrayList<Location> locationsNotTransmitted;
        // Written by the transfer's callback on the main thread, read by this handler thread
        private volatile long lastTransmission;
        private volatile boolean inrixRequestRunning = false;

        public LocationHandler() {
            this.locationsNotTransmitted = new ArrayList<>();
            // Starting at the current time delays the first transfer until at least 3 minutes
            // after start().
            this.lastTransmission = System.currentTimeMillis();
        }

        public synchronized void setCurrentLocation(Location location) {
            this.currentLocation = location;
        }

        @Override
        public void run() {
            try {
                LogHelper.log(getApplicationContext(), "Start running ...");
                int transmissionTimeIntervalMillis = 3 * 60 * 1000; // All 3 min
                long waitTime = timeInterval; // Initial Waittime is time between change in the location service
                while (isRunning()) {
                    if (this.currentLocation != null) {
                        try {
                            long startTime = System.currentTimeMillis();

                            //add currentlocation to transmission list
                            synchronized (this.locationsNotTransmitted) {
                                this.locationsNotTransmitted.add(this.currentLocation);
                            }
                            //and transmit them if all 3 minutes delay
                            if (this.lastTransmission < System.currentTimeMillis() - transmissionTimeIntervalMillis
                                    && !this.inrixRequestRunning) {
                                // Reached only when more than 180000 ms have passed since the last
                                // successful transfer and none is in flight; the flag blocks
                                // overlapping transfers until the callback clears it.
                                this.inrixRequestRunning = true;
                                // The transfer gets a copy, as the list keeps growing while it runs
                                final ArrayList<Location> locationsSent;
                                synchronized (this.locationsNotTransmitted) {
                                    locationsSent = new ArrayList<>(this.locationsNotTransmitted);
                                }
                                RepositoryFactory.getRepository()
                                        .transferFloatingCarData(
                                                locationsSent,
                                                new FloatingCarDataCallback() {
                                                    @Override
                                                    public void floatingCarDataResult(com.aldano.MobilityCard.Enums.Error error) {
                                                        // On failure the list is kept and keeps growing, and
                                                        // the next transfer sends all of it; only success
                                                        // removes the locations sent (not those added since)
                                                        // and restarts the 3 minutes.
                                                        if (error == com.aldano.MobilityCard.Enums.Error.Success) {
                                                            lastTransmission = System.currentTimeMillis();
                                                            synchronized (locationsNotTransmitted) {
                                                                // Removes only as many leading entries as were sent;
                                                                // for example, with 60 sent and 2 added meanwhile, 2
                                                                // remain for the next transfer.
                                                                locationsNotTransmitted.subList(0, locationsSent.size()).clear();
                                                            }
                                                        }
                                                        // Cleared on both success and failure, so a failed
                                                        // transfer is retried on the next loop pass.
                                                        inrixRequestRunning = false;
                                                    }
                                                });
                            }
                            long endTime = System.currentTimeMillis();

                            // Subtracts the work time from the interval; for example, 200 ms of
                            // work gives a 2800 ms wait.
                            waitTime = timeInterval - (endTime - startTime);
                        } catch (Exception ex) {
                            LogHelper.log(getApplicationContext(), ex.getMessage());
                        }
                    }
                    // wait until it's time to process again
                    synchronized (this) {
                        try {
                            LogHelper.log(getApplicationContext(), "Waiting for " + waitTime + " millis");
                            //waiting by default for 3 secs, split into 20 parts
                            long waitSlice = waitTime / 20;
                            // The wait is split into 20 equal slices, so 2800 ms becomes 20 waits
                            // of 140 ms; nothing calls notify, so each slice runs its full length.
                            for (int i = 0; i < 20; i++) {
                                wait(waitSlice);
                            }
                        } catch (Exception ex) {
                            LogHelper.log(getApplicationContext(), ex.getMessage());
                        }
                    }
                }
            } catch (Exception ex) {
                LogHelper.log(getApplicationContext(), "Unexpected error in run(): " + ex.getMessage());
            } finally {
                LogHelper.log(getApplicationContext(), "... stop running");
            }
        }
    }

    /**
     * Returns the service instance itself, so in-process clients can call start and stop directly.
     */
    public class LocationTrackerBinder extends Binder {
        public LocationTracker getService() {
            return LocationTracker.this;
        }
    }
}
