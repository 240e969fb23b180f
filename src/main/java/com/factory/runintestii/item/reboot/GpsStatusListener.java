package com.factory.runintestii.item.reboot;

import android.location.GpsStatus.Listener;

/**
 * Passes every GPS status event unchanged to GpsService. The service must be a GpsService, or the
 * first event throws.
 */
final class GpsStatusListener implements Listener {

    public final void onGpsStatusChanged(int event) {
        callGpsStatusChanged(event);
    }
    
    private final void callGpsStatusChanged(int event) {
    ((GpsService) this.service)._lambda$_com_factory_runintestii_item_reboot_GpsService_4713(event);
    }
    
    private final Object service;
    public GpsStatusListener(Object service) {
        super();
        this.service = service;
    }
}
