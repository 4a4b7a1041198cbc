/*
 * Runs an Android foreground service that owns the Bluetooth adapter, finds devices, opens one
 * RFCOMM link and reads framed text from it. Clients bind and drive it through MyServiceBinder in
 * this order: turn Bluetooth on, scan or pick a device, then call connectDevice(address, name) to
 * start a ConnectThread. Once DEVICE_CONNECTED arrives they call startTransmission, which starts a
 * DataTransferThread. The int serviceStatus is shared by the binder methods, both worker threads
 * and discoveryReceiver, and all of them write it with the private status codes. Results reach the
 * rest of the app as broadcast intents with string actions and through BikePlusModel, and each
 * incoming 57-character frame goes to Parser.
 */
package it.zalvanex.bikeplus.bluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import it.zalvanex.bikeplus.bluetooth.protocol.Parser;
import it.zalvanex.bikeplus.bluetooth.utils.CRCUtils;
import it.zalvanex.bikeplus.model.BikePlusModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Set;

@SuppressLint("NewApi")
public class BluetoothService extends Service {

    public final static int UART_MODE = 33;
    public final static int CAN_MODE = 32;
    public static final String UART_UI = "Uart_data";
    public static final String CAN_UI = "Can_data";
    public static final String HANDLER_DATA = "Handler_data";
    public static final int REQUEST_LOG_ON = 0;
    public static final int REQUEST_LOG_OFF = 1;
    /**
     * Service status: BlueTooth connection is on
     */
    private final static int BLUETOOTH_ON = 1;

    /**
     * Service status: BlueTooth connection is OFF
     */
    private final static int BLUETOOTH_OFF = 2;

    /**
     * Service status: BlueTooth is not present on system
     */
    private final static int BLUETOOTH_ABSENT = 3;

    /**
     * Service status: Application is connected to config unit
     */
    private final static int CONNECTION_ON = 4;

    /**
     * Service status: Application is transferring data from/to config unit
     */
    private final static int TRANSFER_DATA = 5;
    /**
     * Service status: BlueTooth is scanning
     */
    private final static int SCANNING_ON = 6;
    /**
     * Service status: Application is attempting to connect to a device
     */
    private final static int CONNECTING_ON = 8;
    /**
     * Set through setChooseDeviceActivityClass and setMainActivity before a client calls btConnect
     * or connectDevice(), which launch activities from MAIN_ACTIVITY. Both are static, so the last
     * values set are shared by every instance of the service.
     */
    private static Class CHOOSE_DEVICE_ACTIVITY_CLASS;
    private static Activity MAIN_ACTIVITY;
    private Connection mConnection;
    private MyServiceBinder mServiceBinder;
    private String TAG = "BluetoothService";
    private String deviceName;
    private String deviceAddress;
    /**
     * Holds one of the private status codes above. It is read and written from the binder caller's
     * thread, the connect and transfer threads and discoveryReceiver.
     */
    protected int serviceStatus;
    /**
     * Gates some debug logs in the connection threads; several other Log.d calls run regardless of
     * it.
     */
    private boolean D = true;
    /**
     * Intent for broadcasting
     */
    private Intent intent;

    /**
     * The remote device chosen by connectDevice(address, name). ConnectThread reads it in its
     * constructor and again on each retry.
     */
    BluetoothDevice mDevice;

    /**
     * The binder is created once, so every onBind returns the same object.
     */
    public BluetoothService() {
        mServiceBinder = new MyServiceBinder();
    }

    public static void setMainActivity(Activity mActivity) {
        MAIN_ACTIVITY = mActivity;
    }

