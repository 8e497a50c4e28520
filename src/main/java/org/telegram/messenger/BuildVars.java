/*
 * Static build flags: a version string plus debug and logging switches, all off.
 */
package org.telegram.messenger;

public class BuildVars {
    public static String BUILD_VERSION_STRING = "1.0.69";
    public static boolean DEBUG_VERSION = false;
    public static boolean LOGS_ENABLED = false;
    public static boolean DEBUG_PRIVATE_VERSION = false;
}
