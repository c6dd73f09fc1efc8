/*
 * Reads the display width in pixels from the context's resource display metrics.
 */
package com.valvoto.temperature.util;

import android.content.Context;

public class ScreenUtils {
    /**
     * The display's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
