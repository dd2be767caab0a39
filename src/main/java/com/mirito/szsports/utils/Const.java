/*
 * Holds shared string values used across the program: three base server addresses and a set of
 * keys whose values are identical to their own field names.
 */
package com.mirito.szsports.utils;

public class Const {

	/**
	 * These fields are static but not final, so any code can reassign them at runtime.
	 */
	public static String HOME_MINE_URL = "http://192.168.168.64:3000/";
	public static String HOME_STAGING_URL = "http://staging.app.example/";
	public static String HOME_PRODUCTION_URL = "http://app.example/";
	/**
	 * From here on, each value equals its field's name.
	 */
	public static String CURRENT_URL = "CURRENT_URL";
	public static String COOKIE_STR = "COOKIE_STR";
	public static String OPEN_URL = "OPEN_URL";
	public static String PREFERENCE_WELCOME_SHOWN = "PREFERENCE_WELCOME_SHOWN";
	public static String EXTRA_IS_WELCOME = "EXTRA_IS_WELCOME";

}