    public static void setChooseDeviceActivityClass(Class mActivityClass) {
        CHOOSE_DEVICE_ACTIVITY_CLASS = mActivityClass;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initializeService();

        // A blank notification with FLAG_NO_CLEAR is passed to startForeground under id 42, which
        // keeps the service in the foreground while a link may be open.
        Notification note = new Notification();
        note.flags |= Notification.FLAG_NO_CLEAR;
        startForeground(42, note);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clients are told first. Then the receiver registered in initializeService is removed,
        // and any open link is closed through stopConnection, which also broadcasts
        // DEVICE_DISCONNECTED when a ConnectThread exists.
        intent = new Intent("SERVICE_DISCONNECTED");
        sendBroadcast(intent);
        unregisterReceiver(discoveryReceiver);
        if (mConnection != null) {
            mConnection.stopConnection();
            mConnection = null;
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mServiceBinder;
    }

    @Override
    public void onRebind(Intent arg0) {
    }

    @Override
    public boolean onUnbind(Intent arg0) {
        // Returning true makes the system call onRebind rather than onBind when clients bind again
        // after all have unbound.
        return true;
    }

    /**
     * Computes a status from the adapter and also stores the adapter in mBTAdapter, which the
     * binder methods use. CONNECTION_ON is kept only when the adapter is present and enabled and
     * serviceStatus is already CONNECTION_ON. For example, an enabled adapter with serviceStatus
     * TRANSFER_DATA gives BLUETOOTH_ON. A missing adapter also broadcasts BLUETOOTH_ABSENT.
     */
    private int checkBTexists() {
        int status = CONNECTION_ON;
        mBTAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBTAdapter == null) {
            // Bluetooth is absent
            intent = new Intent("BLUETOOTH_ABSENT");
            sendBroadcast(intent);
            status = BLUETOOTH_ABSENT;
        } else if (!mBTAdapter.isEnabled()) {
            // Bluetooth is disabled
            status = BLUETOOTH_OFF;
        } else if (serviceStatus != CONNECTION_ON) {
            // Not connected to a device
            status = BLUETOOTH_ON;
        }

        return status;
    }

