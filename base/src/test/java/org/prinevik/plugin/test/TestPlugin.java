package org.prinevik.plugin.test;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import org.prinevik.commons.util.HostManager;
import org.prinevik.commons.util.MultiTenantSecurityManager;
import org.prinevik.commons.util.PluginThread;
import org.prinevik.plugin.base.Plugin;

/**
 * Plugin packed into the bundles the tests build: reads the file named by "read", sets the
 * profile named by "profile", makes a plain Thread or a PluginThread ("thread") of its own
 * Runnable, and returns whether security was active while it ran.
 */
public class TestPlugin implements Plugin {

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public Object execute(Map properties) {
        // Opening the file makes the security manager run checkRead. A refusal propagates as
        // SecurityException, while a missing file becomes IllegalStateException.
        if (properties != null && properties.get("read") != null) {
            try {
                new FileInputStream((String) properties.get("read")).close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        if (properties != null && properties.get("profile") != null) {
            // The profile stays set on the calling thread after execute returns.
            HostManager.setCurrentProfile((String) properties.get("profile"));
        }
        if (properties != null && properties.get("thread") != null) {
            Runnable task = () -> { };
            Thread thread = "plugin".equals(properties.get("thread")) ? new PluginThread(task) : new Thread(task);
            // setDaemon calls the security manager's checkAccess, which inspects the Runnable's
            // class loader. The thread is never started.
            thread.setDaemon(true);
        }
        // Read on the calling thread after the steps above have run.
        return MultiTenantSecurityManager.isActivated();
    }
}
