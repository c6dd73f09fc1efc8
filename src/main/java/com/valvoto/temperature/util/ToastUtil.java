package com.valvoto.temperature.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    /**
     * Shows message as a toast; duration is its length, Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     * Call it on the main thread.
     */
    public static void showTextToast(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }
}
