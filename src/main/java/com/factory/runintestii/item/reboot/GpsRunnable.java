package com.factory.runintestii.item.reboot;

/**
 * Runs one of three GpsService methods, chosen by id, so one class serves three Runnable call
 * sites.
 */
final class GpsRunnable implements Runnable {

    public final void run() {
        switch (this.id) {
            case (byte) 0:
                this.runStep0();
                return;
            case (byte) 1:
                this.runStep1();
                return;
            case (byte) 2:
                this.runStep2();
                return;
            default:
                // Any id other than 0, 1 or 2 throws.
                throw new AssertionError();
        }
    }
  
    private final void runStep0() {
    ((GpsService) this.service)._com_factory_runintestii_item_reboot_GpsService_mthref_0();
    }
    
    private final void runStep1() {
    ((GpsService) this.service)._com_factory_runintestii_item_reboot_GpsService_mthref_1();
    }
    
    private final void runStep2() {
    ((GpsService) this.service)._com_factory_runintestii_item_reboot_GpsService_mthref_2();
    }
    
    private final byte id;
    /**
     * Stored as Object and cast on every run. Any object that is not a GpsService throws
     * ClassCastException when run.
     */
    private final Object service;
    public GpsRunnable(byte id, Object service) {
        super();
        this.id = id;
        this.service = service;
    }
}
