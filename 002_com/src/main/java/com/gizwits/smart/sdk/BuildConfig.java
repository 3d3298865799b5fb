package com.gizwits.smart.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.gizwits.smart.sdk";
    public static final String BUILD_TYPE = "release";
    public static final String BLE_VERSION_NAME = "0.3.1-northwind";
    public static final String LAN_VERSION_NAME = "0.3.1-northwind";
    public static final String MQTT_VERSION_NAME = "0.3.1-northwind";
    public static final int VERSION_CODE = 31;
    public static final String VERSION_NAME = "0.3.1-northwind";
}
