/*
 * Integration tests that load the real Spring context from applicationContext.xml over a temporary
 * home directory with virtual hosts switched on. They check that plugins fetched through the
 * manager come back wrapped and run under MultiTenantSecurityManager. All tests share one context
 * and one manager built in loadContext. Each test sets the thread's profile, and resetProfile
 * clears it afterwards.
 */
package org.prinevik.plugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.prinevik.commons.util.DynamicDataSourceManager;
import org.prinevik.commons.util.HostManager;
import org.prinevik.commons.util.MultiTenantSecurityManager;
import org.prinevik.commons.util.SetupManager;
import org.prinevik.plugin.test.OtherPlugin;
import org.prinevik.plugin.test.TestBundles;
import org.prinevik.plugin.test.TestPlugin;
import org.prinevik.workflow.util.WorkflowUtil;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Runs with virtual hosts on, the Spring context loaded and the aspects woven (the java agent).
 */
class MultiTenantPluginAspectTest {

    private static File home;
    private static ClassPathXmlApplicationContext context;
    private static MultiTenantPluginManager pm;

    @BeforeAll
    static void loadContext() throws Exception {
        Files.createDirectories(Paths.get("target"));
        // A fresh directory under target for each run. java.io.tmpdir points there as well, so
        // temporary files stay inside it.
        home = Files.createTempDirectory(Paths.get("target").toAbsolutePath(), "home").toFile();
        System.setProperty(SetupManager.BASE_DIRECTORY_PROPERTY, home.getPath());
        System.setProperty("java.io.tmpdir", home.getPath());
        System.setProperty(HostManager.VIRTUAL_HOST_PROPERTY, "true");
        // Maps two hosts to profiles p1 and p2 plus an admin host, and names admin as the admin
        // profile.
        Files.write(new File(home, DynamicDataSourceManager.DATASOURCE_FILE).toPath(),
                "one.host=p1\ntwo.host=p2\nadmin.host=admin\nadminProfile=admin\n".getBytes());
        // The cache is dropped so that the file just written is the one read.
        DynamicDataSourceManager.removeProfilesCache();
        // The jars are written before the context starts. shared.plugin goes in the shared folder,
        // and two.plugin goes only in p2's profile folder.
        TestBundles.write(new File(home, "app_plugins"), "shared.plugin", TestPlugin.class);
        TestBundles.write(new File(home, "app_profiles/p2/app_plugins"), "two.plugin", OtherPlugin.class);

        context = new ClassPathXmlApplicationContext("applicationContext.xml");
        // The manager is fetched by type, and the next test checks it is the same bean as the one
        // named pluginManager.
        pm = context.getBean(MultiTenantPluginManager.class);
    }

    @AfterAll
    static void closeContext() {
        context.close();
        System.clearProperty(HostManager.VIRTUAL_HOST_PROPERTY);
    }

    @AfterEach
    void resetProfile() {
        HostManager.resetProfile();
    }

    @Test
    void contextInstallsTheSecurityManagerAndThePluginManager() {
        assertTrue(System.getSecurityManager() instanceof MultiTenantSecurityManager);
        assertSame(pm, WorkflowUtil.getApplicationContext().getBean("pluginManager"));
    }

    @Test
    void pluginsRunSecured() throws Exception {
        // A file in the home directory but outside every plugin folder, which plugin code is
        // expected to be unable to read.
        String outside = Files.write(new File(home, "outside.txt").toPath(), "x".getBytes()).toString();
        HostManager.setCurrentProfile("p1");
        Plugin plugin = pm.getPlugin(TestPlugin.class.getName());
        // A runtime class other than TestPlugin shows the manager returned a wrapper rather than
        // the bundle's own object.
        assertNotEquals(TestPlugin.class.getName(), plugin.getClass().getName());

        // TRUE means security was active inside execute. The checks that follow show it is off
        // again after execute returns, including after a SecurityException.
        assertEquals(Boolean.TRUE, plugin.execute(null));
        assertFalse(MultiTenantSecurityManager.isActivated());
        assertThrows(SecurityException.class, () -> plugin.execute(Collections.singletonMap("read", outside)));
        assertFalse(MultiTenantSecurityManager.isActivated());

        // a bundle's Runnable may run only in a PluginThread
        assertThrows(SecurityException.class, () -> plugin.execute(Collections.singletonMap("thread", "plain")));
        // The same empty Runnable is allowed once it is wrapped in a PluginThread.
        assertEquals(Boolean.TRUE, plugin.execute(Collections.singletonMap("thread", "plugin")));
    }

    @Test
    void onlyTheAdminProfileMayChangeProfileFromPluginCode() {
        HostManager.setCurrentProfile("p1");
        assertThrows(SecurityException.class,
                () -> pm.getPlugin(TestPlugin.class.getName()).execute(Collections.singletonMap("profile", "admin")));
        // The refused switch leaves the thread's profile at p1.
        assertEquals("p1", HostManager.getCurrentProfile());

        HostManager.setCurrentProfile("admin");
        // Running as admin, the switch succeeds and stays set after execute returns.
        pm.getPlugin(TestPlugin.class.getName()).execute(Collections.singletonMap("profile", "p1"));
        assertEquals("p1", HostManager.getCurrentProfile());
    }

    @Test
    void threadSubclassesRunActivated() throws InterruptedException {
        final AtomicBoolean activated = new AtomicBoolean();
        // This Thread subclass is defined in test code, not in a bundle, and run must still see
        // activation.
        Thread thread = new Thread() {
            @Override
            public void run() {
                activated.set(MultiTenantSecurityManager.isActivated());
            }
        };
        thread.start();
        thread.join();
        assertTrue(activated.get());
    }

    @Test
    void bundleUrlsOpenInTheCurrentProfilesContainer() throws Exception {
        HostManager.setCurrentProfile("p1");
        // p1's container is created first, so two containers exist when the URL below is opened
        // under p2.
        pm.getOsgiContainer();
        HostManager.setCurrentProfile("p2");
        Bundle two = null;
        for (Bundle bundle : pm.getOsgiContainer().getBundleContext().getBundles()) {
            if ("two.plugin".equals(bundle.getSymbolicName())) {
                two = bundle;
            }
        }
        // Rebuilding the URL from its string resolves it through the JVM's registered handlers.
        // Reading hello.txt back as two.plugin proves it opened p2's bundle, and two stays null if
        // that bundle was not installed.
        URL url = new URL(two.getEntry("hello.txt").toExternalForm());
        assertEquals("two.plugin", IOUtils.toString(url, "UTF-8"));
    }
}
