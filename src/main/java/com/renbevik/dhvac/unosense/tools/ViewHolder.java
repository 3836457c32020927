/*
 * Caches one list row's views in its tag, avoiding repeated lookups.
 */
package com.renbevik.dhvac.unosense.tools;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
    TextView name;
    ImageView lockIcon;
    ImageView nextArrow;

}
