/*
 * Holds a Bluetooth device's name, MAC address and whether it is currently in range, as three
 * public mutable fields.
 */
package it.zalvanex.bikeplus.bluetooth;

public class BluetoothSimpleDevice {

    public String name;
    public String macAddress;
    public boolean isVisibleInBluetoothRange;

    public BluetoothSimpleDevice(String name, String macAddress, boolean isVisibleInBluetoothRange) {
        this.name = name;
        this.macAddress = macAddress;
        this.isVisibleInBluetoothRange = isVisibleInBluetoothRange;
    }

}
