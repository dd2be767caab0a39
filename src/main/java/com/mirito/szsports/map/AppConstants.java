/*
 * Central app-wide settings: the site host and the URLs and regular-expression patterns built from
 * it, preference keys, intent extra keys, broadcast action names and an agent version number. All
 * fields are static and not final. Every derived value is computed once, when the class is
 * initialised.
 */
package com.mirito.szsports.map;

public class AppConstants {

    public static String packageName = "com.mirito.szsports";
    
    /**
     * Reassigning host at run time leaves baseUrl and every URL and pattern below unchanged,
     * because they were concatenated from the old value when the class was initialised.
     */
    public static String host = "sports.example";
    public static String baseUrl = "http://" + host + "/";
    /**
     * The group accepts, straight after the host, the end of the string, a single slash, or one of
     * the listed paths.
     */
    public static String allowedUrlPattern = "http://"+ host +"($|/|/users/home|/daily_step_records|/users/sign_in|/users/normal_register|/posts)";
    /**
     * Covers any address that starts with the scheme and host, whatever path follows.
     */
    public static String hostPattern = "http://"+ host +".*";
    /**
     * Limited to the bare host or the host with a trailing slash.
     */
    public static String hostRootPattern = "http://"+ host +"($|/)";
    public static String usersHomePath = "users/home";
    public static String usersHomeUrl = baseUrl + usersHomePath;
    public static String dailyStepsUrl = baseUrl + "daily_step_records";
    public static String sportMapsUrl = baseUrl + "sport_maps";
    
    public static String postsUrl = baseUrl + "posts";
    
    public static String welcomeShownPref = "PREFERENCE_WELCOME_SHOWN";
    public static String showLockScreenPref = "PREFERENCE_SHOW_LOCK_SCREEN";
    public static String versionCodePref = "PREFERENCE_VERSION_CODE";
    public static String lastUpdateStepsPref = "PREFERENCE_LAST_UPDATE_STEPS";
    
    public static String extraIsWelcome = "EXTRA_IS_WELCOME";
    public static String extraUserId = "EXTRA_USER_ID";
    public static String extraMarathonItemId = "EXTRA_MARATHON_ITEM_ID";
    public static String extraMarathonResultUrl = "EXTRA_MARATHON_RESULT_URL";
    
    /**
     * No separator is added, giving "com.mirito.szsportsACTION_MARATHON_FINISH"; senders and
     * receivers must both use these fields.
     */
    public static String actionMarathonFinish = packageName + "ACTION_MARATHON_FINISH";
    public static String actionMarathonInfo = packageName + "ACTION_MARATHON_INFO";
    public static String actionMarathonSpeed = packageName + "ACTION_MARATHON_SPEED";
    public static String actionFinishLock = packageName + "ACTION_FINISH_LOCK";
    
    public static String extraQrcodeResult = "EXTRA_QRCODE_RESULT";
    public static String extraUrl = "EXTRA_URL";
    
    public static int agentVersion = 15;
    
}
