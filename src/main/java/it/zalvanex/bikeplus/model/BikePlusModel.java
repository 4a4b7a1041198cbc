/*
 * Holds process-wide app state. Most values are public static fields read and written directly by
 * other classes, such as the Bluetooth service, lock and authentication status and the current
 * bike. A lazily created singleton adds per-instance Bluetooth state and a debug flag.
 * destroyIstance drops only that instance, so static values such as the connected device survive
 * it.
 */
package it.zalvanex.bikeplus.model;

import it.zalvanex.bikeplus.bluetooth.BluetoothServiceInterface;
import it.zalvanex.bikeplus.model.enumeratives.AuthenticationProcessStatus;
import it.zalvanex.bikeplus.model.enumeratives.BikePlusAppMode;
import it.zalvanex.bikeplus.model.enumeratives.BikePlusUserTypes;
import it.zalvanex.bikeplus.model.enumeratives.LockStatus;

public class BikePlusModel{

	public static final String ADMIN_PASSWORD = "freewheel";
	public static final String PIN = "12345";
	public static final BikePlusUserTypes USER_TYPE = BikePlusUserTypes.INSTALLER;
	
	public static boolean DEBUG_GUI = false;
	
	private static BikePlusModel AppModelSess = null;
	
	//Details to check application restart
	private static boolean mustSendSayAppIsAlive = false;

	/**
	 * Static, although it is set and read through instance methods, so it outlives destroyIstance.
	 */
	private static String connectedDevice ="";
	
	//Details for service
	public static BluetoothServiceInterface mService = null;
	
	//Last status of background locking action
	public static LockStatus actualLockProcessStatus = LockStatus.BIKE_UNLOCKED;
	
	//Last status of authentication process
	public static AuthenticationProcessStatus actualAuthenticationProcessStatus = AuthenticationProcessStatus.UNKNOWN_STATUS;
	
	//Actual bike
	public static Bikes actualBike = null;
	
	//App mode
	private static final BikePlusAppMode APP_MODE = BikePlusAppMode.FULL;
	
	//Temperature threahsolds
	public static final double FIRST_TEMPERATURE_THREASHOLD = 65;
	public static final double SECOND_TEMPERATURE_THREASHOLD = 70;
	
	/**
	 * Held per instance: after destroyIstance, the next instance() starts again with false, and
	 * the same holds for DEBUG.
	 */
	private boolean btState = false;
	
	private boolean DEBUG = false;
	
	//static method instance
	public static BikePlusModel instance(){
		// Created on the first call and reused until destroyIstance clears the reference.
		if (AppModelSess==null){
			AppModelSess = new BikePlusModel();
		}
		return AppModelSess;
	}
	
	public static void destroyIstance(){
		AppModelSess = null;
	}
	
	//Temporary connected device
	public String getConnectedDevice() {
		return connectedDevice;
	}
	public void setConnectedDevice(String connectedDevice) {
		BikePlusModel.connectedDevice = connectedDevice;
	}
	
	//State of bluetooth
	public boolean getBTState(){
		return this.btState;
	}
	public void setBTState(boolean btStatus) {
		this.btState = btStatus;
	}
	
	//DEBUG mode
	public boolean isDEBUG() {
		return DEBUG;
	}
	public void setDEBUG(boolean debug) {
		this.DEBUG = debug;
	}
	
	/**
	 * Always returns FULL, since APP_MODE is a final constant.
	 */
	public static BikePlusAppMode getAppMode(){
		return APP_MODE;
	}
	
	//Restart application details
	public boolean mustSendSayAppIsAlive(){
		return mustSendSayAppIsAlive;
	}
	/**
	 * Writes the static flag, which every instance shares.
	 */
	public void setMustSendSayAppIsAlive(boolean value){
		mustSendSayAppIsAlive = value;
	}
	//end Restart application details
}
