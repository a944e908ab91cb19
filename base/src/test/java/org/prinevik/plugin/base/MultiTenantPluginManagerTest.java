/*
 * Tests MultiTenantPluginManager against real Felix containers, using a fresh temporary home for
 * each test. Shared jars go in app_plugins and profile jars in app_profiles/<profile>/app_plugins,
 * all built with TestBundles. Profiles come from a datasource file that virtualHosts writes. Each
 * check chooses a container by setting the thread's profile before it calls the manager. tearDown
 * clears the profile and shuts down any manager still held.
 */
package org.prinevik.plugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkEvent;
import org.prinevik.apps.license.LicenseManager;
import org.prinevik.commons.util.DynamicDataSourceManager;
import org.prinevik.commons.util.HostManager;
import org.prinevik.commons.util.SetupManager;
import org.prinevik.plugin.test.OtherPlugin;
import org.prinevik.plugin.test.TestBundles;
import org.prinevik.plugin.test.TestPlugin;

class MultiTenantPluginManagerTest {

    private File home;
    private MultiTenantPluginManager pm;

    /**
     * A fresh shared base folder and Felix cache for each test, virtual hosts off.
     */
    @BeforeEach
    void setUp() throws IOException {
        Files.createDirectories(Paths.get("target"));
        home = Files.createTempDirectory(Paths.get("target").toAbsolutePath(), "home").toFile();
        System.setProperty(SetupManager.BASE_DIRECTORY_PROPERTY, home.getPath());
        System.setProperty("java.io.tmpdir", home.getPath());
        // Virtual hosts stay off unless a test calls virtualHosts.
        System.clearProperty(HostManager.VIRTUAL_HOST_PROPERTY);
        DynamicDataSourceManager.removeProfilesCache();
    }

    @AfterEach
    void tearDown() {
        HostManager.resetProfile();
        if (pm != null) {
            pm.shutdown();
        }
        System.clearProperty(HostManager.VIRTUAL_HOST_PROPERTY);
    }

    private void virtualHosts(String datasource) throws IOException {
        System.setProperty(HostManager.VIRTUAL_HOST_PROPERTY, "true");
        Files.write(new File(home, DynamicDataSourceManager.DATASOURCE_FILE).toPath(), datasource.getBytes());
        // The cache is dropped so the new host mapping is read on the next lookup, which also lets
        // a test add a profile while running.
        DynamicDataSourceManager.removeProfilesCache();
    }

    private File plugins(String profile) {
        // A null profile means the shared folder.
        return (profile == null) ? new File(home, "app_plugins") : new File(home, "app_profiles/" + profile + "/app_plugins");
    }

    /**
     * Symbolic names of the bundles installed in the profile's container.
     */
    private Set<String> installed(String profile) {
        // This sets the thread's profile as a side effect, so later calls in the same test run in
        // that profile.
        HostManager.setCurrentProfile(profile);
        Set<String> names = new HashSet<String>();
        for (Bundle bundle : pm.getOsgiContainer().getBundleContext().getBundles()) {
            // Skips the system bundle, so an empty container gives an empty set.
            if (bundle.getBundleId() != 0) {
                names.add(bundle.getSymbolicName());
            }
        }
        return names;
    }

    private static Set<String> set(String... names) {
        return new HashSet<String>(Arrays.asList(names));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // the folder monitor polls every 20 seconds
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        // A final check after the loop, so a condition never met fails the test instead of passing
        // silently.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void sharedJarsAreInstalledWhenTheContainerStarts() throws IOException {
        TestBundles.write(plugins(null), "shared.plugin", TestPlugin.class);
        // Only the constructor runs before the assertions, so the shared jar must be installed
        // during construction.
        pm = new MultiTenantPluginManager();

        assertEquals(1, pm.list().size());
        // FALSE shows the plugin ran and that security was not active in execute, which differs
        // from the Spring-loaded test.
        assertEquals(Boolean.FALSE, pm.execute(TestPlugin.class.getName(), null));
    }

