/*
 * Shows the current account's device list in a list view built in code; with simple_list_item_1,
 * ArrayAdapter shows each DeviceData by its toString form. The list is passed once at creation,
 * and nothing here asks for a fresh one.
 */
package im.sum.viewer.settings.platform_security.device_manager;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import im.sum.chat.BaseActivity;
import im.sum.data_types.api.devices.DeviceData;

/**
 * The account's devices as the server last listed them.
 */
public class DeviceManagerActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(com.safeum.android.R.string.device_manager);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<DeviceData>(this, android.R.layout.simple_list_item_1,
                getCurrentAccount().getDeviceList()));
        setContentView(list);
    }
}
