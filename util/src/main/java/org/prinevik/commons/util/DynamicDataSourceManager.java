package org.prinevik.commons.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the profiles from app_datasource.properties in the shared base directory: each key names a
 * virtual host and its value the profile it serves; adminProfile names the admin profile(s).
 */
public class DynamicDataSourceManager {

    /**
     * Returned by getCurrentProfile when no profile is set on the thread.
     */
    public static final String DEFAULT_PROFILE = "default";
    public static final String DATASOURCE_FILE = "app_datasource.properties";

    private static Properties profileProperties = null;

    /**
     * The profile set on this thread, else the default profile; never null.
     */
    public static String getCurrentProfile() {
        String profile = HostManager.getCurrentProfile();
        return (profile != null) ? profile : DEFAULT_PROFILE;
    }

    /**
     * Cached until removeProfilesCache; a missing file gives empty properties.
     */
    public static synchronized Properties getProfileProperties() {
        // Synchronized, so at most one thread loads the file and every caller then shares the
        // result.
        if (profileProperties == null) {
            Properties props = new Properties();
            File file = new File(SetupManager.getBaseSharedDirectory(), DATASOURCE_FILE);
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    props.load(in);
                } catch (IOException e) {
                    // A read error still caches what was loaded, so the file is not read again
                    // until removeProfilesCache is called.
                    LogUtil.error(DynamicDataSourceManager.class.getName(), e, "Could not read " + file);
                }
            }
            profileProperties = props;
        }
        // Callers share this instance, so a change made to it is seen by every later caller.
        return profileProperties;
    }

    public static synchronized void removeProfilesCache() {
        // The next call to getProfileProperties reads the file again.
        profileProperties = null;
    }
}
