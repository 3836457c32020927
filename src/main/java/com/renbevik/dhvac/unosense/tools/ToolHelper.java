/*
 * Static helpers shared across the app: a bounded thread pool, process-wide location and climate
 * values with plain accessors, alias lookups in MappingDatabase, alert and settings dialogs,
 * Bluetooth and network checks, QR scanner setup, an address format check and the visible setup
 * fragment list. Both timeout factories return TimerTasks that run on a Timer thread and hop to
 * the main thread through mainHandler and runOnUiThread. There they dismiss the given
 * ProgressDialog if it is still showing and show a timeout toast. Their context argument must be
 * an Activity, since both cast it.
 */
package com.renbevik.dhvac.unosense.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.renbevik.dhvac.unosense.R;
import com.renbevik.dhvac.unosense.beacon.UnoBeaconService;
import com.renbevik.dhvac.unosense.setting.SetupUnoActivity;
import com.google.zxing.integration.android.IntentIntegrator;
import com.velvotor.delta.unolib.application.UnoBleService;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ToolHelper {

    /**
     * Holds at most 80 waiting tasks.
     */
    private final static BlockingQueue<Runnable> sTaskQueue = new LinkedBlockingQueue<>(80);
    /**
     * Keeps 60 core threads and allows up to 80. Threads beyond 60 start only once the 80 queue
     * slots are full, and idle extra threads end after 10 seconds. With 80 threads busy and 80
     * tasks queued, execute throws RejectedExecutionException under the default policy.
     */
    public final static Executor threadPool = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, sTaskQueue);
    /**
     * The starting values lie outside the valid longitude and latitude ranges and stay until the
     * setters run.
     */
    static double longitude = -1000;
    static double latitude = -1000;
    /**
     * Each reading keeps its -99 starting value until its setter is called.
     */
    static double indoorTemperature = -99;
    static double outdoorTemperature = -99;
    static double indoorHumidity = -99;
    static double outdoorHumidity = -99;

    /**
     * Bound to the Looper of the thread that first loads ToolHelper, so that thread must have one,
     * such as the main thread.
     */
    static Handler mainHandler = new Handler();

    public static String lastDeviceName = "";
    public static int lastDeviceIndex = -1;


    /**
     * Splits on backslashes, drops the text before the first one, and prefixes "0" to each
     * remaining token before decoding it as one byte. For example, \x41\x42 gives the tokens x41
     * and x42; Integer.decode reads "0x41" as 65 and "0x42" as 66, so the result is "AB". A token
     * such as 101 becomes "0101" and is read as octal 65. Values above 255 keep only their low
     * byte, and a non-numeric token throws NumberFormatException.
     */
    public static String decodeEscapedUtf8(String escapedUtf8) throws UnsupportedEncodingException {
        String[] tokens = escapedUtf8.split("\\\\");
        byte[] utf8bytes = new byte[tokens.length - 1];
        // 第一段為第一個反斜線之前的內容,略過
        for (int i = 1; i < tokens.length; i++) {
            Integer decoded = Integer.decode("0" + tokens[i]);
            utf8bytes[i - 1] = decoded.byteValue();
        }
        return new String(utf8bytes, "UTF-8");
    }

    public static double getIndoorTemperature() {
        return indoorTemperature;
    }

    public static void setIndoorTemperature(double indoorTemperature) {
        ToolHelper.indoorTemperature = indoorTemperature;
    }

    public static double getOutdoorTemperature() {
        return outdoorTemperature;
    }

    public static void setOutdoorTemperature(double outdoorTemperature) {
        ToolHelper.outdoorTemperature = outdoorTemperature;
    }

    public static double getIndoorHumidity() {
        return indoorHumidity;
    }

    public static void setIndoorHumidity(double indoorHumidity) {
        ToolHelper.indoorHumidity = indoorHumidity;
    }

    public static double getOutdoorHumidity() {
        return outdoorHumidity;
    }

    public static void setOutdoorHumidity(double outdoorHumidity) {
        ToolHelper.outdoorHumidity = outdoorHumidity;
    }

    /**
     * Looks up the alias stored for id, using only the first matching row. It returns id itself
     * when no row matches or the stored alias is null.
     */
    public static String findDeviceName(Context context, String id) {
        MappingDatabase db = new MappingDatabase(context.getApplicationContext());
        db.open();
        Cursor c = db.queryById(id);
        String alias = null;
        if (c.moveToFirst()) {
            alias = db.getAlias(c);
        }

        c.close();
        db.close();

        if (alias == null) {
            return id;
        } else {
            return alias;
        }
    }

    // 以別名查詢資料庫中的id,查無資料時回傳原本的字串
    public static String findDeviceAlias(Context context, String alias) {

        MappingDatabase db = new MappingDatabase(context.getApplicationContext());
        db.open();
        Cursor c = db.queryByAlias(alias);
        String id = null;
        if (c.moveToFirst()) {
            id = db.getId(c);
        }
        c.close();
        db.close();

        if (id == null) {
            return alias;
        } else {
            return id;
        }

    }

    /**
     * Either listener may be null, in which case that button just closes the dialog.
     */
    public static void showConfirmDialog(String msg, final Context context, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
        new AlertDialog.Builder(context).setTitle(R.string.alertdialog_title).setMessage(msg)
                .setPositiveButton(android.R.string.ok, yes)
                .setNegativeButton(android.R.string.no, no).show();
    }


    //顯示AlertDialog,按下確定後關閉Activity
    public static void showMessageDialog(String msg, final Context context) {
        // context must be an Activity, because the OK handler casts it.
        new AlertDialog.Builder(context).setTitle(R.string.alertdialog_title).setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        ((Activity) context).finish();
                    }
                })
                .show();
    }

    // 顯示提示訊息
    public static void showInfoDialog(String msg, Context context) {
        new AlertDialog.Builder(context).setTitle(R.string.alertdialog_title).setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //NO Any Action
                    }
                })
                .show();
    }

    //設定timeout的TimerTask,逾時取消AsyncTask
    public static TimerTask createAsyncTimeoutTask(Context context, AsyncTask task, ProgressDialog progressDialog) {
        final Context c = context;
        final AsyncTask t = task;
        final ProgressDialog p = progressDialog;

        // The AsyncTask is cancelled with interruption every time this runs. The toast and the
        // notify-flag reset happen only if the dialog is still showing, so a task whose dialog was
        // already dismissed gets no timeout message.
        return new TimerTask() {

            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((Activity) c).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                t.cancel(true);
                                if (p.isShowing()) {
                                    Log.d("ProgressDialog", "TimeOut = true");
                                    p.dismiss();
                                    Toast.makeText(c, R.string.TIMEOUT, Toast.LENGTH_LONG).show();
                                    UnoBeaconService.setNotifyActivityOpen(false);
                                }
                            }
                        });
                    }
                });
            }
        };
    }

    /**
     * Dismissing a dialog that has a dismiss listener, as WifiSetupFragment sets, also runs that
     * listener. handleTimeout runs whenever a service was given, even if the dialog had already
     * closed; a null service is skipped.
     */
    public static TimerTask createBleTimeoutTask(Context context, UnoBleService service, ProgressDialog progressDialog) {
        final Context c = context;
        final UnoBleService s = service;
        final ProgressDialog p = progressDialog;

        return new TimerTask() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((Activity) c).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("ProgressDialog", "TimeOut = true");
                                Log.e("AndroidAutoTest", "TIMEOUT - 00");
                                if (p.isShowing()) {
                                    p.dismiss();
                                    Toast.makeText(c, R.string.TIMEOUT, Toast.LENGTH_LONG).show();
                                }
                                if (s != null) {
                                    s.handleTimeout();
                                }
                            }
                        });
                    }
                });
            }
        };
    }

    /**
     * Yes opens this app's system details page in a new task; no cancels. The dialog is only
     * created, so the caller must call show().
     */
    public static AlertDialog createGpsWarningDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.alertdialog_title);
        builder.setMessage(R.string.warning_without_gps);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri packageURI = Uri.fromParts("package", activity.getPackageName(), null);
                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(i);
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = builder.create();
        return alertDialog;
    }

    public static double getLongitude() {
        return longitude;
    }

    public static void setLongitude(double longitude) {
        ToolHelper.longitude = longitude;
    }

    public static double getLatitude() {
        return latitude;
    }

    public static void setLatitude(double latitude) {
        ToolHelper.latitude = latitude;
    }

    /**
     * 藍牙未開啟時顯示提示
     *
     * @param context
     * @param mBluetoothAdapter
     * @return true if bluetooth is enabled,otherwise false
     */
    public static boolean checkBluetoothEnabled(Context context, BluetoothAdapter mBluetoothAdapter) {
        boolean enabled = true;

        // mBluetoothAdapter must be non-null. A disabled adapter shows a toast and the method
        // returns false.
        if (!mBluetoothAdapter.isEnabled()) {
            Toast.makeText(context,
                    context.getString(R.string.alertdialog_nobluetooth),
                    Toast.LENGTH_LONG).show();

            enabled = false;
        }

        return enabled;
    }

    /**
     * check internet connection
     *
     * @param context
     * @return true if success,otherwise false
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when no network is active, which counts as not
        // connected.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    public static IntentIntegrator createQrScanIntent(Activity activity) {

        IntentIntegrator integrator = new IntentIntegrator(activity);
        integrator.setRequestCode(IntentIntegrator.REQUEST_CODE);
        integrator.setOrientationLocked(false);
        // Only configures the scan; the caller still has to start it.
        integrator.setCaptureActivity(CaptureActivityAnyOrientation.class);    // keep the orientation of device ,not lock it.
        return integrator;
    }

    /**
     * 是否符合uno mac的規則
     *
     * @param macAddress
     * @return return true if MAC address is valid,otherwise return false
     */
    public static boolean isValidAddress(String macAddress) {
        // Null and empty input both return false.
        if (macAddress != null) {
            if (macAddress.isEmpty()) {
                return false;
            }
        } else {
            return false;
        }


        // Requires exactly 12 characters. Character 4 (zero-based) must not be a digit, characters
        // 0-2 must parse as an integer, and characters 5-11 must too. For example, with
        // "123AB4567890", index 4 is 'B' and both "123" and "4567890" parse, so the result is
        // true. Index 3 is never checked.
        if (macAddress.length() != 12) {
            return false;
        }

        try {
            // A successful parse means character 4 is a digit, so false is returned. The catch
            // path carries on with the check and prints a stack trace for each such address,
            // including ones that pass.
            Integer.parseInt(String.valueOf(macAddress.toCharArray()[4]));
            return false;
        } catch (NumberFormatException e1) {
            e1.printStackTrace();

            try {
                String first = macAddress.substring(0, 3);
                String last = macAddress.substring(5);
                Integer.parseInt(first);
                Integer.parseInt(last);

                return true;

            } catch (NumberFormatException e2) {
                e2.printStackTrace();

                return false;
            }
        }
    }

    /**
     * Skips references whose fragment has been collected and fragments that are not visible. The
     * result is a new list, so changing it leaves attachedFragments unchanged.
     */
    public static List<Fragment> getVisibleFragments() {
        List<Fragment> fragments = new ArrayList<Fragment>();

        for (WeakReference<Fragment> ref : SetupUnoActivity.attachedFragments) {
            Fragment f = ref.get();
            if (f != null) {
                if (f.isVisible()) {
                    fragments.add(f);
                }
            }
        }

        return fragments;
    }
}