    @Test
    void eachProfileHasItsOwnContainerAndOnlyItsOwnPluginsCanBeUninstalled() throws Exception {
        virtualHosts("one.host=p1\ntwo.host=p2\n");
        TestBundles.write(plugins(null), "shared.plugin", TestPlugin.class);
        File own = TestBundles.write(plugins("p1"), "own.plugin", OtherPlugin.class);
        TestBundles.write(plugins("p2"), "two.plugin", OtherPlugin.class);
        pm = new MultiTenantPluginManager();

        // Each profile's container holds the shared jars plus the jars of its own folder.
        assertEquals(set("shared.plugin", "own.plugin"), installed("p1"));
        assertEquals(set("shared.plugin", "two.plugin"), installed("p2"));
        HostManager.setCurrentProfile("p1");
        Felix p1 = pm.getOsgiContainer();
        HostManager.setCurrentProfile("p2");
        Felix p2 = pm.getOsgiContainer();
        assertNotSame(p1, p2);

        HostManager.setCurrentProfile("p1");
        // A shared plugin is refused from inside a profile, while the profile's own plugin is
        // removed together with its jar, and p2 is left untouched.
        assertFalse(pm.uninstall(TestPlugin.class.getName()));
        assertTrue(pm.uninstall(OtherPlugin.class.getName()));
        assertEquals(set("shared.plugin"), installed("p1"));
        assertFalse(own.exists());
        assertEquals(set("shared.plugin", "two.plugin"), installed("p2"));

        pm.shutdown();
        // pm is set to null so tearDown does not shut the containers down a second time.
        pm = null;
        // Felix stops in a thread of its own
        assertEquals(FrameworkEvent.STOPPED, p1.waitForStop(10000).getType());
        assertEquals(FrameworkEvent.STOPPED, p2.waitForStop(10000).getType());
    }

    @Test
    void bundleCarryingATrustedClassIsUninstalled() throws IOException {
        TestBundles.write(plugins(null), "good.plugin", TestPlugin.class);
        // The second bundle also packs LicenseManager. It must end up not installed, and its
        // plugin must not be found.
        TestBundles.write(plugins(null), "rogue.plugin", OtherPlugin.class, LicenseManager.class);
        pm = new MultiTenantPluginManager();

        assertEquals(set("good.plugin"), installed(null));
        assertNull(pm.getPlugin(OtherPlugin.class.getName()));
    }

    @Test
    void testPluginInstallsExecutesAndUninstallsAnAbsentPlugin() throws IOException {
        File jar = TestBundles.write(new File(home, "elsewhere"), "tested.plugin", TestPlugin.class);
        pm = new MultiTenantPluginManager();
        assertNull(pm.getPlugin(TestPlugin.class.getName()));

        // Given a jar outside every plugin folder, the plugin runs, and afterwards nothing stays
        // installed and no copy lands in the shared folder.
        assertEquals(Boolean.FALSE, pm.testPlugin(TestPlugin.class.getName(), jar.getPath(), null, false));
        assertNull(pm.getPlugin(TestPlugin.class.getName()));
        assertTrue(installed(null).isEmpty());
        assertFalse(new File(plugins(null), jar.getName()).exists());
    }

    @Test
    void monitorFollowsPluginFoldersAndProfiles() throws Exception {
        virtualHosts("one.host=p1\ntwo.host=p2\n");
        pm = new MultiTenantPluginManager();
        assertTrue(installed("p1").isEmpty());
        // p3 is not in the datasource yet, so its container starts empty.
        assertTrue(installed("p3").isEmpty());

        // dropped into a watched profile folder
        File dropped = TestBundles.write(plugins("p1"), "dropped.plugin", TestPlugin.class);
        // uploaded, then uninstalled by hand: the monitor must not install it again
        File jar = TestBundles.write(new File(home, "elsewhere"), "up.plugin", TestPlugin.class);
        HostManager.setCurrentProfile("p2");
        try (InputStream in = new FileInputStream(jar)) {
            Bundle bundle = pm.upload(jar.getName(), in);
            // The upload lands in the folder of the current profile, p2, with the file's URI as
            // the bundle location.
            assertEquals(new File(plugins("p2"), jar.getName()).toURI().toURL().toExternalForm(), bundle.getLocation());
            assertEquals(set("up.plugin"), installed("p2"));
            // Only the bundle is uninstalled, and the jar stays on disk for the monitor to find.
            pm.uninstallBundle(bundle.getLocation());
        }
        // a profile added at run time gets a watcher
        TestBundles.write(plugins("p3"), "three.plugin", TestPlugin.class);
        // Rewriting the file and dropping the cache adds host three for p3 while the manager runs.
        virtualHosts("one.host=p1\ntwo.host=p2\nthree.host=p3\n");

        await(() -> installed("p1").contains("dropped.plugin"));
        // Once the upload's marker has cleared, p2 must still be empty, which shows the monitor
        // skipped the uploaded jar.
        await(() -> pm.filesInProgress.isEmpty());
        assertTrue(installed("p2").isEmpty());

        assertTrue(dropped.delete());
        // Deleting a watched jar must make its bundle disappear from p1.
        await(() -> installed("p1").isEmpty());
        await(() -> installed("p3").contains("three.plugin"));
    }
}
