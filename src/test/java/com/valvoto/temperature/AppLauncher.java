package com.valvoto.temperature;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.valvoto.temperature.services.serial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Objects;

/**
 * Starts the app under Robolectric, Android's host here, the way a device does: TempApplication,
 * the launcher MainActivity, and the serial service that it starts. Keeps the main looper turning
 * and prints each temperature that MainActivity shows, and each toast, for launcher.seconds
 * seconds (default 60). Run: mvn -q test -Dtest=AppLauncher -Dserial.port=... (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void run() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(serial.class, started).create().startCommand(0, 1);
        TextView shown = activity.findViewById(R.id.tv_temp);
        String temperature = "", toast = null;
        long end = System.currentTimeMillis() + Long.getLong("launcher.seconds", 60) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!temperature.equals(shown.getText().toString())) {
                temperature = shown.getText().toString();
                System.out.println("Temperature: " + temperature);
            }
            if (!Objects.equals(toast, ShadowToast.getTextOfLatestToast())) {
                toast = ShadowToast.getTextOfLatestToast();
                System.out.println("Toast: " + toast);
            }
            Thread.sleep(50);
        }
    }
}
