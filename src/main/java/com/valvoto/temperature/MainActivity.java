/*
 * Starts the serial service on create and, while the activity lives, copies the TEMP string of
 * each BROADCAST_ACTION broadcast into tv_temp. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.valvoto.temperature;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import com.valvoto.temperature.services.serial;

/**
 * The launcher: starts the serial service and shows each temperature it broadcasts.
 */
public class MainActivity extends Activity {
    public static final String BROADCAST_ACTION = "com.valvoto.temperature.TEMP";

    TextView tvTemp;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // tvTemp is assigned in onCreate before the receiver is registered, so onReceive never
            // sees it unset.
            tvTemp.setText(intent.getStringExtra("TEMP"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tvTemp = findViewById(R.id.tv_temp);
        // Registering before startService lets a temperature the service broadcasts straight away
        // still reach the receiver.
        registerReceiver(receiver, new IntentFilter(BROADCAST_ACTION));
        startService(new Intent(this, serial.class));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate; leaving the receiver registered would
        // leak the activity.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
