/*
 * Checks under Robolectric that launching MainActivity starts the serial service and that a TEMP
 * broadcast ends up as the text of tv_temp.
 */
package com.valvoto.temperature;

import static org.junit.Assert.assertEquals;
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

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchStartsTheServiceAndShowsEachTemperature() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() runs onCreate, and Robolectric records its startService call here instead of
        // running the service.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(serial.class.getName(), started.getComponent().getClassName());

        activity.sendBroadcast(new Intent(MainActivity.BROADCAST_ACTION).putExtra("TEMP", "36.7"));
        // Broadcasts are delivered through the main looper, so it is drained before the view is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("36.7", ((TextView) activity.findViewById(R.id.tv_temp)).getText().toString());
    }
}
