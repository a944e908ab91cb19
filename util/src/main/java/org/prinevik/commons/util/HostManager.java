package org.prinevik.commons.util;

/**
 * Keeps the profile (tenant) of the current thread and tells whether virtual hosts are enabled.
 */
public class HostManager {

    /**
     * JVM system property that switches virtual hosts (one profile per host) on.
     */
    public static final String VIRTUAL_HOST_PROPERTY = "wflow.virtualhost";

    /**
     * A plain ThreadLocal, so a thread created from this one starts with no profile.
     */
    private static final ThreadLocal<String> currentProfile = new ThreadLocal<String>();

    public static boolean isVirtualHostEnabled() {
        // True only when the property is "true", ignoring case. The property is read on every
        // call.
        return Boolean.getBoolean(VIRTUAL_HOST_PROPERTY);
    }

    public static void setCurrentProfile(String profile) {
        currentProfile.set(profile);
    }

    public static String getCurrentProfile() {
        return currentProfile.get();
    }

    public static void resetProfile() {
        // Clears the value so that a reused pooled thread does not keep the profile.
        currentProfile.remove();
    }
}
