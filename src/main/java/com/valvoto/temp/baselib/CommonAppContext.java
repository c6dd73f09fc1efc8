package com.valvoto.temp.baselib;

import android.app.Application;

/**
 * The Application base of the app. The app needs no start-up work beyond Android's own: the HTTP
 * client is made on its first use.
 */
public class CommonAppContext extends Application {
}
