/*
 * Manages plugin jars through an OSGi Felix container that a subclass supplies. Jars are installed
 * from a location or an upload, then started and validated. The Plugin services they register are
 * looked up by class name and passed through weavePluginAspect before callers get them. All
 * lookups go through getPluginReferences, which asks the current container's bundle context for
 * every service under the Plugin interface name. Removal runs through the uninstallable check,
 * then uninstallBundle, then deleteJar. filesInProgress is shared with the subclass's file
 * handling, and upload marks a path there before it writes the file.
 */
package org.prinevik.plugin.base;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.felix.framework.Felix;
import org.aspectj.lang.NoAspectBoundException;
import org.prinevik.commons.util.LogUtil;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Installs plugin jars as bundles into an OSGi container and hands out the plugins they register.
 * Subclasses decide which container, which directories and how plugins are secured; the
 * constructor does not call init, so a subclass can set its fields first.
 */
public abstract class PluginManager implements ApplicationContextAware {

    /**
     * Paths of jars being installed, and "COMPLETED::" + path for a jar just written by upload.
     */
    protected final Set<String> filesInProgress = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Spring sets this through setApplicationContext after construction, so it is null until then.
     */
    protected ApplicationContext applicationContext;

    protected abstract void init();

    protected abstract String getBaseSharedDirectory();

    protected abstract void handleFileChange(File file);

    protected abstract void handleFileDelete(File file);

    protected abstract Felix getOsgiContainer();

    protected abstract void installBundles();

    protected abstract String getUploadDir();

    /**
     * Decides by bundle symbolic name. A false result makes uninstall leave both the bundle and
     * its jar in place.
     */
    protected abstract boolean uninstallable(String bundleName);

    /**
     * Every plugin that list and getPlugin hand out passes through here. list drops a null result,
     * while getPlugin returns it unchanged.
     */
    protected abstract Plugin weavePluginAspect(Plugin plugin) throws NoAspectBoundException;

    /**
     * startBundle calls this only after a successful start and does not use the boolean it
     * returns.
     */
    protected abstract boolean validateBundle(Bundle bundle);

    public abstract void shutdown();

    public abstract Object testPlugin(String name, String location, Map properties, boolean override);

    /**
     * @return the bundle, or null if it could not be installed
     */
    protected Bundle installBundle(String location) {
        try {
            // The location is a URL string, such as the file URI built by upload, and the
            // container reads the jar from it.
            Bundle bundle = getOsgiContainer().getBundleContext().installBundle(location);
            LogUtil.info(PluginManager.class.getName(), "Installed bundle " + bundle.getSymbolicName() + " from " + location);
            return bundle;
        } catch (Exception e) {
            // Any failure is logged and turned into null, so callers need only a null check.
            LogUtil.error(PluginManager.class.getName(), e, "Could not install bundle " + location);
            return null;
        }
    }

    protected void startBundle(Bundle bundle) {
        try {
            // start runs the bundle's activator, which is where a bundle registers its services,
            // so validation has to come after it.
            bundle.start();
            validateBundle(bundle);
        } catch (Exception e) {
            // A failure in start or in validation leaves the bundle installed, and only this log
            // entry records it.
            LogUtil.error(PluginManager.class.getName(), e, "Could not start bundle " + bundle.getLocation());
        }
    }

    protected boolean uninstallBundle(String location) {
        // Scans every bundle of the current container for an exact match on the location string.
        // The first successful uninstall ends the scan and returns true.
        for (Bundle bundle : getOsgiContainer().getBundleContext().getBundles()) {
            if (location.equals(bundle.getLocation())) {
                try {
                    bundle.uninstall();
                    LogUtil.info(PluginManager.class.getName(), "Uninstalled bundle " + bundle.getSymbolicName() + " from " + location);
                    return true;
                } catch (Exception e) {
                    // A failed uninstall is only logged and the scan goes on, so the result is
                    // false unless some matching bundle did uninstall.
                    LogUtil.error(PluginManager.class.getName(), e, "Could not uninstall bundle " + location);
                }
            }
        }
        return false;
    }

    /**
     * Uninstalls every bundle but the framework's own, deleting their jars when deleteFiles is set.
     */
    protected void uninstallAll(boolean deleteFiles) {
        LogUtil.info(PluginManager.class.getName(), "Uninstalling all bundles");
        for (Bundle bundle : getOsgiContainer().getBundleContext().getBundles()) {
            // Bundle id 0 is the OSGi system bundle, the framework itself, so it is skipped.
            if (bundle.getBundleId() != 0) {
                String location = bundle.getLocation();
                uninstallBundle(location);
                if (deleteFiles) {
                    // deleteJar turns the location into a file URI, so a location that is not a
                    // file URI only logs an error.
                    deleteJar(location);
                }
            }
        }
    }

