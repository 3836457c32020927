package com.renbevik.dhvac.unosense.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Starts the app as Android would, from the manifest's launcher, with the stand-ins of stubs/
 * around: Bluetooth LE on, location granted and a fix, the HTTPS stand-in, a simulated Uno and a
 * beacon.
 * It prints what the screen shows and saves a screenshot as target/screen.png. Run it with the
 * README's start command; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class LaunchApp {

    @Test
    public void launch() throws IOException {
        BluetoothAdapter adapter = Host.bluetoothOn();
        Host.grantLocation();
        StandIn.start();
        new SimulatedUno(adapter, "00:11:22:33:44:55", "123AB1234567.1").advertise(adapter, -55);
        new SimulatedBeacon(adapter, "00:11:22:33:44:66",
                UUID.fromString("b9407f30-f5f8-466e-aff9-25556b57fe6d"), 1, 2, -59).advertise(-60);

        Activity activity = Host.launch();
        Host.locate(25.04, 121.55);
        Host.runUntil(() -> false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View screen = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();

        System.out.println("Screen: " + activity.getClass().getSimpleName()
                + (screen != activity.getWindow().getDecorView() ? " with a dialog" : ""));
        print(screen);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + (view.isEnabled() ? "" : ", disabled") + "] "
                    + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
