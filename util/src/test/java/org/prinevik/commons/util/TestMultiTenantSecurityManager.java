/*
 * Tests a security manager that confines an activated thread to its profile's directory. Once per
 * class, setup points the shared home at a temporary folder, enables virtual hosts, writes the
 * profile datasource file and lets a Spring context install the manager. Each test sets a profile,
 * activates, and checks which file, process and exit operations throw SecurityException. The
 * AfterEach clears activation and profile so that no test leaks state into the next.
 */
package org.prinevik.commons.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericApplicationContext;

/**
 * This class name is on the security manager's whitelist, so it may activate and deactivate.
 */
class TestMultiTenantSecurityManager {

    @TempDir
    static Path shared;
    /**
     * Lies in the shared directory but outside any profile directory, so it serves as the
     * forbidden target.
     */
    static File outside;

    @BeforeAll
    static void installSecurityManager() throws IOException {
        System.setProperty(SetupManager.BASE_DIRECTORY_PROPERTY, shared.toString());
        System.setProperty(HostManager.VIRTUAL_HOST_PROPERTY, "true");
        Files.write(shared.resolve(DynamicDataSourceManager.DATASOURCE_FILE), "one.host=p1\nadmin.host=admin\nadminProfile=admin\n".getBytes());
        // Clears the cached profiles so that the datasource file just written is the one read.
        DynamicDataSourceManager.removeProfilesCache();
        outside = Files.write(shared.resolve("outside.txt"), "x".getBytes()).toFile();

        GenericApplicationContext context = new GenericApplicationContext();
        context.registerBean(MultiTenantSecurityManager.class);
        context.refresh();
        // Registering and refreshing the bean is enough to install it as the JVM security manager.
        assertTrue(System.getSecurityManager() instanceof MultiTenantSecurityManager);
    }

    @AfterEach
    void reset() {
        // Runs even when a test fails before its own cleanup, so a confined thread cannot break
        // later tests.
        MultiTenantSecurityManager.deactivate();
        HostManager.resetProfile();
    }

    @Test
    void activeThreadIsConfinedToItsProfile() throws IOException {
        HostManager.setCurrentProfile("p1");
        // With virtual hosts on and profile p1, this is shared/app_profiles/p1, and it is created
        // before activating.
        File base = new File(SetupManager.getBaseDirectory());
        base.mkdirs();
        File inside = new File(base, "inside.txt");
        try {
            MultiTenantSecurityManager.activate();
            assertTrue(MultiTenantSecurityManager.isActivated());
            new FileOutputStream(inside).close();
            new FileInputStream(inside).close();
            // Creating, reading and deleting all succeed inside the profile directory.
            assertTrue(inside.delete());

            assertThrows(SecurityException.class, () -> new FileInputStream(outside));
            assertThrows(SecurityException.class, () -> new FileOutputStream(outside));
            assertThrows(SecurityException.class, () -> outside.delete());
            // With base shared/app_profiles/p1, the path with ../.. resolves back to the shared
            // outside.txt. It is refused, so the check does not rest on the path string's prefix.
            assertThrows(SecurityException.class, () -> new FileInputStream(base.getPath() + "/../../outside.txt"));
            // Spawning a process, exiting the JVM and removing the manager are refused as well.
            assertThrows(SecurityException.class, () -> Runtime.getRuntime().exec(new String[] {"true"}));
            assertThrows(SecurityException.class, () -> System.exit(1));
            assertThrows(SecurityException.class, () -> System.setSecurityManager(null));
        } finally {
            MultiTenantSecurityManager.deactivate();
        }
        assertFalse(MultiTenantSecurityManager.isActivated());
        // After deactivation, the same thread may read the outside file again.
        new FileInputStream(outside).close();
    }

    @Test
    void privilegedActionOfCodeThisLoaderCannotSeeIsConfined() {
        HostManager.setCurrentProfile("p1");
        // a proxy defined in a loader of its own stands for a plugin class
        PrivilegedExceptionAction<?> read = (PrivilegedExceptionAction<?>) Proxy.newProxyInstance(
                new URLClassLoader(new URL[0], getClass().getClassLoader()), new Class<?>[] {PrivilegedExceptionAction.class},
                (proxy, method, args) -> new FileInputStream(outside));
        // No try/finally here, because the AfterEach deactivates.
        MultiTenantSecurityManager.activate();
        // doPrivileged does not lift confinement for code defined in another class loader.
        assertThrows(SecurityException.class, () -> AccessController.doPrivileged(read));
    }

    @Test
    void adminProfileMayReadOutside() throws IOException {
        // The admin profile from the datasource file may read outside its directory.
        HostManager.setCurrentProfile("admin");
        try {
            MultiTenantSecurityManager.activate();
            assertTrue(MultiTenantSecurityManager.isActivated());
            new FileInputStream(outside).close();
        } finally {
            MultiTenantSecurityManager.deactivate();
        }
    }

    @Test
    void callerOffTheWhitelistCannotActivate() throws InterruptedException {
        // Starts true, so the assertion fails if the thread dies before recording the result.
        final AtomicBoolean activated = new AtomicBoolean(true);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The caller is an anonymous inner class, not the whitelisted test class, so
                // activation has no effect.
                MultiTenantSecurityManager.activate();
                activated.set(MultiTenantSecurityManager.isActivated());
            }
        });
        thread.start();
        thread.join();
        assertFalse(activated.get());
    }

    @Test
    void pluginThreadRunsUnderItsCreatorsProfile() {
        final AtomicReference<String> profile = new AtomicReference<String>();
        final AtomicBoolean activated = new AtomicBoolean();
        HostManager.setCurrentProfile("p1");
        PluginThread thread = new PluginThread(new Runnable() {
            @Override
            public void run() {
                profile.set(DynamicDataSourceManager.getCurrentProfile());
                activated.set(MultiTenantSecurityManager.isActivated());
            }
        });
        HostManager.setCurrentProfile("p2");
        // run is called directly on the test thread. Inside it, the creator's profile p1 applies
        // and the manager is active, even though the current profile was switched to p2.
        thread.run();
        assertEquals("p1", profile.get());
        assertTrue(activated.get());
        // Once run returns, this thread is no longer activated.
        assertFalse(MultiTenantSecurityManager.isActivated());
    }
}