    /**
     * Adds the URL of every .jar below dir, descending into subfolders depth first and skipping
     * all other files.
     */
    protected void recurseDirectory(Collection<URL> urlList, File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null when dir is missing or is not a directory, so an absent plugin
        // folder adds nothing instead of throwing.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                recurseDirectory(urlList, file);
            } else if (file.getName().endsWith(".jar")) {
                try {
                    urlList.add(file.toURI().toURL());
                } catch (IOException e) {
                    // A file that cannot be turned into a URL is logged and left out, and the walk
                    // continues.
                    LogUtil.error(PluginManager.class.getName(), e, "");
                }
            }
        }
    }

    public void refresh() {
        // What refresh picks up depends entirely on the subclass's installBundles.
        installBundles();
    }

    /**
     * The plugins registered in the current container.
     */
    public Collection<Plugin> list() {
        Collection<Plugin> list = new ArrayList<Plugin>();
        BundleContext context = getOsgiContainer().getBundleContext();
        for (ServiceReference sr : getPluginReferences(context)) {
            // Each getService call counts a use of the service by this context. A plugin rejected
            // with null by the weaving is left out of the list.
            Plugin plugin = weavePluginAspect((Plugin) context.getService(sr));
            if (plugin != null) {
                list.add(plugin);
            }
        }
        return list;
    }

    /**
     * @param name the plugin's class name
     */
    public Plugin getPlugin(String name) {
        BundleContext context = getOsgiContainer().getBundleContext();
        // The match is on the service object's runtime class name, not on getName.
        ServiceReference sr = getPluginReference(context, name);
        return (sr != null) ? weavePluginAspect((Plugin) context.getService(sr)) : null;
    }

    public Object execute(String name, Map properties) {
        Plugin plugin = getPlugin(name);
        if (plugin == null) {
            LogUtil.warn(PluginManager.class.getName(), "Plugin " + name + " not found");
            return null;
        }
        // The plugin runs on the caller's thread with the caller's map, which may be null.
        Object result = plugin.execute(properties);
        LogUtil.info(PluginManager.class.getName(), "Plugin " + name + " executed: " + result);
        return result;
    }

    /**
     * Writes the jar into the upload directory and installs and starts it. The path is left marked
     * "COMPLETED::" so the directory monitor skips the file written here.
     */
    public Bundle upload(String fileName, InputStream in) throws IOException {
        File file = new File(getUploadDir(), fileName);
        // The marker is added before the copy, so the file never exists on disk without it, and it
        // is not removed here.
        filesInProgress.add("COMPLETED::" + file.getAbsolutePath());
        // commons-io overwrites an existing jar of the same name and creates missing folders, and
        // it leaves the stream open for the caller to close.
        FileUtils.copyToFile(in, file);
        // The bundle location is the written file's URI, which uninstall later passes to
        // deleteJar.
        Bundle bundle = installBundle(file.toURI().toURL().toExternalForm());
        if (bundle != null) {
            startBundle(bundle);
        }
        return bundle;
    }

    /**
     * Uninstalls the plugin's bundle and deletes its jar, unless uninstallable refuses it.
     */
    public boolean uninstall(String name) {
        // The lookup goes through the current container, so only plugins registered there can be
        // found.
        ServiceReference sr = getPluginReference(getOsgiContainer().getBundleContext(), name);
        if (sr == null) {
            return false;
        }
        Bundle bundle = sr.getBundle();
        if (!uninstallable(bundle.getSymbolicName())) {
            LogUtil.warn(PluginManager.class.getName(), "Plugin " + name + " cannot be uninstalled");
            return false;
        }
        String location = bundle.getLocation();
        boolean uninstalled = uninstallBundle(location);
        // The jar is deleted even when uninstallBundle returned false, so the result reports only
        // the bundle step.
        deleteJar(location);
        return uninstalled;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    private ServiceReference[] getPluginReferences(BundleContext context) {
        try {
            // A null filter matches every service registered under the Plugin name, and the
            // framework returns null rather than an empty array when there are none.
            ServiceReference[] refs = context.getServiceReferences(Plugin.class.getName(), null);
            return (refs != null) ? refs : new ServiceReference[0];
        } catch (Exception e) {
            // Any failure is logged and treated as no plugins.
            LogUtil.error(PluginManager.class.getName(), e, "");
            return new ServiceReference[0];
        }
    }

    private ServiceReference getPluginReference(BundleContext context, String name) {
        for (ServiceReference sr : getPluginReferences(context)) {
            // getService raises this context's use count of the service. Non-matching references
            // are released again with ungetService, while the matching one stays held.
            Object plugin = context.getService(sr);
            if (plugin != null && plugin.getClass().getName().equals(name)) {
                return sr;
            }
            context.ungetService(sr);
        }
        return null;
    }

    private void deleteJar(String location) {
        try {
            // A jar that is already gone only makes delete return false.
            new File(new URI(location)).delete();
        } catch (Exception e) {
            LogUtil.error(PluginManager.class.getName(), e, "Could not delete " + location);
        }
    }
}
