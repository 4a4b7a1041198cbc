package it.zalvanex.bikeplus.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells its delegate when a Bluetooth link is lost (ACTION_ACL_DISCONNECTED).
 */
public class GenericBluetoothBroadcastReceiver extends BroadcastReceiver {

    private final GenericBluetoothDisconnectionInterface delegate;

    public GenericBluetoothBroadcastReceiver(Context context, GenericBluetoothDisconnectionInterface delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction()) && delegate != null) {
            delegate.deviceDisconnected();
        }
    }

    public interface GenericBluetoothDisconnectionInterface {
        public void deviceDisconnected();
    }
}
