package com.soldaza.launcher;

/**
 * Class for some basic configuration of the Launcher.
 */
public class Configuration {

    /**
     * Version of the launcher.
     */
    public final static String LAUNCHER_VERSION = "4.6";
    /**
     * Minimum Java version for xBook and Launcher.
     */
    public final static int MIN_JAVA_VERSION = 7;
    /**
     * Boolean for console output on dev versions.
     */
    public final static boolean PRINT_DEV_SOUTS = false;
    /**
     * File path to books.
     */
    public final static String DOWNLOAD_URL = "https://updates.example/download/";
    /**
     * Update path for the launcher update.
     */
    public final static String LAUNCHER_UPDATE_PATH = "https://updates.example/launcher/";
    /**
     * Support e-mail address.
     */
    public final static String SUPPORT_MAIL = "support@updates.example";
    /**
     * Default launcher name.
     */
    public final static String DEFAULT_LAUNCHER_NAME = "xBook-Launcher.jar";
}
