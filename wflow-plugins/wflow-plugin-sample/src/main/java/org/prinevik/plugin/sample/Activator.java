package org.prinevik.plugin.sample;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.prinevik.plugin.base.Plugin;

/**
 * Registers SamplePlugin as an OSGi service when the bundle starts.
 */
public class Activator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        // Registered under the Plugin interface name with no properties; the framework unregisters
        // it when the bundle stops.
        context.registerService(Plugin.class.getName(), new SamplePlugin(), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
