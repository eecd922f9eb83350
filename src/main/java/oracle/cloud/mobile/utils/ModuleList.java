/*
 * Gives the header name and value that tag a request with its module; for "storage" the value is
 * android-storage.
 */
package oracle.cloud.mobile.utils;

/**
 * The request header that names the library module sending a request.
 */
public class ModuleList {

    public static String getKey() {
        return "Oracle-Mobile-Module";
    }

    public static String getTrackHeaderValue(String module) {
        return "android-" + module;
    }
}
