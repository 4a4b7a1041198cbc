package it.zalvanex.bikeplus.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import java.util.Set;

public interface BluetoothServiceInterface {

	/*
	 * Asks the user to turn Bluetooth on if it is off
	 *  @return a status code with success or error messages
	 */
	public int btConnect();

	/*
	 * Turns Bluetooth off if it is on
	 *
	 * @return a status code with success or error messages
	 */
	public int btDisconnect();
	public int startDiscovery();

	public int stopDiscovery();

	/**
	 * Gets a set of paired devices.
	 *
	 * @return the set of paired devices
	 */
	public Set<BluetoothDevice> getPairedDevices();

	/**
	 * Starts the device choice activity if BT is ON.
	 *
	 * @return a status code with success or error messages
	 */
	public int connectDevice();

	public void connectDevice(String macAddress, String name);

	/**
	 * Disconnects current device.
	 *
	 * @return a status code with success or error messages
	 */
	public int disconnectDevice();

	/**
	 * Starts a transmission thread to receive data from the device.
	 *
	 * @return a status code with success or error messages
	 */
	public int startTransmission();

	/**
	 * Sets the view handler of the connection
	 *
	 * @param h
	 *            : class handler
	 */
	public void setView(Handler h);

	/**
	 * Gets the current service status.
	 *
	 * @return a status code with success or error messages
	 */
	public int getServiceStatus();

	/**
	 * Resets the service status to a known safe value: call this method if you
	 * suspect things are not at the right place anymore.
	 */
	public void resetServiceStatus();

	public int sendMessage(String message);

	/**
	 * Sends a custom byte array to the device
	 * @param messageByte
	 * @return status code
	 */
	public int sendBT(byte[] messageByte);


	/**
	 * Old data reader
	 *
	 * @return an array of bytes read
	 */
	public byte[] readStream();

}
