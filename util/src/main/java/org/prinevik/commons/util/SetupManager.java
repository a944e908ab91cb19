/*
 * Resolves the shared base directory from a JVM system property, falling back to a wflow folder in
 * the user's home. When virtual hosts are enabled, it narrows that to the current profile's
 * subfolder. Settings live in a properties file in the resulting directory. Every read reloads the
 * file from disk, and a save loads the file, sets one key and writes the whole file back. A
 * missing file reads as empty.
 */
package org.prinevik.commons.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.prinevik.commons.spring.model.Setting;

/**
 * Base directories and the settings of the current profile, kept in a properties file in its base
 * directory.
 */
public class SetupManager {

    /**
     * JVM system property naming the shared base directory; defaults to wflow in the user's home.
     */
    public static final String BASE_DIRECTORY_PROPERTY = "wflow.home";
    public static final String SETTINGS_FILE = "app_settings.properties";

    public static String getBaseSharedDirectory() {
        String dir = System.getProperty(BASE_DIRECTORY_PROPERTY, System.getProperty("user.home") + File.separator + "wflow");
        // A relative property value is resolved against the JVM's working directory.
        return new File(dir).getAbsolutePath();
    }

    /**
     * With virtual hosts, the current profile's own directory: shared/app_profiles/profile.
     */
    public static String getBaseDirectory() {
        if (HostManager.isVirtualHostEnabled()) {
            // Evaluated on every call, so the result follows whichever profile is current at that
            // moment. With shared directory /h and profile p1, it is /h/app_profiles/p1.
            return getBaseSharedDirectory() + File.separator + "app_profiles" + File.separator + DynamicDataSourceManager.getCurrentProfile();
        }
        return getBaseSharedDirectory();
    }

    public void saveSetting(Setting setting) {
        Properties settings = loadSettings();
        settings.setProperty(setting.getProperty(), setting.getValue());
        File file = getSettingsFile();
        // Creates the profile directory on the first save. The boolean result of mkdirs is
        // ignored, so a failure shows up as an IOException when the stream below is opened.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // Writes every loaded key plus the new one, replacing the file's previous content.
            settings.store(out, null);
        } catch (IOException e) {
            // Write failures are logged and not rethrown, so callers cannot tell that the save
            // failed.
            LogUtil.error(SetupManager.class.getName(), e, "Could not save setting " + setting.getProperty());
        }
    }

    public Setting getSettingByProperty(String property) {
        String value = loadSettings().getProperty(property);
        // An absent key gives null rather than a Setting object.
        if (value == null) {
            return null;
        }
        Setting setting = new Setting();
        setting.setProperty(property);
        setting.setValue(value);
        return setting;
    }

    public String getSettingValue(String property) {
        return loadSettings().getProperty(property);
    }

    private File getSettingsFile() {
        return new File(getBaseDirectory(), SETTINGS_FILE);
    }

    private Properties loadSettings() {
        Properties settings = new Properties();
        File file = getSettingsFile();
        // A missing file yields empty properties without logging. A read error is logged and not
        // rethrown.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            } catch (IOException e) {
                LogUtil.error(SetupManager.class.getName(), e, "Could not read " + file);
            }
        }
        return settings;
    }
}
