/*
 * Stand-in for the vendor hardware service's charger and battery figures (see interfaceManager):
 * read from its store, "charger_voltage", "charger_current" and "battery_id".
 */
package com.factory.hardwareInterface;

public class BatteryInfo {
    public int chargerVoltage;
    public int chargerCurrent;
    public String batteryId;

    public BatteryInfo() {
        chargerVoltage = interfaceManager.store().getInt("charger_voltage", 0);
        chargerCurrent = interfaceManager.store().getInt("charger_current", 0);
        batteryId = interfaceManager.store().getString("battery_id", "");
    }
}
