/*
 * Static connection settings: credentials, test and live base URLs with their app paths, an API
 * version query fragment, an instance number and mode flags, of which the non-final ones can
 * change at runtime.
 */
package com.cyvotro.skyrail.deployment_config;

public class DeploymentConfig {

    public static final String USERNAME = "appuser";
    public static final String PASSWORD = "PASSWORD_PLACEHOLDER";

    public static boolean testDeploymentMode = false;

    public static final String DEPLOYMENT_TEST_URL = "http://test-server.example/";

    public static final String DEPLOYMENT_TEST_APP_NAME = "cgi-bin/WebObjects/ELockerSKYRAIL2.woa/";


    public static final String DEPLOYMENT_URL = "https://live-server.example/";


    public static final String DEPLOYMENT_APP_NAME = "cgi-bin/WebObjects/ELockerSKYRAIL.woa/";


    public static double DEPLOYMENT_API_LEVEL = 2.0;
    /**
     * Built once at class load: the double 2.0 prints as "2.0", so this becomes "&v=2.00", and
     * later changes to DEPLOYMENT_API_LEVEL don't alter it.
     */
    public static final String API_LEVEL = "&v=" + DEPLOYMENT_API_LEVEL + "0";

    public static int DEPLOYMENT_INSTANCE_NUM = 1;

    public static final boolean statsEnabled = true;

    public static boolean testingModeMap = false;
    public static boolean testingModeItinerary = false;


}
