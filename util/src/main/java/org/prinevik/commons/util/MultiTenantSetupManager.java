/*
 * Keeps the License setting under a per-system key, License_ plus the key from LicenseManager,
 * while other properties pass straight through to SetupManager. Both getters look up the suffixed
 * key first and fall back to the plain property when that lookup returns null.
 */
package org.prinevik.commons.util;

import org.prinevik.apps.license.LicenseManager;
import org.prinevik.commons.spring.model.Setting;

public class MultiTenantSetupManager extends SetupManager {

    @Override
    public void saveSetting(Setting setting) {
        String property = setting.getProperty();
        if ("License".equals(property)) {
            String systemKey = LicenseManager.getSystemKey();
            String newProperty = "License_" + systemKey;
            // Renames the caller's own Setting object, so after the save its property reads
            // License_ plus the system key rather than License.
            setting.setProperty(newProperty);
        }
        super.saveSetting(setting);
    }

    @Override
    public Setting getSettingByProperty(String property) {
        Setting setting = null;
        if ("License".equals(property)) {
            String systemKey = LicenseManager.getSystemKey();
            String licenseKey = "License_" + systemKey;
            setting = super.getSettingByProperty(licenseKey);
        }

        // Fallback for loading existing setting
        if (setting == null) {
            setting = super.getSettingByProperty(property);
        }

        return setting;
    }

    @Override
    public String getSettingValue(String property) {
        String value = null;
        if ("License".equals(property)) {
            String systemKey = LicenseManager.getSystemKey();
            String licenseKey = "License_" + systemKey;
            // When the suffixed key holds no value, the plain License value is returned instead.
            value = super.getSettingValue(licenseKey);
        }

        // Fallback for loading existing setting
        if (value == null) {
            value = super.getSettingValue(property);
        }
        return value;
    }
    
}
