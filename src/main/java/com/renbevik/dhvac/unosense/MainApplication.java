/*
 * Sets up crash reporting and FlurryAgent analytics at process start and decides when
 * UnoBeaconService runs. onCreate stores the application and the service intent in static fields
 * that startBeacon and stopBeacon use from anywhere. Before Android M, LifecycleTracker starts the
 * service when the UI is hidden and stops it when an activity resumes after that. On M and later
 * the service is started once at launch. startBeacon clears the service's foreground flag before
 * each start.
 */
package com.renbevik.dhvac.unosense;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.renbevik.dhvac.unosense.beacon.UnoBeaconService;
import com.renbevik.dhvac.unosense.tools.CrashHandler;
import com.flurry.android.FlurryAgent;

public class MainApplication extends Application {

    /**
     * Both fields are null until onCreate runs; the static helpers catch the resulting
     * NullPointerException and only print it.
     */
    static Application app;
    static Intent serviceIntent;

    public static void stopBeacon()
    {
        try{
            app.stopService(serviceIntent);
        }catch (NullPointerException e)
        {
            e.printStackTrace();
        }
    }

    public static void startBeacon()
    {
        try {

            // Sets the service's foreground flag to false before the start request.
            UnoBeaconService.setAppForeground(false);
            app.startService(serviceIntent);
        }catch(NullPointerException e)
        {
            e.printStackTrace();
        }
    }

    public static Intent getServiceIntent()
    {
        return serviceIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // initialize the crash handler
        CrashHandler.getInstance().init(this);

        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .withContinueSessionMillis(10)
                .withLogLevel(Log.DEBUG)
                .build(this, "YOUR_FLURRY_API_KEY");

        app = this;
        serviceIntent = new Intent(this,UnoBeaconService.class);
        // Only older releases get the lifecycle tracker. On M and later the service starts here,
        // and nothing in this class stops it.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            LifecycleTracker lt = new LifecycleTracker();
            registerActivityLifecycleCallbacks(lt);
            registerComponentCallbacks(lt);
        }
        else
        {
            startBeacon();
        }
    }

    class LifecycleTracker implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2
    {

        /**
         * False at first, so the first resume does not stop the service. onTrimMemory sets it and
         * the next resume clears it.
         */
        boolean inBackground;
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

            if(inBackground) {
                Log.d(MainApplication.class.getSimpleName(), "app went to foreground");
                inBackground = false;
                stopBeacon();
            }

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {


        }

        @Override
        public void onLowMemory() {



        }

        @Override
        public void onTrimMemory(int level) {

            // TRIM_MEMORY_UI_HIDDEN arrives when the app's UI is no longer visible, which this
            // class treats as going to the background.
            if(level == TRIM_MEMORY_UI_HIDDEN) {
                Log.d(MainApplication.class.getSimpleName(), "app went to background");
                inBackground = true;
                startBeacon();
            }


        }
    }
}
