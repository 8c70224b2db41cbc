package com.beldarex.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.beldarex.app";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "0.1.0";
    public static final int VERSION_CODE = 1;
    // The server address is a setting: the system properties huwo.api_base and huwo.ws_url point a run elsewhere.
    public static final String API_BASE = System.getProperty("huwo.api_base", "https://api.service.example/api/v1/");
    public static final String WS_URL = System.getProperty("huwo.ws_url", "wss://api.service.example/ws");
    public static final boolean USE_MOCK = false;
}
