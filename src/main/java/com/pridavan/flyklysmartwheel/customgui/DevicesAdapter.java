/*
 * Feeds a list view with Bluetooth devices, one row per device. Each row shows the device name and
 * MAC address and a Bluetooth icon that shows whether the device is in range. Rows reuse recycled
 * views when one is offered. sort() reorders the backing list so that in-range devices come first,
 * each group ordered by name. Placeholder entries whose name matches one of two "no device found"
 * messages are shown without the icon.
 */
package com.pridavan.flyklysmartwheel.customgui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridavan.flyklysmartwheel.R;

import it.zalvanex.bikeplus.bluetooth.BluetoothSimpleDevice;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * A bluetooth device found via Bluetooth scanning adapter.
 * It's inflated via devicelist_device_row.xml
 *
 */
public class DevicesAdapter extends ArrayAdapter<BluetoothSimpleDevice> {

    public DevicesAdapter(Context context, ArrayList<BluetoothSimpleDevice> devices) {
        super(context, R.layout.devicelist_device_row, devices);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the data
        BluetoothSimpleDevice device = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.devicelist_device_row, parent, false);
        }

        // Lookup view for row data population
        TextView deviceName = (TextView) convertView.findViewById(R.id.devicelist_device_row_lbl);
        ImageView deviceVisibility = (ImageView) convertView.findViewById(R.id.devicelist_device_row_bt_img);

        // Populate the data into the template view using the data
        deviceName.setText(device.name + "\n" + device.macAddress);
        // The typeface is loaded from assets on every bind, including for reused rows.
        deviceName.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fonts/HouschkaPro-Medium.otf"));

        if (device.isVisibleInBluetoothRange) {
            deviceVisibility.setImageResource(R.drawable.devicelist_bluetooth);
        } else {
            deviceVisibility.setImageResource(R.drawable.devicelist_bluetooth_off);
        }

        // The name is compared case-insensitively with the two localized message strings. A match
        // hides the icon with GONE, so it takes no space in the row.
        if (!device.name.equalsIgnoreCase(convertView.getResources().getString(R.string.devicelist_nodevicefound_message)) &&
                !device.name.equalsIgnoreCase(convertView.getResources().getString(R.string.devicelist_noauthdevicefound_message))) {
            deviceVisibility.setVisibility(View.VISIBLE);
        } else {
            deviceVisibility.setVisibility(View.GONE);
        }

        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * The argument passed here does not matter, because the override below ignores the comparator
     * it receives.
     */
    public void sort() {
        sort(null);
    }

    @Override
    public void sort(Comparator<? super BluetoothSimpleDevice> comparator) {
        // Any supplied comparator is discarded. Example: B (in range), A (out of range) and C (in
        // range) sort to B, C, A. In-range items compare as -1 against out-of-range ones, and
        // names break ties within each group.
        super.sort(new Comparator<BluetoothSimpleDevice>() {
            @Override
            public int compare(BluetoothSimpleDevice item1, BluetoothSimpleDevice item2) {
                if (item1.isVisibleInBluetoothRange && item2.isVisibleInBluetoothRange) {
                    return item1.name.compareTo(item2.name);
                } else if (!item1.isVisibleInBluetoothRange && !item2.isVisibleInBluetoothRange) {
                    return item1.name.compareTo(item2.name);
                } else {
                    return item1.isVisibleInBluetoothRange ? -1 : 1;
                }
            }
        });
    }

}
