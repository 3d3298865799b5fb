package com.gizwits.smart.sdk;

final public class BuildConfig {
	  public static final boolean DEBUG = false;
	  public static final String LIBRARY_PACKAGE_NAME = "com.gizwits.smart.sdk";
	  public static final String BUILD_TYPE = "release";
	  public static final String VERSION_NAME = "1.4.11";
	  public static final String LAN_VERSION_NAME = "1.4.11";
	  public static final String MQTT_VERSION_NAME = "1.4.11";
	  public static final String BLE_VERSION_NAME = "1.4.11";
	  public static final int VERSION_CODE = 151;
}
