/*
 * Shows a home screen that picks an indoor sensor device and then fetches that device's recent
 * readings, an outdoor weather report and a comfort index from a web API. The device comes from a
 * short Bluetooth LE scan, or as a name from a list screen, a QR scan, a notification or the
 * launching intent. onResume drives each refresh through startScan, which runs the scan or the
 * device request and then starts a location-based weather lookup; each request's reply arrives on
 * a Handler built for that request. Three busy flags, isScanning, isWeatherLoading and
 * isUnoLoading, are shared by these paths, and whichever path clears the last one calls
 * resetLoadingState to stop the spinner and progress dialog. onPause clears the flags and
 * isLocationEnabled, so late replies and location fixes are ignored until the next onResume.
 */
package com.renbevik.dhvac.unosense;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renbevik.dhvac.unosense.beacon.NotificationActivity;
import com.renbevik.dhvac.unosense.beacon.UnoBeaconService;
import com.renbevik.dhvac.unosense.setting.ListSacnnedUno;
import com.renbevik.dhvac.unosense.tools.ApiRequestTask;
import com.renbevik.dhvac.unosense.tools.ScanDialogFragment;
import com.renbevik.dhvac.unosense.tools.ToolHelper;
import com.renbevik.dhvac.unosense.tools.UnoSelectListener;
import com.flurry.android.FlurryAgent;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.velvotor.delta.unolib.application.BleClient;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements UnoSelectListener so other components can hand over a chosen or found device by name
 * through onUnoSelected and onUnoFound.
 */
public class MainActivity extends Activity implements UnoSelectListener {
    private final static String logTag = "MainActivity";
    /**
     * One-decimal format shared by the temperature, humidity, PM2.5 and CO2 readouts and by the
     * chart highlight text; for example 21.456 is shown as "21.5".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("0.0");
    /**
     * startScan and connectRunnable each create a new dialog with its own 60-second timer;
     * resetLoadingState, onPause and onResume dismiss the dialog and cancel the timer.
     */
    ProgressDialog progressDialog;
    Timer timeoutTimer;
    private ImageButton btnFeedback, btnSetting, btnScan;
    private ImageView imgWeather, imgComfort;
    private TextView textOutdoor, textLocation, textOutTemp, textOutHumi, textPm25, textCo2, textTvoc, unitUgm3, unitCo2, unitTvoc;
    private TextView textComfortLevel, textUnoName, textInTemp, textInHumi;
    private Button btnIaq;
    private TextView textIaq;
    private LinearLayout layoutIaq;
    private SwipeRefreshLayout refreshLayout;
    private LineChart chartTemp, chartHumi;
    private View viewPlotTemp, viewPlotHumi;
    /**
     * Scan wave dialog, created anew by startScan in scan mode; connectRunnable dismisses it once
     * a device name is known, and resetLoadingState asks it to show its no-device message
     * otherwise.
     */
    ScanDialogFragment scanWaveFragment;
    /**
     * Set in startBleScan to post connectRunnable after 8000 ms; connectRunnable sets it back to
     * null when it runs, so a non-null value in onPause means the runnable is still pending.
     */
    Handler scanHandler;
    BluetoothAdapter bluetoothAdapter;
    BleClient unoConnection;
    /**
     * Holds a ScanCallback on API 21 and above or a LeScanCallback below, as built by
     * createScanCallback; startBleScan and stopBleScan cast it using the same version check.
     */
    Object scanCallback;
    /**
     * Latest indoor readings from the device reply; the chart listeners restore the readouts to
     * these values when a highlight is cleared, and the feedback button passes indoorTemp on.
     */
    double indoorTemp, indoorHumi;
    private SharedPreferences prefs;
    /**
     * Static, so other screens can set them through the static accessors below. scanModeEnabled
     * makes the next startScan run a Bluetooth scan, and notificationPending makes the next
     * onResume skip its refresh once.
     */
    static boolean scanModeEnabled, notificationPending;
    AlertDialog permissionDialog;
    private LocationListener locationListener;
    LocationManager locationManager;
    ApiRequestTask weatherTask;
    LineDataSet tempDataSet, humiDataSet;
    /**
     * The first three are busy flags for the scan, weather and device requests; when the last of
     * them turns false, resetLoadingState ends the refresh. isLocationEnabled is cleared in
     * onPause and set again in onResume, and it gates both weather lookups and location fixes.
     */
    boolean isScanning = false, isWeatherLoading = false, isUnoLoading = false, isUnoSelected = false, isLocationEnabled = true, weatherRequested = false;
    /**
     * Device name as reported by the scan or passed in. The part before the first dot serves as
     * the device id in API paths and headers, so "abc.def" queries "abc"; an empty name means no
     * device is chosen.
     */
    String unoName = "";

