/*
 * Application entry class whose onCreate only runs CommonAppContext's startup.
 */
package com.valvoto.temperature;

import com.valvoto.temp.baselib.CommonAppContext;

public class TempApplication extends CommonAppContext {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
