/*
 * Holds the string keys and integer codes used by the Bluetooth messaging layer: keys for extras,
 * action names, XML read markers, section tags, and status and error codes. The class is final and
 * has only compile-time constants, with no state or methods. Any code that compares against these
 * values depends on them exactly, so changing a value changes what that code will match.
 */
package it.zalvanex.bikeplus.bluetooth;

/**
 * All constants used in bluetooth messages protocol
 */
public final class BluetoothConstants {
	/**
	 * Keys under which details of a device travel with a message: its address, its name and a
	 * bonded flag.
	 */
	public static final String EXTRA_DEVICE_ADDRESS = "EXTRA_DEVICE_ADDRESS";
	public static final String EXTRA_DEVICE_NAME = "EXTRA_DEVICE_NAME";
	public static final String EXTRA_DEVICE_BONDED = "EXTRA_DEVICE_BONDED";
	
	/**
	 * Action names are bare words with no package prefix, so each must stay distinct from every
	 * other action here.
	 */
	public static final String ACTION_BLUETOOTH_ON = "BLUETOOTH_ON";
	public static final String ACTION_BLUETOOTH_OFF = "BLUETOOTH_OFF";
	public static final String ACTION_BLUETOOTH_ABSENT = "BLUETOOTH_ABSENT";
	
	public static final String ACTION_DEVICE_FOUND = "DEVICE_FOUND";
	public static final String ACTION_BEGIN_SCAN = "BEGIN_SCAN";
	public static final String ACTION_END_SCAN = "END_SCAN";
	
	public static final String ACTION_SERVICE_CONNECTED = "SERVICE_CONNECTED";
	public static final String ACTION_SERVICE_DISCONNECTED = "SERVICE_DISCONNECTED";
	
	public static final String ACTION_DEVICE_CONNECTED = "DEVICE_CONNECTED";
	public static final String ACTION_DEVICE_DISCONNECTED = "DEVICE_DISCONNECTED";
	public static final String ACTION_DEVICE_NOT_CONNECTED = "DEVICE_NOT_CONNECTED";
	public static final String ACTION_DEVICE_DISCONNECT_UNABLE = "DEVICE_DISCONNECT_UNABLE";
	
	public static final String ACTION_TRANSFER_DATA_START = "TRANSFER_DATA_START";
	public static final String ACTION_TRANSFER_DATA_STOP = "TRANSFER_DATA_STOP";
	
	public static final String ACTION_MSG_SENT = "MSG_SENT";
	public static final String ACTION_MSG_SENT_ERROR = "MSG_SENT_ERROR";
	
	public static final String ACTION_LOG_DATA_START = "LOG_DATA_START";
	public static final String ACTION_LOG_DATA_STOP = "LOG_DATA_STOP";
	
	public static final String ACTION_MEDIA_MOUNTED = "MEDIA_MOUNTED";
	public static final String ACTION_MEDIA_UNMOUNTED = "MEDIA_UNMOUNTED";
	
	public static final String NO_VALUE = "-";

	/**
	 * Three-letter markers for the start and end of an XML read.
	 */
	public static final String START_READ_XML = "SRX";
	public static final String END_READ_XML = "ERX";

	/**
	 * Two-letter section tags.
	 */
	public static final String S_GENERAL = "GE";
	public static final String S_BLUETOOTH = "BT";
	public static final String S_ALARM = "AL";
	public static final String S_RULE = "RU";
	public static final String S_VISUAL = "VI";
	public static final String S_SETTING = "SE";
	
	/**
	 * Status codes run from 21 to 25 but are not declared in numeric order, since 23 appears last.
	 */
	public static final int STATUS_CONNECTED = 21;
	public static final int STATUS_TRANSFER_DATA = 22;
	public static final int STATUS_BLUETOOTH_OFF = 24;
	public static final int STATUS_BLUETOOTH_ABSENT = 25;
	public static final int STATUS_NOT_CONNECTED = 23;
	
	/**
	 * Error and discovery codes run one apart from 25 through 31.
	 */
	public static final int ERROR_TRANSMISSION = 25;
	public static final int ERROR_SD = 26;
	public static final int ERROR_CONNECTION = 27;
	public static final int NO_ERROR = 28;
	public static final int ERROR_REQUEST = 29;
	public static final int DISCOVERY_STOP_ERROR = 30;
	public static final int DISCOVERY_STOPPED = 31;
}