    /**
     * One listener serves the feedback, setting and scan buttons, branching on the view id; the
     * setting button receives it only for installers, as decided in configureSettingButton.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.main_btn_feedbk:
                    // The label's text decides here, not unoName; it holds the no-data symbol
                    // after connectRunnable, resetLoadingState or onResume reset it.
                    if (textUnoName.getText().toString().equals(getString(R.string.no_data_symbol))) {
                        Toast.makeText(MainActivity.this, R.string.SELECT_UNO_SENSE, Toast.LENGTH_LONG).show();
                    } else {
                        FeedbackFragment.newInstance(unoName, indoorTemp).show(getFragmentManager(), "TAG_OF_FEEDBACK_FRAGMENT");
                    }
                    break;
                case R.id.main_btn_setting:
                    // Opens the list screen with isSetting true and without waiting for a result,
                    // whereas the scan button below opens the same screen for a result that
                    // onActivityResult handles.
                    Intent listIntent = new Intent(MainActivity.this, ListSacnnedUno.class);
                    listIntent.putExtra("isSetting", true);
                    startActivity(listIntent);
                    break;
                case R.id.main_btn_scan:
                    FlurryAgent.logEvent("Enter_IPCS_List");
                    Intent settingIntent = new Intent(MainActivity.this, ListSacnnedUno.class);
                    // A result code of 200 from this screen carries the chosen name in the
                    // key_uno_name extra, which onActivityResult reads.
                    startActivityForResult(settingIntent, ListSacnnedUno.classModifiers);
                    break;
            }
        }
    };
    /**
     * Toggles between the summary text and the detailed air-quality layout; bindViews makes the
     * layout INVISIBLE at start, so the first tap shows the details.
     */
    private View.OnClickListener iaqToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (layoutIaq.getVisibility() == View.INVISIBLE) {
                textIaq.setVisibility(View.INVISIBLE);
                layoutIaq.setVisibility(View.VISIBLE);
                FlurryAgent.logEvent("User_Enter_IAQ_View");
            } else {
                layoutIaq.setVisibility(View.INVISIBLE);
                textIaq.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * A swipe-down repeats the same refresh as onResume, going through startScan and its network
     * check.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            startScan();
        }
    };
    /**
     * Runs on the main thread 8000 ms after startBleScan and ends the scan window. By then the
     * scan callbacks have written the name of the device picked so far into unoName, and that name
     * decides whether device data is fetched or the no-data state is shown.
     */
    private Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            // Cleared first so onPause no longer treats the runnable as pending.
            scanHandler = null;
            progressDialog = ProgressDialog.show(MainActivity.this, "", getString(R.string.CONFIGURING), true, false);
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // If nothing dismisses the dialog within 60000 ms, this task dismisses it on the UI
            // thread and stops the refresh spinner; the timeout toast appears only when the scan
            // produced no name.
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("ProgressDialog", "TimeOut = true");
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                refreshLayout.setRefreshing(false);
                                if (unoName.isEmpty())
                                    Toast.makeText(MainActivity.this, R.string.TIMEOUT, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }, 60000);

            // Stop scan
            stopBleScan();

            // With a name, the scan dialog closes and the device request starts; fetchUnoData sets
            // isUnoLoading, so the spinner stays until that reply arrives.
            if (!unoName.isEmpty()) {
                scanWaveFragment.dismiss();
                fetchUnoData();
            } else {
                textUnoName.setText(R.string.no_data_symbol);
                // stopBleScan has already cleared isScanning, so onScanFinished ends the refresh
                // here only if the weather lookup has also finished.
                onScanFinished();
            }
        }
    };

    /**
     * Stores the coordinates through ToolHelper (longitude via setLongitude, latitude via
     * setLatitude) so resolveLocationWeather can reuse them, then starts one weather request. A
     * non-null weatherTask blocks further requests, and resolveLocationWeather nulls it before
     * calling here.
     */
    private void fetchWeather(double longitude, double latitude) {
        FlurryAgent.logEvent("getLocationWeather - uploadCoordinate");
        ToolHelper.setLongitude(longitude);
        ToolHelper.setLatitude(latitude);
        // A second call while weatherTask is still set only stores the coordinates, for example a
        // late fix from the other provider; resolveLocationWeather nulls it before each new
        // lookup.
        if (weatherTask == null) {
            HashMap<String, Object> weatherBundle = new HashMap<>();
            weatherBundle.put("URL-for-Simple-AsyncTask", "https://api.sensor-cloud.example/api/v1/weather/current/");
            HashMap<String, String> headBundle = new HashMap<>();
            headBundle.put("user_id", prefs.getString("User-ID-in-SharedPreference", ""));
            headBundle.put("api_token", prefs.getString("APIT-token-in-SharedPreference", ""));
            // With a chosen device, the request names it by id instead of sending coordinates; for
            // example, "abc.1" sends id "abc".
            if (unoName != null && !unoName.isEmpty()) {
                String[] tmp = unoName.split("\\.", -1);
                headBundle.put("id", tmp[0]);
            } else {
                headBundle.put("lat", String.valueOf(latitude));
                headBundle.put("lon", String.valueOf(longitude));
            }
            weatherBundle.put("Head-for-Simple-AsyncTask", headBundle);
            weatherBundle.put("Method-for-Simple-AsyncTask", "GET");
            weatherTask = new ApiRequestTask(MainActivity.this, createWeatherHandler());
            weatherTask.executeOnExecutor(ToolHelper.threadPool, weatherBundle);
            // Read by the startScan timeout: once a request has gone out, a timeout shows a
            // generic no-data toast rather than the location error.
            weatherRequested = true;
        }
    }

    /**
     * Records whether the most recent location callback led to a weather request.
     */
    boolean locationResolved = false;

    /**
     * Builds a one-shot listener. Its first callback either requests weather or records that no
     * fix was usable, then unregisters itself and clears locationListener, so onPause and
     * resolveLocationWeather find nothing left to remove.
     */
    private LocationListener createLocationListener() {
        return new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // A fix is ignored when isLocationEnabled is false, which onPause sets, so a fix
                // that arrives after the screen was left starts no request.
                if (location != null && isLocationEnabled) {
                    fetchWeather(location.getLongitude(), location.getLatitude());
                    locationResolved = true;
                } else {
                    locationResolved = false;
                }
                if (locationListener != null)
                    locationManager.removeUpdates(locationListener);
                locationListener = null;
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {

            }
        };
    }

    /**
     * Each flag is set while one chart mirrors its highlight onto the other, so that if the
     * library calls the other chart's listener for the programmatic highlight, that listener does
     * not mirror it back.
     */
    boolean tempHighlightActive = false;
    boolean humiHighlightActive = false;

    /**
     * Selecting a point on the temperature chart highlights the same x value, in minutes relative
     * to now, on the humidity chart and puts the selected value in the temperature readout;
     * clearing the selection restores both readouts to the latest values.
     */
    private OnChartValueSelectedListener tempChartListener = new OnChartValueSelectedListener() {
        @Override
        public void onValueSelected(Entry e, Highlight h) {
            if (!humiHighlightActive) {
                tempHighlightActive = true;
                chartHumi.highlightValue(e.getX(), 0);
            }
            textInTemp.setText(decimalFormat.format(e.getY()));
            // Cleared right after, so the next user selection on the humidity chart mirrors
            // normally.
            tempHighlightActive = false;
        }

        @Override
        public void onNothingSelected() {
            chartHumi.highlightValues(null);
            textInTemp.setText(decimalFormat.format(indoorTemp));
            textInHumi.setText(decimalFormat.format(indoorHumi));
        }
    };
    /**
     * Mirror of the temperature listener, with the roles of the two charts swapped.
     */
    private OnChartValueSelectedListener humiChartListener = new OnChartValueSelectedListener() {
        @Override
        public void onValueSelected(Entry e, Highlight h) {
            if (!tempHighlightActive) {
                humiHighlightActive = true;
                chartTemp.highlightValue(e.getX(), 0);
            }
            textInHumi.setText(decimalFormat.format(e.getY()));
            humiHighlightActive = false;
        }

        @Override
        public void onNothingSelected() {
            chartTemp.highlightValues(null);
            textInTemp.setText(decimalFormat.format(indoorTemp));
            textInHumi.setText(decimalFormat.format(indoorHumi));
        }
    };

    /**
     * Strips a chart down to a bare line: no axes, labels, legend, grid or zoom, with 4-pixel
     * viewport offsets. Touch and drag stay on so points can be selected for highlighting.
     */
    private void styleChart(LineChart chart) {
        chart.setDrawGridBackground(false);
        chart.getDescription().setEnabled(false);
        chart.setDrawBorders(false);
        chart.setViewPortOffsets(4, 4, 4, 4);

        chart.getXAxis().setEnabled(false);
        chart.getLegend().setEnabled(false);
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
        leftAxis.setEnabled(false);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
        rightAxis.setEnabled(false);
        chart.setTouchEnabled(true);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(false);
        chart.setPinchZoom(false);
    }

    /**
     * Maps the condition text from the weather reply to an icon; any text not listed here clears
     * the image rather than keeping an old icon.
     */
    private void setWeatherIcon(String weatherCondition, ImageView imageView) {
        switch (weatherCondition) {
            case "snow":
                imageView.setImageResource(R.drawable.weather_snow);
                break;
            case "thunder_storm":
                imageView.setImageResource(R.drawable.weather_thunder_storm);
                break;
            case "thunder_snow":
                imageView.setImageResource(R.drawable.weather_thunder_snow);
                break;
            case "fog":
                imageView.setImageResource(R.drawable.weather_fog);
                break;
            case "sunny":
                imageView.setImageResource(R.drawable.weather_sunny);
                break;
            case "rainny":
                imageView.setImageResource(R.drawable.weather_rainny);
                break;
            case "cloudy":
                imageView.setImageResource(R.drawable.weather_cloudy);
                break;
            case "ice_pellets":
                imageView.setImageResource(R.drawable.weather_ice_pellets);
                break;
            default:
                imageView.setImageBitmap(null);
        }
    }

    /**
     * Sends the latest indoor temperature and humidity as the request headers it and ih. The reply
     * goes to createComfortHandler, which clears isUnoLoading, so the device request counts as
     * busy until this reply arrives.
     */
    private void requestComfortIndex(String indoorTempValue, String indoorHumiValue) {
        HashMap<String, Object> comfortBundle = new HashMap<>();
        comfortBundle.put("URL-for-Simple-AsyncTask", "https://api.sensor-cloud.example/api/v1/data/calculation/comfortableindex");
        HashMap<String, String> headBundle = new HashMap<>();
        headBundle.put("Content-Type", "application/json; charset=utf-8");
        headBundle.put("user_id", prefs.getString("User-ID-in-SharedPreference", ""));
        headBundle.put("api_token", prefs.getString("APIT-token-in-SharedPreference", ""));
        headBundle.put("it", indoorTempValue);
        headBundle.put("ih", indoorHumiValue);
        comfortBundle.put("Head-for-Simple-AsyncTask", headBundle);
        comfortBundle.put("Method-for-Simple-AsyncTask", "GET");
        new ApiRequestTask(MainActivity.this, createComfortHandler()).executeOnExecutor(ToolHelper.threadPool, comfortBundle);
    }

    /**
     * Parses a reading, divides it by valueScale and colours both the value and its unit red when
     * the result reaches threshold, grey below it. For TVOC, with scale 1000 and threshold 0.56,
     * "700" becomes 0.7 and shows as "0.700" in red; text that does not parse as a number shows
     * the no-data symbol in grey.
     */
    private void showSensorValue(String stringValue, DecimalFormat format, double valueScale, double threshold, TextView labelView, TextView unitView) {
        try {
            double rawValue = Double.valueOf(stringValue);
            double parsedValue = rawValue / valueScale;
            int textColor;
            if (parsedValue < threshold) {
                labelView.setTextColor(ContextCompat.getColor(this, R.color.normal_gray));
                textColor = ContextCompat.getColor(this, R.color.normal_gray);
            } else {
                labelView.setTextColor(ContextCompat.getColor(this, R.color.warn_red));
                textColor = ContextCompat.getColor(this, R.color.warn_red);
            }
            unitView.setTextColor(textColor);
            labelView.setText(format.format(parsedValue));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            labelView.setTextColor(ContextCompat.getColor(this, R.color.normal_gray));
            unitView.setTextColor(ContextCompat.getColor(this, R.color.normal_gray));
            labelView.setText(R.string.no_data_symbol);
        }
    }

    /**
     * These accessors let other screens switch scan mode and the one-time notification skip; being
     * static, the flags are kept apart from any single activity instance.
     */
    public static void setScanModeEnabled(boolean enabled) {
        scanModeEnabled = enabled;
    }

    public static void setNotificationPending(boolean pending) {
        notificationPending = pending;
    }

    public static boolean isScanModeEnabled() {
        return scanModeEnabled;
    }

    /**
     * Takes everything after the last comma and strips the brackets, which yields the value of the
     * last point; for example, "[[1,0,20.5],[2,0,21.0]]" gives "21.0". An empty string gives an
     * empty result.
     */
    private String lastPointValue(String rawData) {
        String[] parts = rawData.split(",");
        return parts[parts.length - 1].replace("[", "").replace("]", "");
    }

    /**
     * Ends a refresh: stops the spinner, closes the progress dialog, cancels its timer and clears
     * all three busy flags. When offline it shows a toast; otherwise, an empty unoName resets the
     * name label and tells the scan dialog that no device was found.
     */
    private void resetLoadingState(boolean isOffline) {
        refreshLayout.setRefreshing(false);
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (null != timeoutTimer)
            timeoutTimer.cancel();

        isScanning = false;
        isWeatherLoading = false;
        isUnoLoading = false;
        if (isOffline)
            Toast.makeText(MainActivity.this, R.string.INTERNET_CONNECTION_OFFLINE, Toast.LENGTH_LONG).show();
        else if (unoName.isEmpty()) {
            textUnoName.setText(R.string.no_data_symbol);
            scanWaveFragment.showNoUnoMessage();
        }
    }

    public static boolean isNotificationPending() {
        return notificationPending;
    }

    /**
     * Looks up all views once from onCreate and attaches listeners; the setting button's listener
     * is left to configureSettingButton.
     */
    private void bindViews() {
        btnFeedback = (ImageButton) findViewById(R.id.main_btn_feedbk);
        btnSetting = (ImageButton) findViewById(R.id.main_btn_setting);
        btnScan = (ImageButton) findViewById(R.id.main_btn_scan);
        btnFeedback.setOnClickListener(buttonClickListener);
        btnScan.setOnClickListener(buttonClickListener);
        imgWeather = (ImageView) findViewById(R.id.main_img_weather);
        imgComfort = (ImageView) findViewById(R.id.main_img_comfort);
        textOutdoor = (TextView) findViewById(R.id.main_text_outdoor);
        textLocation = (TextView) findViewById(R.id.main_text_location);
        textOutTemp = (TextView) findViewById(R.id.main_text_out_temp);
        textOutHumi = (TextView) findViewById(R.id.main_text_out_humi);
        textPm25 = (TextView) findViewById(R.id.main_text_pm25);
        textCo2 = (TextView) findViewById(R.id.main_text_co2);
        textTvoc = (TextView) findViewById(R.id.main_text_tvoc);
        unitUgm3 = (TextView) findViewById(R.id.main_unit_ugm3);
        unitCo2 = (TextView) findViewById(R.id.main_unit_co2);
        unitTvoc = (TextView) findViewById(R.id.main_unit_tvoc);
        textComfortLevel = (TextView) findViewById(R.id.main_text_comfort_level);
        textUnoName = (TextView) findViewById(R.id.main_text_uno_name);
        textInTemp = (TextView) findViewById(R.id.main_text_in_temp);
        textInHumi = (TextView) findViewById(R.id.main_text_in_humi);
        // Only the last character of the unit label is superscripted and shrunk to 70%, so the
        // layout's unit text must end with the exponent character.
        SpannableString spanUgm3 = new SpannableString(unitUgm3.getText().toString());
        spanUgm3.setSpan(new SuperscriptSpan(), spanUgm3.length() - 1, spanUgm3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanUgm3.setSpan(new RelativeSizeSpan(0.7f), spanUgm3.length() - 1, spanUgm3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        unitUgm3.setText(spanUgm3);

        btnIaq = (Button) findViewById(R.id.main_btn_iaq);
        textIaq = (TextView) findViewById(R.id.main_text_iaq);
        layoutIaq = (LinearLayout) findViewById(R.id.main_layout_iaq);
        // Starts hidden so the first IAQ tap reveals it, matching the toggle in iaqToggleListener.
        layoutIaq.setVisibility(View.INVISIBLE);
        btnIaq.setOnClickListener(iaqToggleListener);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.main_refresh);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setColorSchemeResources(R.color.text_light_gray, R.color.text_blue, R.color.colorPrimaryDark, R.color.text_blue);
        chartTemp = (LineChart) findViewById(R.id.main_chart_plot_temp);
        chartHumi = (LineChart) findViewById(R.id.main_chart_plot_humi);
        viewPlotTemp = findViewById(R.id.main_view_plot_temp);
        viewPlotHumi = findViewById(R.id.main_view_plot_humi);
        styleChart(chartTemp);
        styleChart(chartHumi);
    }

    /**
     * Swaps the placeholder for the chart and draws one line from the points string. In each
     * point, the first field is read as a millisecond timestamp and the third as the plotted
     * value; the second field is not used.
     */
    private void plotTemperature(String tempPoints) {
        viewPlotTemp.setVisibility(View.INVISIBLE);
        chartTemp.setVisibility(View.VISIBLE);
        chartTemp.setOnChartValueSelectedListener(tempChartListener);
        long curTime = Calendar.getInstance().getTimeInMillis();
        // Drops the first character and the last two, then splits between points;
        // "[[t1,a,21.0],[t2,b,21.5]]" becomes "[t1,a,21.0" and "[t2,b,21.5", and the loop strips
        // the remaining brackets.
        String[] starPoints = tempPoints.substring(1, tempPoints.length() - 2).split("\\],");
        List<Entry> entries = new ArrayList<>();
        for (String each : starPoints) {
            String[] data = each.replace("[", "").replace("]", "").split(",");
            // The x value is minutes relative to now, negative for past points; a timestamp 600000
            // ms before now gives -10.0.
            float timeDiff = (float) (Long.valueOf(data[0]) - curTime) / (60 * 1000);
            entries.add(new Entry(timeDiff, Float.valueOf(data[2])));
        }

        // Clears an earlier data set so that a refresh replaces the line instead of adding a
        // second one.
        if (chartTemp.getData() != null && chartTemp.getData().getDataSetCount() > 0) {
            chartTemp.clear();
        }
        tempDataSet = new LineDataSet(entries, getString(R.string.TEMP));
        tempDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        tempDataSet.setDrawValues(false);
        tempDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        tempDataSet.setCircleColor(Color.WHITE);
        tempDataSet.setDrawCircles(false);
        tempDataSet.setValues(entries);
        tempDataSet.setLineWidth(3f);
        tempDataSet.setColor(Color.BLACK);
        tempDataSet.enableDashedHighlightLine(10, 5, 0);

        LineData lineData = new LineData(tempDataSet);
        lineData.setDrawValues(false);
        chartTemp.setData(lineData);
        YAxis tempAxisLeft = chartTemp.getAxisLeft();
        // Pads the left axis 0.05 above and below the data so the line does not touch the edges;
        // for values from 21.0 to 21.5 the axis runs from 20.95 to 21.55.
        tempAxisLeft.setAxisMinimum(lineData.getYMin() - 0.05f);
        tempAxisLeft.setAxisMaximum(lineData.getYMax() + 0.05f);
    }

    /**
     * The role saved in preferences decides the setting button. An installer gets it enabled with
     * the click listener; anyone else gets it disabled, with the listener removed and a white
     * filter at alpha 180 that dims it.
     */
    private void configureSettingButton() {
        boolean isInstaller = prefs.getString("Role-in-SharedPreference", "").equals("installer");
        // Setting Button only for installer
        if (isInstaller) {
            btnSetting.setEnabled(true);
            btnSetting.setOnClickListener(buttonClickListener);
        } else {
            btnSetting.setEnabled(false);
            btnSetting.setOnClickListener(null);
        }
        btnSetting.setColorFilter(isInstaller ? Color.argb(0, 255, 255, 255) : Color.argb(180, 255, 255, 255));
    }

    /**
     * Parses and draws the same way as plotTemperature, with the data set bound to the right axis
     * and a padding of 0.1 applied to the left axis range.
     */
    private void plotHumidity(String humiPoints) {
        viewPlotHumi.setVisibility(View.INVISIBLE);
        chartHumi.setVisibility(View.VISIBLE);
        chartHumi.setOnChartValueSelectedListener(humiChartListener);
        long curTime = Calendar.getInstance().getTimeInMillis();
        String[] starPoints = humiPoints.substring(1, humiPoints.length() - 2).split("\\],");
        List<Entry> entries = new ArrayList<>();
        for (String each : starPoints) {
            String[] data = each.replace("[", "").replace("]", "").split(",");
            float timeDiff = (float) (Long.valueOf(data[0]) - curTime) / (60 * 1000);
            entries.add(new Entry(timeDiff, Float.valueOf(data[2])));
        }
        if (chartHumi.getData() != null && chartHumi.getData().getDataSetCount() > 0) {
            chartHumi.clear();
        }
        humiDataSet = new LineDataSet(entries, getString(R.string.HUMI));
        humiDataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
        humiDataSet.setDrawValues(false);
        humiDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        humiDataSet.setCircleColor(Color.argb(180, 255, 255, 255));
        humiDataSet.setDrawCircles(false);
        humiDataSet.setValues(entries);
        humiDataSet.setLineWidth(3f);
        humiDataSet.setColor(Color.BLACK);
        humiDataSet.enableDashedHighlightLine(10, 5, 0);

        LineData lineData = new LineData(humiDataSet);
        lineData.setDrawValues(false);
        chartHumi.setData(lineData);
        YAxis humiAxisLeft = chartHumi.getAxisLeft();
        humiAxisLeft.setAxisMinimum(lineData.getYMin() - 0.1f);
        humiAxisLeft.setAxisMaximum(lineData.getYMax() + 0.1f);
    }

    /**
     * Entry point for every refresh. When offline it ends at once; in scan mode a Bluetooth scan
     * picks the device, otherwise the data for the known name is fetched under a progress dialog.
     * In both cases a weather lookup follows unless isLocationEnabled is off.
     */
    private void startScan() {
        if (!ToolHelper.isNetworkConnected(this)) {
            handleOffline();
            return;
        }

        if (isScanModeEnabled()) {
            // Scan mode is used up here, so the next refresh fetches data for the name this scan
            // produced instead of scanning again, unless onResume turns scan mode back on.
            setScanModeEnabled(false);
            scanWaveFragment = ScanDialogFragment.newInstance();
            scanWaveFragment.show(getFragmentManager(), "ScanWaveFragment");

            // Cleared so that connectRunnable sees only names reported by this scan.
            unoName = "";

            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            // If the Bluetooth check fails, the method returns before scanning and before the
            // weather lookup.
            if (!ToolHelper.checkBluetoothEnabled(MainActivity.this, bluetoothAdapter))
                return;

            unoConnection = new BleClient(bluetoothAdapter);
            // Skipped while a scan is already running, so two scan windows cannot overlap.
            if (!isScanning)
                startBleScan();
        } else {
            // Outside scan mode, the dialog covers the screen until resetLoadingState or the
            // 60-second task closes it.
            progressDialog = ProgressDialog.show(this, "", getString(R.string.CONFIGURING), true, false);
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d("ProgressDialog", "TimeOut = true");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                refreshLayout.setRefreshing(false);
                                // A timeout before any weather request went out is shown as a
                                // location failure; after one went out, it is shown as missing
                                // data.
                                if (!weatherRequested)
                                    showLocationError();
                                else
                                    Toast.makeText(MainActivity.this, R.string.UNABLE_GET_DATA_NOTES, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }, 60000);

            // A name passed in the launching intent is used only when no name is set yet.
            if (unoName.isEmpty() && getIntent().getStringExtra("key_uno_name") != null)
                unoName = getIntent().getStringExtra("key_uno_name");
            fetchUnoData();
        }

        if (!isLocationEnabled)
            return;

        // beginWeatherLookup sets isWeatherLoading, and when it returns false no handler will
        // clear that flag, so it is cleared here and a showing progress dialog is closed.
        if (!beginWeatherLookup()) {
            // Weather lookup could not be started
            isWeatherLoading = false;
            if (null != progressDialog && progressDialog.isShowing()) {
                progressDialog.dismiss();
                timeoutTimer.cancel();
            }
        }
    }

    /**
     * Marks the scan as running, starts it with the callback type that matches the API level and
     * schedules connectRunnable to end the window after 8000 ms. It returns early when there is no
     * BleClient, which startScan creates.
     */
    private void startBleScan() {
        if (unoConnection == null) {
            Log.w(logTag, "unoConnection is null!");
            return;
        }
        isScanning = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            unoConnection.startScan((ScanCallback) scanCallback);
        } else {
            unoConnection.startLegacyScan((BluetoothAdapter.LeScanCallback) scanCallback);
        }

        scanHandler = new Handler();
        scanHandler.postDelayed(connectRunnable, 8000);
    }

    /**
     * Stops the scan with the same callback object it was started with and clears isScanning. It
     * does not cancel a pending connectRunnable; onPause removes that separately.
     */
    private void stopBleScan() {
        if (unoConnection == null) {
            Log.w(logTag, "unoConnection is null!");
            return;
        }
        isScanning = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            unoConnection.stopScan((ScanCallback) scanCallback);
        } else {
            unoConnection.stopLegacyScan((BluetoothAdapter.LeScanCallback) scanCallback);
        }
    }

    /**
     * Called when a scan window found no device: clears the readings and ends the refresh unless
     * the weather request is still out.
     */
    private void onScanFinished() {
        resetAllReadings();
        if (!isScanning && !isWeatherLoading && !isUnoLoading)
            resetLoadingState(false);
    }

    /**
     * Shows the offline state on both the weather and the device panels and ends the refresh with
     * the offline toast, without starting any request.
     */
    private void handleOffline() {
        showNoInternet();
        resetAllReadings();
        resetLoadingState(true);
    }

    /**
     * Marks the device request busy, shows the device's display name and requests the sensor
     * series for the id before the first dot of unoName; the reply goes to createUnoHandler.
     */
    private void fetchUnoData() {
        resetAllReadings();
        FlurryAgent.logEvent("Exporting uno data: " + unoName);
        isUnoLoading = true;
        String[] tmp = unoName.split("\\.", -1);
        textUnoName.setText(ToolHelper.findDeviceName(this, tmp[0]));
        HashMap<String, Object> unoBundle = new HashMap<String, Object>();
        unoBundle.put("URL-for-Simple-AsyncTask", "https://api.sensor-cloud.example/api/v1/data/sensor/" + tmp[0] + "/10m/_");
        HashMap<String, String> headBundle = new HashMap<String, String>();
        headBundle.put("cache-control", "no-cache");
        headBundle.put("user_id", prefs.getString("User-ID-in-SharedPreference", ""));
        headBundle.put("api_token", prefs.getString("APIT-token-in-SharedPreference", ""));
        unoBundle.put("Head-for-Simple-AsyncTask", headBundle);
        unoBundle.put("Method-for-Simple-AsyncTask", "GET");
        new ApiRequestTask(MainActivity.this, createUnoHandler()).executeOnExecutor(ToolHelper.threadPool, unoBundle);
    }

    /**
     * Marks the weather lookup busy and tints the outdoor heading before asking for a location.
     * The weather handler clears the flag, or startScan does when this returns false.
     */
    private boolean beginWeatherLookup() {
        isWeatherLoading = true;
        textOutdoor.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.text_blue));
        // Try to use GPS_info
        return resolveLocationWeather();
    }

    /**
     * Returns true when a request was started or location updates were registered, and false when
     * location is disabled or neither location permission is granted. Coordinates stored from an
     * earlier fix are reused, so no new fix is needed.
     */
    private boolean resolveLocationWeather() {
        FlurryAgent.logEvent("getLocationWeather - get location");

        if (!isLocationEnabled) {
            return false;
        }

        // Both stored coordinates must differ from -1000 to be reused, and weatherTask is nulled
        // so that fetchWeather's guard lets the request through.
        if (ToolHelper.getLatitude() != -1000 && ToolHelper.getLongitude() != -1000) {
            weatherTask = null;
            fetchWeather(ToolHelper.getLongitude(), ToolHelper.getLatitude());
        } else if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Returning false here leaves location to the permission request made in onStart;
            // granting it calls startScan again.
            return false;
        } else {
            weatherTask = null;
            // A listener of an earlier refresh still waiting for its fix is replaced, not left
            // registered.
            if (locationListener != null)
                locationManager.removeUpdates(locationListener);
            locationListener = createLocationListener();
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Updates are requested from both providers with a 2000 ms interval and a 1000 m
            // minimum distance, from GPS only with fine location. The listener removes itself
            // after the first fix.
            if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 1000, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 1000, locationListener);
        }
        return true;
    }

    /**
     * Each weather request gets its own handler. A reply is used only while isWeatherLoading is
     * set, so one arriving after onPause is dropped; otherwise the outdoor panel is filled in or
     * set to its error state, and the busy flag is cleared.
     */
    private Handler createWeatherHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message message) {
                FlurryAgent.logEvent("weatherResponseHandler - response code: " + message.what);
                if (isWeatherLoading) {
                    if (message.what == 200) {
                        try {
                            // The data field holds JSON as a string, so it is parsed a second
                            // time; the condition field below is handled the same way.
                            JSONObject dataRetrieve = new JSONObject(message.obj.toString());
                            JSONObject weatherObj = new JSONObject(dataRetrieve.getString("data"));
                            textLocation.setText(weatherObj.getString("station") + "/ " + weatherObj.getString("country"));

                            String temperature = weatherObj.getString("temp_c");
                            String humidity = weatherObj.getString("humidity");
                            // The outdoor values are stored in ToolHelper as doubles as well as
                            // shown as text.
                            ToolHelper.setOutdoorTemperature(Double.valueOf(temperature));
                            ToolHelper.setOutdoorHumidity(Double.valueOf(humidity));

                            textOutTemp.setText(temperature);
                            textOutHumi.setText(humidity);
                            FlurryAgent.logEvent("weatherResponseHandler - temperature: " + temperature);
                            FlurryAgent.logEvent("weatherResponseHandler - humidity: " + humidity);

                            JSONObject condition = new JSONObject(weatherObj.getString("condition"));
                            JSONObject conditionText = new JSONObject(condition.toString());
                            String weatherCondition = conditionText.getString("text");
                            setWeatherIcon(weatherCondition, imgWeather);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // The error toast is held back while the scan dialog is visible.
                            if (scanWaveFragment == null || !scanWaveFragment.isVisible())
                                Toast.makeText(MainActivity.this, getString(R.string.CANNOT_GET_OD_WEATHER_INFO), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        //message what != 200, no internet or some error
                        showNoInternet();
                        if (scanWaveFragment == null || !scanWaveFragment.isVisible())
                            Toast.makeText(MainActivity.this, getString(R.string.CANNOT_GET_OD_WEATHER_INFO), Toast.LENGTH_LONG).show();
                    }
                    // Cleared on success and on failure alike; the refresh then ends if the scan
                    // and the device request are done too.
                    isWeatherLoading = false;
                    if (!isScanning && !isWeatherLoading && !isUnoLoading)
                        resetLoadingState(false);
                }
            }
        };
    }

    /**
     * Parses the device reply, whose data array holds series that each have a name and a points
     * string. Air-quality readouts are matched by substrings of the name and shown from each
     * series' last point; the adjusted temperature and humidity series are plotted and passed to
     * the comfort request.
     */
    private Handler createUnoHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message message) {
                FlurryAgent.logEvent("unoResponseHandler - response code: " + message.what);
                // Replies that arrive after onPause has cleared isUnoLoading are dropped.
                if (!isUnoLoading)
                    return;

                if (message.what == 200) {
                    try {
                        JSONObject dataReturned = new JSONObject(message.obj.toString());
                        JSONArray inTempData = dataReturned.getJSONArray("data");
                        String indoorTempPoints = "", indoorHumiPoints = "", indoorTempValue = "", indoorHumiValue = "";
                        // Air-quality readouts start at no data, so a series missing from this
                        // reply does not leave an older value on screen.
                        resetSensorViews();
                        for (int i = 0; i < inTempData.length(); i++) {
                            JSONObject jsonObject = inTempData.getJSONObject(i);
                            String name = jsonObject.getString("name");
                            String value = lastPointValue(jsonObject.getString("points"));
                            // Warning thresholds are 35 for PM2.5, 1000 for CO2 and 0.56 for TVOC
                            // after dividing by 1000. The checks are independent, so a name that
                            // matches several patterns updates several readouts.
                            if (name.contains("dust")) {
                                showSensorValue(value, decimalFormat, 1, 35, textPm25, unitUgm3);
                            }
                            // Both substrings must appear in the name, for example "ds-t" together
                            // with "co2".
                            if (name.contains("ds-t") && name.contains("co2")) {
                                showSensorValue(value, decimalFormat, 1, 1000, textCo2, unitCo2);
                            }
                            if (name.contains("voc")) {
                                showSensorValue(value, new DecimalFormat("0.000"), 1000, 0.56, textTvoc, unitTvoc);
                            }
                            // Only adjusted series count for indoor humidity and temperature; a
                            // later matching series replaces an earlier one.
                            if (name.contains("humi") && name.contains("adjust")) {
                                indoorHumiPoints = jsonObject.getString("points");
                                indoorHumiValue = lastPointValue(indoorHumiPoints);
                                ToolHelper.setIndoorHumidity(Double.valueOf(indoorHumiValue));
                            }
                            if (name.contains("temp") && name.contains("adjust")) {
                                indoorTempPoints = jsonObject.getString("points");
                                indoorTempValue = lastPointValue(indoorTempPoints);
                                ToolHelper.setIndoorTemperature(Double.valueOf(indoorTempValue));
                            }
                        }
                        // plot
                        if (!indoorTempPoints.isEmpty()) {
                            // Without a temperature series, the placeholder view is shown instead
                            // of the chart.
                            plotTemperature(indoorTempPoints);
                        } else {
                            chartTemp.setVisibility(View.INVISIBLE);
                            viewPlotTemp.setVisibility(View.VISIBLE);
                        }
                        if (!indoorHumiPoints.isEmpty()) {
                            plotHumidity(indoorHumiPoints);
                        } else {
                            chartHumi.setVisibility(View.INVISIBLE);
                            viewPlotHumi.setVisibility(View.VISIBLE);
                        }

                        if (!indoorTempValue.isEmpty()) {
                            indoorTemp = Double.valueOf(indoorTempValue);
                            textInTemp.setText(decimalFormat.format(indoorTemp));
                        } else {
                            textInTemp.setText(R.string.no_data_symbol);
                        }
                        if (!indoorHumiValue.isEmpty()) {
                            indoorHumi = Double.valueOf(indoorHumiValue);
                            textInHumi.setText(decimalFormat.format(Double.valueOf(indoorHumiValue)));
                        } else {
                            textInHumi.setText(R.string.no_data_symbol);
                        }

                        // The comfort request needs both values, and its handler then clears
                        // isUnoLoading. Without both, the comfort panel is reset and the device
                        // request ends here.
                        if (!indoorTempValue.isEmpty() && !indoorHumiValue.isEmpty()) {
                            requestComfortIndex(indoorTempValue, indoorHumiValue);
                        } else {
                            // No Comfort graph view, reset default.
                            resetComfortView();
                            isUnoLoading = false;
                            if (!isScanning && !isWeatherLoading && !isUnoLoading)
                                resetLoadingState(false);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A malformed reply returns all readings and the comfort panel to no data
                        // and ends the device request.
                        resetAllReadings();
                        resetComfortView();
                        isUnoLoading = false;
                        if (!isScanning && !isWeatherLoading && !isUnoLoading)
                            resetLoadingState(false);
                    }
                } else {
                    // Non-200 replies are handled the same way as malformed ones.
                    resetAllReadings();
                    resetComfortView();
                    isUnoLoading = false;
                    if (!isScanning && !isWeatherLoading && !isUnoLoading)
                        resetLoadingState(false);
                }
            }
        };
    }

    /**
     * Resets the three air-quality readouts and their units to grey no-data; it runs before a
     * device reply is parsed and from resetAllReadings.
     */
    private void resetSensorViews() {
        // PM2.5
        textPm25.setTextColor(ContextCompat.getColor(this, R.color.normal_gray));
        unitUgm3.setTextColor(ContextCompat.getColor(this, R.color.normal_gray));
        textPm25.setText(R.string.no_data_symbol);

        // CO2
        textCo2.setTextColor(ContextCompat.getColor(this, R.color.normal_gray));
        unitCo2.setTextColor(ContextCompat.getColor(this, R.color.normal_gray));
        textCo2.setText(R.string.no_data_symbol);

        // TVOC
        textTvoc.setTextColor(ContextCompat.getColor(this, R.color.normal_gray));
        unitTvoc.setTextColor(ContextCompat.getColor(this, R.color.normal_gray));
        textTvoc.setText(R.string.no_data_symbol);
    }

    /**
     * Outdoor panel state when no location could be used; the startScan timeout shows it when no
     * weather request went out.
     */
    private void showLocationError() {
        imgWeather.setImageResource(R.drawable.pic_no_signal);
        textOutdoor.setTextColor(ContextCompat.getColor(this, R.color.text_light_gray));
        textLocation.setText(getString(R.string.CANNOT_GET_CURRENT_LOC));
        textOutTemp.setText(getString(R.string.no_data_symbol));
        textOutHumi.setText(getString(R.string.no_data_symbol));
    }

    /**
     * Outdoor panel state for a failed or offline weather request; it differs from
     * showLocationError only in the message.
     */
    private void showNoInternet() {
        imgWeather.setImageResource(R.drawable.pic_no_signal);
        textOutdoor.setTextColor(ContextCompat.getColor(this, R.color.text_light_gray));
        textLocation.setText(getString(R.string.NO_INTERNET_CONN));
        textOutTemp.setText(getString(R.string.no_data_symbol));
        textOutHumi.setText(getString(R.string.no_data_symbol));
    }

    /**
     * Puts every indoor view back to no data: the comfort panel, the temperature and humidity
     * readouts, the air-quality readouts, and placeholders in place of both charts. fetchUnoData
     * calls it at the start of each request, and failures call it too.
     */
    private void resetAllReadings() {
        textComfortLevel.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.text_blue));
        textComfortLevel.setText(getString(R.string.NO_DATA));
        imgComfort.setImageResource(R.drawable.pic_no_signal);

        textInTemp.setText(getString(R.string.no_data_symbol));
        textInHumi.setText(getString(R.string.no_data_symbol));

        resetSensorViews();

        chartTemp.setVisibility(View.INVISIBLE);
        chartHumi.setVisibility(View.INVISIBLE);
        viewPlotTemp.setVisibility(View.VISIBLE);
        viewPlotHumi.setVisibility(View.VISIBLE);
    }

    /**
     * The comfort-only part of resetAllReadings, used when no comfort request is made or the
     * device reply failed.
     */
    private void resetComfortView() {
        textComfortLevel.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.text_blue));
        textComfortLevel.setText(getString(R.string.NO_DATA));
        imgComfort.setImageResource(R.drawable.pic_no_signal);
    }

    /**
     * While isUnoLoading is set, the handler clears it whatever the response code and may end the
     * refresh. A non-200 reply leaves the comfort panel in the no-data state that fetchUnoData set
     * through resetAllReadings.
     */
    private Handler createComfortHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (!isUnoLoading)
                    return;
                if (message.what == 200) {
                    textComfortLevel.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.text_blue));
                    try {
                        JSONObject comfortRetrieve = new JSONObject(message.obj.toString());
                        JSONObject comfortResult = new JSONObject(comfortRetrieve.getString("data"));
                        // comfortableIndex arrives as a string and is parsed to an int; 0 maps to
                        // the best level and values down to -4 map to worse ones.
                        int comfortIndex = Integer.valueOf(comfortResult.getString("comfortableIndex"));

                        switch (comfortIndex) {
                            case -1:
                                textComfortLevel.setText(getString(R.string.GOOD));
                                imgComfort.setImageResource(R.drawable.pic_comfort_good);
                                break;
                            case 0:
                                textComfortLevel.setText(getString(R.string.GREAT));
                                imgComfort.setImageResource(R.drawable.pic_comfort_great);
                                break;
                            case -2:
                                textComfortLevel.setText(getString(R.string.ACCEPTABLE));
                                imgComfort.setImageResource(R.drawable.pic_comfort_okay);
                                break;
                            case -3:
                                textComfortLevel.setText(getString(R.string.NOT_ACCEPTABLE));
                                imgComfort.setImageResource(R.drawable.pic_comfort_uncomfortable);
                                break;
                            case -4:
                                textComfortLevel.setText(getString(R.string.CAUTION));
                                imgComfort.setImageResource(R.drawable.pic_comfort_very_uncomfortable);
                                break;
                            // Any index outside -4 to 0, such as 1 or -5, is shown as no data with
                            // an error toast.
                            default:
                                textComfortLevel.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.text_light_gray));
                                textComfortLevel.setText(getString(R.string.NO_DATA));
                                imgComfort.setImageResource(R.drawable.pic_no_signal);
                                Toast.makeText(MainActivity.this, getString(R.string.UNABLE_GET_DATA), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        textComfortLevel.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.text_light_gray));
                        textComfortLevel.setText(getString(R.string.NO_DATA));
                        imgComfort.setImageResource(R.drawable.pic_no_signal);
                        Toast.makeText(MainActivity.this, getString(R.string.UNABLE_GET_DATA), Toast.LENGTH_LONG).show();
                    }
                }
                isUnoLoading = false;
                if (!isScanning && !isWeatherLoading && !isUnoLoading)
                    resetLoadingState(false);
            }
        };
    }

    /**
     * Builds the scan callback that matches the API level. Both versions pass each result to
     * unoConnection.updateNearestDevice and store the returned device's name in unoName, which
     * connectRunnable reads when the 8-second window ends.
     */
    public Object createScanCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    // Repeats the outer version check inside the callback body.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        unoName = unoConnection.updateNearestDevice(result.getDevice(), result.getRssi()).getName();
                    }
                }
            };
        } else {
            return new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    unoName = unoConnection.updateNearestDevice(device, rssi).getName();
                }
            };
        }
    }

    /**
     * Records a device chosen elsewhere without starting a refresh; isUnoSelected keeps the next
     * onResume from switching to scan mode.
     */
    @Override
    public void onUnoSelected(String name) {
        isUnoSelected = true;
        unoName = name;
        textUnoName.setText(ToolHelper.findDeviceName(this, unoName.split("\\.", -1)[0]));

        UnoBeaconService.setBeaconListening(true);
    }

    /**
     * Takes a found device's name, clears the pending notification name and refreshes at once.
     * Scan mode is not turned on here, so startScan fetches this device's data directly unless
     * scan mode was already set.
     */
    @Override
    public void onUnoFound(String name) {
        unoName = name;
        textUnoName.setText(ToolHelper.findDeviceName(this, unoName.split("\\.", -1)[0]));

        UnoBeaconService.setBeaconListening(true);
        NotificationActivity.setPendingName("");

        // Start config/plot indoor datas
        startScan();
    }

    /**
     * Handles results from the list screen and the QR scanner; both set unoName and isUnoSelected,
     * and onResume, which the platform calls after this, then refreshes with that name.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("MainActivity", "onActivityResult");
        UnoBeaconService.setBeaconListening(true);

        // 200 is the result code the list screen uses for a chosen device, checked before
        // requestCode.
        if (resultCode == 200) {
            isUnoSelected = true;
            unoName = data.getStringExtra("key_uno_name");
            textUnoName.setText(ToolHelper.findDeviceName(this, unoName.split("\\.", -1)[0]));

            return;
        } else if (requestCode == IntentIntegrator.REQUEST_CODE) {
            // Result of the QR code scanner
            if (data == null) {
                return;
            }

            // The scanned text becomes the name only if ToolHelper.isValidAddress accepts it, and
            // the scan dialog is then closed.
            IntentResult qrResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (ToolHelper.isValidAddress(qrResult.getContents())) {
                isUnoSelected = true;
                unoName = qrResult.getContents();
                textUnoName.setText(ToolHelper.findDeviceName(this, unoName.split("\\.", -1)[0]));

                scanWaveFragment.dismiss();
                return;
            } else {
                Toast.makeText(this, R.string.wrong_qrcode, Toast.LENGTH_LONG).show();
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Beacon listening is off while the screen is set up; onResume turns it back on.
        UnoBeaconService.setBeaconListening(false);
        setContentView(R.layout.activity_main_page);
        prefs = this.getSharedPreferences("UNO_SENSE_INSTALLER_PREFERENCES", Context.MODE_PRIVATE);
        // Built once and reused by every scan, so stopBleScan always passes the same object the
        // scan was started with.
        scanCallback = createScanCallback();
        bindViews();
        // Must run after bindViews, which looks up the setting button.
        configureSettingButton();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops a running scan and cancels a pending connectRunnable, so neither acts after the
        // screen is left. A location listener still waiting is removed too; the refresh in
        // onResume asks again.
        if (isScanning)
            stopBleScan();
        if (locationListener != null)
            locationManager.removeUpdates(locationListener);
        locationListener = null;
        if (scanHandler != null) {
            scanHandler.removeCallbacks(connectRunnable);
            stopBleScan();
        }
        if (null != progressDialog && progressDialog.isShowing()) {
            // Hide prompt message
            progressDialog.dismiss();
            timeoutTimer.cancel();
        }

        isScanning = false;
        isWeatherLoading = false;
        isUnoLoading = false;
        // Cleared so that location fixes and new weather lookups are refused until onResume sets
        // it again.
        isLocationEnabled = false;

        refreshLayout.setRefreshing(false);
        NotificationActivity.setFeedbackPending(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 2201) {
            // grantResults[0] is coarse location, the first permission requested in onStart;
            // an interrupted request gives no results. Either location permission is enough for
            // resolveLocationWeather.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                FlurryAgent.logEvent("GPS PERMISSION OK");
                startScan();
            } else {
                if (permissionDialog == null || !permissionDialog.isShowing()) {
                    permissionDialog = ToolHelper.createGpsWarningDialog(this);
                    permissionDialog.show();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Runs on every return to the screen. It closes a leftover progress dialog, takes a name
     * waiting from a notification, falls back to scan mode when no name is known and, unless a
     * notification asked to skip it once, starts a refresh.
     */
    @Override
    protected void onResume() {
        Log.i(logTag, "onResume");
        super.onResume();

        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
            timeoutTimer.cancel();
        }

        UnoBeaconService.setBeaconListening(true);

        // A selection made just before, through onUnoSelected or onActivityResult, keeps its name
        // and blocks scan mode; the flag is used up right after.
        if (!isScanModeEnabled() && !isUnoSelected) {
            if (!NotificationActivity.getPendingName().isEmpty()) {
                unoName = NotificationActivity.getPendingName();
                NotificationActivity.setPendingName("");
            }

            if (unoName == null || unoName.equals(""))
                setScanModeEnabled(true);
        }
        isUnoSelected = false;

        if (isNotificationPending()) {
            setNotificationPending(false);
        } else {
            textUnoName.setText(R.string.no_data_symbol);
            isLocationEnabled = true;
            // A scan still open from before is stopped and its dialog closed, and scan mode is set
            // again so that the refresh below starts a fresh scan.
            if (scanWaveFragment != null && scanWaveFragment.isVisible()) {
                stopBleScan();
                scanWaveFragment.dismiss();
                setScanModeEnabled(true);
            }

            // Skipped while a progress dialog is showing, so two refreshes do not overlap.
            if (null == progressDialog || !progressDialog.isShowing())
                startScan();
        }
    }

    /**
     * Asks for both location permissions when neither is granted; the answer arrives in
     * onRequestPermissionsResult with request code 2201.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                    2201);
        }
    }
}
