package com.valvoto.temp.baselib;

public class CommonAppConfig {
    /**
     * The survey server that paths are put behind. The system property app.host overrides it.
     */
    public static final String HOST = System.getProperty("app.host", "http://localhost:8080");
}
