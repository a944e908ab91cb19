/*
 * Builds minimal OSGi bundle jars for the tests and also acts as their activator. write packs a
 * manifest, this class, TestPlugin, OtherPlugin, any extra classes and a hello.txt entry into the
 * jar. When the container starts a bundle, start reads its Test-Plugin header and registers a new
 * instance of that class as a Plugin service.
 */
package org.prinevik.plugin.test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.commons.io.IOUtils;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.prinevik.plugin.base.Plugin;

/**
 * Builds plugin bundle jars for the tests. Each bundle's activator registers the plugin class
 * named in its Test-Plugin header, and each holds hello.txt with its symbolic name.
 */
public class TestBundles implements BundleActivator {

    /**
     * Writes dir/<symbolicName>.jar, overwriting any earlier one, and returns it so tests can
     * delete or upload it.
     */
    public static File write(File dir, String symbolicName, Class<?> pluginClass, Class<?>... extraClasses) throws IOException {
        dir.mkdirs();
        File jar = new File(dir, symbolicName + ".jar");
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        // Without Manifest-Version, java.util.jar writes none of the main attributes.
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue("Bundle-ManifestVersion", "2");
        attributes.putValue("Bundle-SymbolicName", symbolicName);
        attributes.putValue("Bundle-Activator", TestBundles.class.getName());
        // These imports let the bundle's classes resolve the OSGi API, Plugin and the commons util
        // classes from outside the bundle.
        attributes.putValue("Import-Package", "org.osgi.framework,org.prinevik.plugin.base,org.prinevik.commons.util");
        attributes.putValue("Test-Plugin", pluginClass.getName());
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            Class<?>[] classes = {TestBundles.class, TestPlugin.class, OtherPlugin.class};
            for (Class<?>[] group : new Class<?>[][] {classes, extraClasses}) {
                for (Class<?> clazz : group) {
                    String name = clazz.getName().replace('.', '/') + ".class";
                    out.putNextEntry(new JarEntry(name));
                    // Each class's bytes are copied from the test class path, so the bundle loads
                    // its own copy of every class.
                    out.write(IOUtils.toByteArray(clazz.getClassLoader().getResource(name)));
                }
            }
            out.putNextEntry(new JarEntry("hello.txt"));
            out.write(symbolicName.getBytes("UTF-8"));
        }
        return jar;
    }

    @Override
    public void start(BundleContext context) throws Exception {
        String pluginClass = context.getBundle().getHeaders().get("Test-Plugin");
        // The class is loaded through the bundle's own loader, yet its name still equals the one
        // getPlugin matches on.
        context.registerService(Plugin.class.getName(), getClass().getClassLoader().loadClass(pluginClass).newInstance(), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}
