/*
 * Stand-in for the vendor hardware service's board information (see interfaceManager).
 */
package com.factory.hardwareInterface;

public class HardwareInfo {
    public String BoardID;
}
