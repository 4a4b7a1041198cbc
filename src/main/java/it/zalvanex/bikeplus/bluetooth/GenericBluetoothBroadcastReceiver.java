/*
 * Passes one kind of broadcast on to its delegate: a disconnection of the device whose address
 * equals Commander.MAC_ADDRESS; every other broadcast is ignored.
 */
package it.zalvanex.bikeplus.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.zalvanex.bikeplus.bluetooth.protocol.Commander;

/**
 * Tells its delegate when the link to the bike last picked in the device list is lost
 * (ACTION_ACL_DISCONNECTED).
 */
public class GenericBluetoothBroadcastReceiver extends BroadcastReceiver {

    private final GenericBluetoothDisconnectionInterface delegate;

    public GenericBluetoothBroadcastReceiver(Context context, GenericBluetoothDisconnectionInterface delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // The action and the delegate are checked before the device, so the address is read only
        // for disconnections; the match is exact and case-sensitive, so MAC_ADDRESS must be in the
        // form getAddress returns.
        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction()) && delegate != null
                && device.getAddress().equals(Commander.MAC_ADDRESS)) {
            delegate.deviceDisconnected();
        }
    }

    public interface GenericBluetoothDisconnectionInterface {
        public void deviceDisconnected();
    }
}
