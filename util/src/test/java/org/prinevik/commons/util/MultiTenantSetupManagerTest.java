/*
 * Checks that MultiTenantSetupManager saves the License setting under a key suffixed with the
 * system key, and still reads the unsuffixed value as a fallback. A plain SetupManager on the same
 * temporary home inspects the raw keys.
 */
package org.prinevik.commons.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.prinevik.apps.license.LicenseManager;
import org.prinevik.commons.spring.model.Setting;

class MultiTenantSetupManagerTest {

    @Test
    void licenceIsKeptPerSystemKeyWithFallback(@TempDir Path home) {
        System.setProperty(SetupManager.BASE_DIRECTORY_PROPERTY, home.toString());
        SetupManager plain = new SetupManager();
        plain.saveSetting(setting("License", "old"));
        MultiTenantSetupManager manager = new MultiTenantSetupManager();
        // Only the unsuffixed key exists at this point, so the fallback supplies old.
        assertEquals("old", manager.getSettingValue("License"));

        manager.saveSetting(setting("License", "new"));
        assertEquals("new", plain.getSettingValue("License_" + LicenseManager.getSystemKey()));
        // The tenant save leaves the unsuffixed value untouched.
        assertEquals("old", plain.getSettingValue("License"));
        // Once the suffixed key exists, it wins over the fallback for both getters.
        assertEquals("new", manager.getSettingValue("License"));
        assertEquals("new", manager.getSettingByProperty("License").getValue());
    }

    private static Setting setting(String property, String value) {
        Setting setting = new Setting();
        setting.setProperty(property);
        setting.setValue(value);
        return setting;
    }
}
