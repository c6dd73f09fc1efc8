package com.valvoto.temperature.util;

import android.content.Context;
import android.widget.Toast;

public class TaostUtil {
    /**
     * Shows message as a toast; status is its length, Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     * Call it on the main thread.
     */
    public static void showTextToas(Context context, String message, int status) {
        Toast.makeText(context, message, status).show();
    }
}
