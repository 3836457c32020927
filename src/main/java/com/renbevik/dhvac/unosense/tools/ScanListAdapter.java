/*
 * Backs a ListView with strings of two forms. Network entries look like "name::level", with any
 * third part marking the entry as locked. Alias entries look like "alias.count" and are shown
 * under the device name found by ToolHelper. addDevice keeps entries unique, and getView reuses
 * rows through a ViewHolder kept in each row's tag. Because a recycled row may come from the other
 * entry form, getView resets icon visibility on each path. The adapter never calls
 * notifyDataSetChanged itself, so callers must after clear or addDevice.
 */
package com.renbevik.dhvac.unosense.tools;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbevik.dhvac.unosense.R;

import java.util.ArrayList;

public class ScanListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<String> devices;

    private Context context;
    private boolean showNextArrow = false;

    public ScanListAdapter(Activity mainActivity, boolean showNextArrow) {
        this.showNextArrow = showNextArrow;
        devices = new ArrayList<String>();
        inflater = mainActivity.getLayoutInflater();
        context = mainActivity;
    }

    public void clear() {
        devices.clear();
    }

    public void addDevice(String device) {
        // contains compares with equals, so re-adding an identical string is ignored.
        if (!devices.contains(device)) {
            devices.add(device);
        }
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids don't stay fixed when entries change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        // General ListView optimization code.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_scan_device, null);
            viewHolder = new ViewHolder();
            viewHolder.name = (TextView) convertView.findViewById(R.id.list_text_name);
            viewHolder.lockIcon = (ImageView) convertView.findViewById(R.id.list_image_lock);
            // The lock icon starts hidden, but INVISIBLE still keeps its space in the row.
            viewHolder.lockIcon.setVisibility(View.INVISIBLE);
            viewHolder.nextArrow = (ImageView) convertView.findViewById(R.id.list_image_next);
            if (showNextArrow) {
                viewHolder.nextArrow.setVisibility(View.VISIBLE);
            } else {
                viewHolder.nextArrow.setVisibility(View.GONE);
            }

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String text = devices.get(position);

        if (text != null && text.length() > 0) {
            // For example "Home::-60::x" splits into three parts: it shows "Home", uses -60 for
            // the signal and shows the lock.
            String[] ipDevice = text.split("::");
            // entry of the form "name::signal level[::...]"
            if (ipDevice.length > 1) {
                text = ipDevice[0];
                // A recycled row may come from an alias entry that hid the arrow.
                viewHolder.nextArrow.setVisibility(showNextArrow ? View.VISIBLE : View.GONE);

                // A part that isn't an integer throws NumberFormatException out of getView.
                int rssiValue = Integer.valueOf(ipDevice[1]);
                // Maps the RSSI onto levels 0 to 2: -50 gives 2 (high) and -60 gives 1 (mid). In
                // this branch the arrow view is reused as the signal icon.
                int rssiLevel = WifiManager.calculateSignalLevel(rssiValue, 3);
                switch (rssiLevel) {
                    case 2:
                        viewHolder.nextArrow.setImageResource(R.drawable.sign_wifi_high);
                        break;
                    case 1:
                        viewHolder.nextArrow.setImageResource(R.drawable.sign_wifi_mid);
                        break;
                    case 0:
                        viewHolder.nextArrow.setImageResource(R.drawable.sign_wifi_low);
                        break;
                    default:
                        break;
                }

                if (ipDevice.length > 2) {
                    viewHolder.lockIcon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.lockIcon.setVisibility(View.INVISIBLE);
                }
            }
            else {
                // A recycled row may come from a locked network entry.
                viewHolder.lockIcon.setVisibility(View.INVISIBLE);
                // The limit of -1 keeps trailing empty parts, so "A1." splits into ["A1", ""] and
                // Integer.valueOf("") then throws. An entry with neither "::" nor "." is shown
                // raw, and the arrow keeps its recycled state.
                String[] aliasId = text.split("\\.", -1);
                if (aliasId.length > 1) {
                    text = ToolHelper.findDeviceName(context, aliasId[0]);
                    // For example "A1.3" shows the name for "A1" with a checkbox icon, while
                    // "A1.0" makes the arrow INVISIBLE, which keeps its space.
                    if (Integer.valueOf(aliasId[1]) <= 0) {
                        viewHolder.nextArrow.setVisibility(View.INVISIBLE);
                    } else {
                        viewHolder.nextArrow.setImageResource(android.R.drawable.checkbox_on_background);
                        if (!showNextArrow) {
                            viewHolder.nextArrow.setVisibility(View.GONE);
                        } else {
                            viewHolder.nextArrow.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            viewHolder.name.setText(text);
        } else {
            // A null or empty entry shows the placeholder text, and its icons keep their recycled
            // state.
            viewHolder.name.setText(R.string.unknown_device);
        }

        return convertView;
    }

}
