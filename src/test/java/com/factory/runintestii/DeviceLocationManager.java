package com.factory.runintestii;

import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's part for GPS: a device with the app's target SDK takes GpsStatus listeners (the host
 * refuses them above API 30) and reports GPS_EVENT_STARTED when GPS updates are requested and
 * GPS_EVENT_STOPPED when they are removed.
 */
@Implements(LocationManager.class)
public class DeviceLocationManager extends ShadowLocationManager {
    /** Whether the GPS engine reports its status (a test may silence it). */
    public static volatile boolean reportsStatus = true;
    private final List<GpsStatus.Listener> statusListeners = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        statusListeners.add(listener);
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        statusListeners.remove(listener);
    }

    @Implementation
    @Override
    protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
        super.requestLocationUpdates(provider, minTime, minDistance, listener);
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            report(GpsStatus.GPS_EVENT_STARTED);
        }
    }

    @Implementation
    @Override
    protected void removeUpdates(LocationListener listener) {
        super.removeUpdates(listener);
        report(GpsStatus.GPS_EVENT_STOPPED);
    }

    private void report(int event) {
        if (reportsStatus) {
            for (GpsStatus.Listener listener : statusListeners) {
                listener.onGpsStatusChanged(event);
            }
        }
    }
}
