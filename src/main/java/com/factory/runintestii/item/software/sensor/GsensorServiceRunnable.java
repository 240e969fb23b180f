package com.factory.runintestii.item.software.sensor;

/**
 * Runs one method on target. target must be a GsensorService, checked only when run.
 */
final class GsensorServiceRunnable implements Runnable {
    private final Object target;

    private final void callLambda6897() {
        ((GsensorService) this.target)._lambda$_com_factory_runintestii_item_software_sensor_GsensorService_6897();
    }

    public GsensorServiceRunnable(Object obj) {
        this.target = obj;
    }

    @Override
    public final void run() {
        callLambda6897();
    }
}