    private void initializeService() {
        // Setting BLUETOOTH_OFF first means checkBTexists cannot see CONNECTION_ON here. A fresh
        // service therefore starts as BLUETOOTH_ON, BLUETOOTH_OFF or BLUETOOTH_ABSENT.
        serviceStatus = BLUETOOTH_OFF;

        serviceStatus = checkBTexists();

        mConnection = new Connection();

        // The same receiver is registered once per action. The single unregisterReceiver call in
        // onDestroy removes all seven registrations together.
        IntentFilter discoveryFilter = new IntentFilter(
                BluetoothDevice.ACTION_FOUND);
        registerReceiver(discoveryReceiver, discoveryFilter);
        discoveryFilter = new IntentFilter(
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(discoveryReceiver, discoveryFilter);
        discoveryFilter = new IntentFilter(
                BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        registerReceiver(discoveryReceiver, discoveryFilter);
        discoveryFilter = new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(discoveryReceiver, discoveryFilter);

        discoveryFilter = new IntentFilter(
                BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(discoveryReceiver, discoveryFilter);

        discoveryFilter = new IntentFilter(
                BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        registerReceiver(discoveryReceiver, discoveryFilter);

        discoveryFilter = new IntentFilter(
                BluetoothDevice.ACTION_ACL_CONNECTED);
        registerReceiver(discoveryReceiver, discoveryFilter);

        intent = new Intent("SERVICE_CONNECTED");
        sendBroadcast(intent);

    }

    /**
     * Owns one socket and its two worker threads: ConnectThread opens the socket,
     * DataTransferThread reads and writes it, and stopConnection cancels both. Its fields are
     * reached from the binder caller and from both workers.
     */
    private class Connection {

        String TAG = "BluetoothService";
        private BluetoothSocket mSocket;
        private InputStream mmInStream;
        private OutputStream mmOutStream;
        private Handler viewHandler;
        private ConnectThread mConnectThread;
        private DataTransferThread mDataTransferThread;


        public Connection() {
            mSocket = null;
            mmInStream = null;
            mmOutStream = null;
            viewHandler = null;
            mConnectThread = null;
            mDataTransferThread = null;
        }

        /**
         * Closing any previous link first keeps a single socket in use. The new ConnectThread
         * builds its socket from mDevice in its constructor, so mDevice must already be set.
         */
        private void startConnection() {
            // Stop all threads
            stopConnection();
            // Start ConnectThread
            mConnectThread = new ConnectThread();
            mConnectThread.start();
        }

        /**
         * The transfer thread is cancelled before the connect thread. mConnectThread stays
         * non-null after a successful connect, so its cancel is what resets serviceStatus to
         * BLUETOOTH_ON and broadcasts DEVICE_DISCONNECTED.
         */
        private void stopConnection() {
            if (mDataTransferThread != null)
                mDataTransferThread.cancel();
            if (mConnectThread != null)
                mConnectThread.cancel();
        }

        /**
         * Reached from startTransmission. The thread's constructor sets TRANSFER_DATA before
         * start(), so a second startTransmission is refused.
         */
        private void startDataTransfer() {
            mDataTransferThread = new DataTransferThread();
            mDataTransferThread.start();
        }

        private void setViewHandler(Handler h) {
            viewHandler = h;
        }

        /**
         * Bytes are dropped without notice when no transfer thread exists or the array is null or
         * empty. Otherwise the write runs on the calling thread, and its outcome is broadcast as
         * MSG_SENT or MSG_SENT_ERROR.
         */
        private void sendBT(byte[] value) {
            if (mDataTransferThread != null) {

                if (value != null && value.length > 0)
                    mDataTransferThread.send(value);
            }
        }

        private class ConnectThread extends Thread {
            private ConnectThread() {
                // Get a BluetoothSocket for a connection
                // with the
                // given BluetoothDevice
                BluetoothSocket tmp = null;
                try {
                    // createRfcommSocket(int) is a hidden BluetoothDevice method reached by
                    // reflection. It opens RFCOMM channel 1 directly instead of looking up a
                    // service UUID. If the lookup or the call throws, mSocket ends up null.
                    Method m = mDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                    tmp = (BluetoothSocket) m.invoke(mDevice, 1);
                } catch (Exception e) {
                    if (D)
                        Log.d(TAG, "create() failed", e);
                }
                mSocket = tmp;
            }

            public void run() {
                boolean connectionOk = true;
                try {
                    // A socket that is still open is closed before connecting. Catching
                    // NoSuchMethodError as well means a runtime without isConnected does not stop
                    // the attempt.
                    if (mSocket.isConnected()) {
                        mSocket.close();
                    }
                } catch (NoSuchMethodError | Exception ex) {

                }
                // There are up to three connect attempts. The first uses the socket from the
                // constructor; each of the other two closes the old socket, makes a new one on
                // channel 1 and waits 1.5 s before connect. connectionOk becomes false only when
                // the third attempt fails.
                try {
                    // This is a blocking call and will only return
                    // on a
                    // successful connection or an exception
                    mSocket.connect();
                } catch (Exception e) {
                    try {
                        mSocket.close();
                        Method m = mDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                        mSocket = (BluetoothSocket) m.invoke(mDevice, 1);
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException ex) {
                        }
                        mSocket.connect();
                    } catch (Exception e2) {
                        try {
                            mSocket.close();
                            Method m2 = mDevice.getClass().getMethod("createRfcommSocket",
                                    new Class[]{int.class});
                            mSocket = (BluetoothSocket) m2.invoke(mDevice, 1);
                            try {
                                Thread.sleep(1500);
                            } catch (InterruptedException ex) {
                            }
                            mSocket.connect();
                        } catch (Exception er3) {
                            connectionOk = false;
                            Log.e(TAG, "Errore durante la creazione di RfCommSocket", er3);
                        }

                    }
                }
                // A further 1.5 s wait follows every outcome, so even an immediate success is
                // reported after 1.5 s. Three failed attempts add 4.5 s of sleep on top of the
                // connect timeouts.
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException ex) {
                }
                // Success sets CONNECTION_ON and publishes the address and name, but reading does
                // not start until a client calls startTransmission. Failure leaves serviceStatus
                // at CONNECTING_ON, which getServiceStatus reports as not connected.
                if (connectionOk) {
                    serviceStatus = CONNECTION_ON;
                    Intent intent = new Intent("DEVICE_CONNECTED");
                    intent.putExtra("EXTRA_DEVICE_ADDRESS",
                            deviceAddress);
                    intent.putExtra("EXTRA_DEVICE_NAME", deviceName);
                    sendBroadcast(intent);
                    BikePlusModel.instance().setBTState(true);
                } else {
                    Intent intent = new Intent("DEVICE_NOT_CONNECTED");
                    sendBroadcast(intent);
                    BikePlusModel.instance().setBTState(false);
                }

            }

            /**
             * If close throws, only DEVICE_DISCONNECT_UNABLE is broadcast, and the thread
             * reference, the status and the model state stay as they were.
             */
            private void cancel() {
                try {
                    mSocket.close();
                } catch (IOException e) {
                    Intent intent = new Intent("DEVICE_DISCONNECT_UNABLE");
                    sendBroadcast(intent);
                    // Unable to close() socket during connection
                    // failure
                    return;
                }
                mConnectThread = null;
                serviceStatus = BLUETOOTH_ON;
                Intent intent = new Intent("DEVICE_DISCONNECTED");
                intent.putExtra("EXTRA_DEVICE_NAME", deviceName);
                sendBroadcast(intent);
                BikePlusModel.instance().setBTState(false);
            }
        }

        private class DataTransferThread extends Thread {
            /**
             * Holds the last message queued by sendMessage; the runnable reads it whenever it
             * runs.
             */
            private byte[] byteack;
            /**
             * new Handler() binds to the Looper of the thread that constructs this object, which
             * is the caller of startTransmission. The runnable therefore runs there, not on this
             * reader thread.
             */
            private Handler handler = new Handler();
            private Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        // pad the message to a 41 byte packet
                        byte[] byte41 = new byte[41];
                        for (int i = 0; i < 41; i++)
                            if (i < byteack.length)
                                byte41[i] = byteack[i];
                            else
                                byte41[i] = 0;

                        mmOutStream.write(byte41);
                        mmOutStream.flush();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            };
            private DataTransferThread() {
                serviceStatus = TRANSFER_DATA;
            }

            /**
             * Reads raw chunks and joins each to the unparsed tail of the previous read kept in
             * coda. It then cuts the text into frames that start with '$' and are exactly 57
             * characters long. An IOException from read ends the loop and the thread, while other
             * exceptions are printed and reading continues.
             */
            public void run() {
                InputStream tmpIn;
                OutputStream tmpOut;
                byte[] buffer;
                int bytes;
                String tmp;
                String lineToSplit = "";
                String coda = "";
                // Counts frames discarded since this thread started. The check is > 2, so frames
                // one to three are logged and dropped, and the fourth is the first to be parsed.
                int stringheDaScartare = 0;

                if (D)
                    Log.d(TAG + "CAN", "1-DatatransferThread: started");
                // TRANSFER_DATA_START is broadcast before the streams are fetched, so it is sent
                // even when that fails and the thread returns.
                Intent intent = new Intent("TRANSFER_DATA_START");
                sendBroadcast(intent);

                try {
                    if (D)
                        Log.d(TAG + "CAN", "2-DatatransferThread: opening socket");
                    tmpIn = mSocket.getInputStream();
                    tmpOut = mSocket.getOutputStream();
                } catch (IOException e) {
                    if (D)

                        Log.d(TAG + "CAN",
                                "3-DatatransferThread: Exception opening socket");
                    return;

                }
                mmInStream = tmpIn;
                mmOutStream = tmpOut;

                buffer = new byte[1024];

                Parser par = new Parser();
                // Keep listening to the InputStream while
                // connected
                while (true) {
                    try {

                        try {
                            // Read from the InputStream.
                            bytes = mmInStream.read(buffer);
                            // bytes is the count actually read, so only that prefix of the
                            // 1024-byte buffer becomes text, decoded with the platform default
                            // charset.
                            tmp = new String(buffer, 0, bytes);

                            lineToSplit = coda + tmp;
                            Log.d(TAG, "coda: " + coda);
                            coda = "";

                            //Cerco la posizione del primo $
                            int posStart = lineToSplit.indexOf('$');
                            if (posStart >= 0) {
                                lineToSplit = lineToSplit.substring(posStart);//toglie tutto quello che c'e' prima del primo $

                                //cicla finchè trova un $
                                while (lineToSplit.indexOf('$') >= 0) {
                                    lineToSplit = lineToSplit.substring(lineToSplit.indexOf('$'));//toglie quello che c'e' prima del prossimo $
                                    // Example: coda "$AB" plus a 60-character read gives 63
                                    // characters. The first 57, from '$', form a frame, and 6 are
                                    // left. If those 6 contain a '$', the part from it becomes the
                                    // new coda; otherwise they are dropped when the loop ends.
                                    if (lineToSplit.length() >= 57) {
                                        String toParse = lineToSplit.substring(0, 57);//prende la substring a partire da $ fino alla posizione 57
                                        lineToSplit = lineToSplit.substring(57);
                                        if (stringheDaScartare > 2) {
                                            Log.d(TAG, "Stringa da parsare: " + toParse);
                                            par.parseMessages(toParse);
                                        } else {
                                            Log.d(TAG, "Stringa scartata (" + stringheDaScartare + "/2): " + toParse);//scarto le prime stringhe ricevute
                                            stringheDaScartare++;
                                        }

                                    } else {
                                        // incomplete message: keep it for the next read
                                        coda = lineToSplit;
                                        lineToSplit = "";
                                    }
                                }
                            }
                            if (D)
                                Log.d("BT Service",
                                        "bytes count: " + Integer.toString(bytes));
                        } catch (IOException e) {
                            break;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            }

            /**
             * Appends the value of CRCUtils.getCRC, given the text and its length plus 2. The
             * bytes are then posted to the handler's thread, which writes them as a padded 41-byte
             * packet.
             */
            public void sendMessage(String btnText) {
                String ack = "";
                ack += btnText;
                ack += CRCUtils.getCRC(ack, btnText.length() + 2);

                Log.d(TAG, "Message to send: " + ack);
                byteack = ack.getBytes();
                handler.post(runnable);
            }

            /* Call this from the main activity to shutdown the
             * connection
             */
            private void cancel() {
                // The streams are closed before the socket, and closing the socket makes the
                // blocked read in run throw, which ends the loop. An IOException from any close
                // broadcasts DEVICE_DISCONNECT_UNABLE and keeps mDataTransferThread, so the
                // reference is cleared only after all three close.
                try {
                    mmInStream.close();
                    mmOutStream.close();
                    mSocket.close();
                } catch (IOException e) {
                    Intent intent = new Intent("DEVICE_DISCONNECT_UNABLE");
                    sendBroadcast(intent);

                    // Unable to close the socket
                    return;
                }

                mDataTransferThread = null;
            }

            private void send(byte[] buffer) {
                try {

                    mmOutStream.write(buffer);
                    mmOutStream.flush();
                    Intent intent = new Intent("MSG_SENT");
                    sendBroadcast(intent);
                } catch (IOException e) {
                    Intent intent = new Intent("MSG_SENT_ERROR");
                    sendBroadcast(intent);
                }

            }
        }
    }

    // INNER INTERFACE IMPLEMENTATION

    /**
     * Return codes: 28 success, 29 generic error, 30 Bluetooth internal error,
     * 27 no device connected, 25 device already connected or not transferring.
     */
    public class MyServiceBinder extends Binder implements
            BluetoothServiceInterface {

        /**
         * Only STATE_OFF launches the system enable request, started from MAIN_ACTIVITY. NO_ERROR
         * means the request was shown, not that Bluetooth is on; that arrives later as the
         * BLUETOOTH_ON broadcast from discoveryReceiver. STATE_ON and the turning states return
         * ERROR_REQUEST.
         */
        @Override
        public int btConnect() {
            int output = BluetoothConstants.NO_ERROR;

            if (mBTAdapter.getState() == BluetoothAdapter.STATE_OFF) {

                // Mando intenti per accendere BT
                Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                MAIN_ACTIVITY.startActivity(enableBtIntent);

                output = BluetoothConstants.NO_ERROR;
            } else
                // generic error entro qui se il bt e' acceso
                output = BluetoothConstants.ERROR_REQUEST;

            return output;
        }

        /**
         * disable() only begins turning the adapter off. serviceStatus changes when
         * ACTION_STATE_CHANGED later reports STATE_OFF.
         */
        @Override
        public int btDisconnect() {
            int output = BluetoothConstants.NO_ERROR;
            if (mBTAdapter.getState() == BluetoothAdapter.STATE_ON) {

                // Spengo il BT
                mBTAdapter.disable();

                output = BluetoothConstants.NO_ERROR;
            } else
                // generic error entro qui se il bt e' spento
                output = BluetoothConstants.ERROR_REQUEST;

            return output;
        }

        /**
         * Starts the discovery of nearby devices
         *
         * @return a status code with success or error messages
         */
        @Override
        public int startDiscovery() {

            int output = BluetoothConstants.NO_ERROR;

            if (mBTAdapter.isDiscovering())
                // Already scanning for near devices
                output = BluetoothConstants.ERROR_REQUEST;
            else {
                // tries to start device discovery
                mBTAdapter.startDiscovery();
                // SCANNING_ON is set here as well as by discoveryReceiver on
                // ACTION_DISCOVERY_STARTED. The finished broadcast sets BLUETOOTH_ON unless a link
                // is open.
                serviceStatus = SCANNING_ON;
                output = BluetoothConstants.NO_ERROR;
            }

            return output;
        }

        @Override
        public int stopDiscovery() {
            int output = BluetoothConstants.NO_ERROR;

            // When no scan is running this returns ERROR_REQUEST, which connectDevice(address,
            // name) ignores. After a successful cancel, serviceStatus is left for
            // discoveryReceiver to reset when ACTION_DISCOVERY_FINISHED arrives.
            if (mBTAdapter.isDiscovering()) {
                // Currently scanning for near devices
                if (!mBTAdapter.cancelDiscovery()) {
                    // unable to stop discovery: makes the best guess about
                    // service status
                    serviceStatus = SCANNING_ON;

                    output = BluetoothConstants.DISCOVERY_STOP_ERROR;
                } else
                    output = BluetoothConstants.NO_ERROR;
            } else {
                output = BluetoothConstants.ERROR_REQUEST;
            }

            return output;
        }

        /**
         * Gets the set of paired devices
         */
        @Override
        public Set<BluetoothDevice> getPairedDevices() {

            Set<BluetoothDevice> pairedDevices = mBTAdapter.getBondedDevices();

            return pairedDevices;
        }

        /**
         * Starts the device choice activity if Bluetooth is on
         */
        @Override
        public int connectDevice() {
            // The three checks are independent. Statuses that match none of them, such as
            // SCANNING_ON, CONNECTING_ON or BLUETOOTH_ABSENT, return NO_ERROR without starting the
            // chooser. From BLUETOOTH_ON the chooser starts with request code CONNECTION_REQUEST,
            // so its result reaches MAIN_ACTIVITY's onActivityResult.
            int output = BluetoothConstants.NO_ERROR;

            Log.d(TAG, "Service status: " + serviceStatus);
            if (serviceStatus == BLUETOOTH_OFF)
                // Check if bluetooth is on
                output = BluetoothConstants.ERROR_CONNECTION;

            if (serviceStatus == BLUETOOTH_ON) {
                // Start the CHOOSE_DEVICE activity
                Intent activityDeviceIntent = new Intent(MAIN_ACTIVITY,
                        CHOOSE_DEVICE_ACTIVITY_CLASS);
                MAIN_ACTIVITY.startActivityForResult(activityDeviceIntent, CONNECTION_REQUEST);

                output = BluetoothConstants.NO_ERROR;
            }

            if (serviceStatus == CONNECTION_ON
                    || serviceStatus == TRANSFER_DATA)
                // CONNECTION_ON: already connected
                output = BluetoothConstants.ERROR_TRANSMISSION;

            return output;
        }

        @Override
        public void connectDevice(String macAddress, String name) {
            // Discovery is cancelled before the socket is opened, because an active scan competes
            // with the connection attempt. mDevice must be assigned before startConnection, since
            // the ConnectThread constructor reads it.
            stopDiscovery();


            mDevice = mBTAdapter.getRemoteDevice(macAddress);

            mConnection.startConnection();
            deviceName = name;
            deviceAddress = macAddress;
            // CONNECTING_ON is set after the thread starts, and the thread overwrites it with
            // CONNECTION_ON on success.
            serviceStatus = CONNECTING_ON;
        }


        /**
         * Disconnects from the device
         *
         * @return a status code with success or error messages
         */
        @Override
        public int disconnectDevice() {
            // Only CONNECTION_ON and TRANSFER_DATA close the link. Other statuses, such as
            // SCANNING_ON or CONNECTING_ON, return NO_ERROR and close nothing. The
            // DEVICE_DISCONNECTED broadcast comes from ConnectThread.cancel.
            int output = BluetoothConstants.NO_ERROR;

            if (serviceStatus == BLUETOOTH_ON
                    || serviceStatus == BLUETOOTH_OFF)
                // No device connected
                output = BluetoothConstants.ERROR_CONNECTION;

            if (serviceStatus == CONNECTION_ON
                    || serviceStatus == TRANSFER_DATA) {
                // Disconnect from device
                mConnection.stopConnection();

                output = BluetoothConstants.NO_ERROR;
            }

            return output;
        }

        @Override
        public int startTransmission() {
            // Only CONNECTION_ON starts the reader, and the view handler is reset to null before
            // each start. Statuses matched by none of the checks, for example CONNECTING_ON,
            // return the initial 0.
            int output = 0;

            if (serviceStatus == BLUETOOTH_ON
                    || serviceStatus == BLUETOOTH_OFF)
                // No device connected
                output = BluetoothConstants.ERROR_CONNECTION;

            if (serviceStatus == TRANSFER_DATA)
                // Transfer already started
                output = BluetoothConstants.ERROR_TRANSMISSION;

            if (serviceStatus == CONNECTION_ON) {
                mConnection.setViewHandler(null);
                mConnection.startDataTransfer();
                output = BluetoothConstants.NO_ERROR;
            }

            return output;
        }

        @Override
        public void setView(Handler h) {
            mConnection.setViewHandler(h);
        }

        /**
         * Returns 21 when connected, 22 when transferring data,
         * 24 when Bluetooth is off and 23 otherwise.
         */
        @Override
        public int getServiceStatus() {
            // Later checks win, and several internal codes share one public code. SCANNING_ON,
            // CONNECTING_ON and BLUETOOTH_ABSENT all keep the default STATUS_NOT_CONNECTED, the
            // same result as BLUETOOTH_ON.
            int output = BluetoothConstants.STATUS_NOT_CONNECTED;
            if (serviceStatus == CONNECTION_ON)
                output = BluetoothConstants.STATUS_CONNECTED;
            if (serviceStatus == TRANSFER_DATA)
                output = BluetoothConstants.STATUS_TRANSFER_DATA;
            if (serviceStatus == BLUETOOTH_ON)
                output = BluetoothConstants.STATUS_NOT_CONNECTED;
            if (serviceStatus == BLUETOOTH_OFF)
                output = BluetoothConstants.STATUS_BLUETOOTH_OFF;

            return output;
        }

        /**
         * Recomputes the status from the adapter. CONNECTION_ON survives only while Bluetooth is
         * still enabled, and TRANSFER_DATA becomes BLUETOOTH_ON while the socket and threads are
         * left running.
         */
        @Override
        public void resetServiceStatus() {
            // TODO controllare se si puo' fare reboot del servizio
            serviceStatus = checkBTexists();
        }

        @Override
        public int sendMessage(String message) {
            // Only BLUETOOTH_ON, BLUETOOTH_OFF and CONNECTION_ON are refused. Any other status,
            // for example CONNECTING_ON, returns NO_ERROR even when Connection.sendBT drops the
            // bytes because no transfer thread exists. The text is converted with the platform
            // default charset and written as is, with no CRC or padding.
            int output = 0;

            if (serviceStatus == BLUETOOTH_ON
                    || serviceStatus == BLUETOOTH_OFF)
                // No device connected
                output = BluetoothConstants.ERROR_CONNECTION;
            else if (serviceStatus == CONNECTION_ON)
                // No transfer data to send message
                output = BluetoothConstants.ERROR_TRANSMISSION;
            else {

                byte[] messageByte = message.getBytes();
                mConnection.sendBT(messageByte);
                output = BluetoothConstants.NO_ERROR;
            }

            return output;
        }

        @Override
        public int sendBT(byte[] messageByte) {
            // Uses the same status gate as sendMessage. NO_ERROR only means the bytes were handed
            // over; the write outcome is reported through the MSG_SENT or MSG_SENT_ERROR
            // broadcast.
            int output = 0;
            if (serviceStatus == BLUETOOTH_ON
                    || serviceStatus == BLUETOOTH_OFF)
                // No device connected
                output = BluetoothConstants.ERROR_CONNECTION;
            else if (serviceStatus == CONNECTION_ON)
                // No transfer data to send message
                output = BluetoothConstants.ERROR_TRANSMISSION;
            else {
                Log.d(TAG, "effective send: " + new String(messageByte));
                mConnection.sendBT(messageByte);
                output = BluetoothConstants.NO_ERROR;
            }

            return output;
        }

        @Override
        public byte[] readStream() {
            // Always returns null, since incoming data goes to Parser inside DataTransferThread.
            return null;
        }


    }

    /**
     * Set by checkBTexists; it is null on a device without Bluetooth.
     */
    private BluetoothAdapter mBTAdapter;
    /**
     * The request code sent with the chooser activity in connectDevice().
     */
    final int CONNECTION_REQUEST = 1;

    /**
     * The BroadcastReceiver that listens for discovery, adapter state and
     * connection changes
     */

    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The parameter intent is reassigned to each outgoing broadcast, so after the first
            // three branches it no longer holds the received extras.
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Broadcast the name, address and bond state of the device
                intent = new Intent("DEVICE_FOUND");
                intent.putExtra("EXTRA_DEVICE_NAME", device.getName());
                intent.putExtra("EXTRA_DEVICE_ADDRESS",
                        device.getAddress());
                intent.putExtra("EXTRA_DEVICE_BONDED", device.getBondState() == BluetoothDevice.BOND_BONDED);
                sendBroadcast(intent);

            }
            // When discovery is started
            else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED
                    .equals(action)) {
                // Scan start and end change serviceStatus only while no link is open, so an open
                // connection or transfer keeps its status during a scan.
                if (serviceStatus != CONNECTION_ON && serviceStatus != TRANSFER_DATA)
                    serviceStatus = SCANNING_ON;

                intent = new Intent("BEGIN_SCAN");
                sendBroadcast(intent);
            }
            // When discovery is finished
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                if (serviceStatus != CONNECTION_ON && serviceStatus != TRANSFER_DATA)
                    serviceStatus = BLUETOOTH_ON;

                intent = new Intent("END_SCAN");
                sendBroadcast(intent);
            }

            else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

                // Only STATE_OFF and STATE_ON are handled; the turning states leave serviceStatus
                // unchanged. STATE_OFF overwrites any status, including CONNECTION_ON and
                // TRANSFER_DATA.
                int actualState = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE, 0);

                if (actualState == BluetoothAdapter.STATE_OFF) {
                    // BT disabled goes to BT_OFF
                    serviceStatus = BLUETOOTH_OFF;

                    intent = new Intent("BLUETOOTH_OFF");
                    sendBroadcast(intent);
                }

                if (actualState == BluetoothAdapter.STATE_ON) {
                    // BT enabled goes to BT_ON
                    serviceStatus = BLUETOOTH_ON;

                    intent = new Intent("BLUETOOTH_ON");
                    sendBroadcast(intent);
                }
            }

            // For the ACL actions intent is still the received one, so EXTRA_DEVICE is present.
            // For other actions aclDevice may be null, but the action test comes first in each &&
            // and stops evaluation before getAddress. Events for any device other than
            // deviceAddress are ignored, as are all ACL events before the first connectDevice,
            // when deviceAddress is null.
            BluetoothDevice aclDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && aclDevice.getAddress().equals(deviceAddress)) {
                // Only the ACL link of the chosen device updates BikePlusModel. A drop clears its
                // Bluetooth state and calls disconnectDevice on BikePlusModel.mService, while a
                // new link records the address.
                BikePlusModel.instance().setBTState(false);
                BikePlusModel.mService.disconnectDevice();
            }

            else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) && aclDevice.getAddress().equals(deviceAddress)) {

                BikePlusModel.instance().setConnectedDevice(aclDevice.getAddress());
            }


        }
    };
}
