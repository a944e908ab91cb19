/*
 * Manages plugin bundles with one Apache Felix OSGi container per tenant profile, built lazily in
 * getOsgiContainer and cached in profileMap. A commons-io FileAlterationMonitor polls for jar
 * files: without virtual hosts it watches the global plugin directory, and with them it watches
 * each profile's own plugin directory plus the datasource properties file, so that observers
 * follow profiles as they are added or dropped. Jar events go through one shared listener to
 * handleFileChange and handleFileDelete, which take the profile from the jar's path and make it
 * current around the install or uninstall. In virtual-host mode, plugins are also wrapped in a
 * tenant aspect, and bundles that ship their own copy of a trusted class are rejected. Shutdown
 * stops the monitor first and then each profile's container.
 */
package org.prinevik.plugin.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.felix.framework.Felix;
import org.apache.felix.framework.util.StringMap;
import org.aspectj.lang.Aspects;
import org.aspectj.lang.NoAspectBoundException;
import org.prinevik.commons.util.DynamicDataSourceManager;
import org.prinevik.commons.util.HostManager;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.MultiTenantSecurityManager;
import org.prinevik.commons.util.SetupManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Multi tenant mode of plugin manager
 */
public class MultiTenantPluginManager extends PluginManager implements ApplicationContextAware {

    /**
     * Directory name placed between the shared base directory and a profile name to form
     * per-profile plugin paths; handleFileChange and handleFileDelete also look for it in a jar's
     * path to decide that the jar belongs to a profile.
     */
    public static String BASE_PROFILE = "app_profiles";
    private static String DIRECTORY_PLUGINS = "app_plugins";
    /**
     * Default global plugin directory, the shared base directory plus app_plugins; the
     * one-argument constructor can replace it before init runs.
     */
    private String baseDirectory = SetupManager.getBaseSharedDirectory() + File.separator + DIRECTORY_PLUGINS;
    /**
     * One started Felix container per profile name, filled only by getOsgiContainer; the
     * concurrent map lets lookups skip the lock once a profile's container exists.
     */
    private final Map<String, Felix> profileMap = new ConcurrentHashMap<String, Felix>();
    /**
     * Symbolic names of bundles installed from the global directory; entries are only ever added,
     * and uninstallable uses them to refuse removal in virtual-host mode.
     */
    private Set<String> basePluginSet = new HashSet<String>();
    /**
     * Jar observers keyed by profile, added by createFileObserver and removed by
     * removeFileObserver; the observer created for a null profile is not kept here.
     */
    private Map<String, FileAlterationObserver> observers = new HashMap<String, FileAlterationObserver>();
    private FileAlterationMonitor monitor = null;
    /**
     * One listener shared by every jar observer: creation and modification both go to
     * handleFileChange, so a replaced jar is installed again, and deletion goes to
     * handleFileDelete.
     */
    private FileAlterationListener listener = new FileAlterationListenerAdaptor() {

        @Override
        public void onFileCreate(File file) {
            handleFileChange(file);
        }

        @Override
        public void onFileChange(File file) {
            handleFileChange(file);
        }

        @Override
        public void onFileDelete(File file) {
            handleFileDelete(file);
        }
    };

    /**
     * Field initializers have already run, so init watches the default shared plugin directory.
     */
    public MultiTenantPluginManager() {
        init();
    }

    /**
     * A null argument keeps the default; the directory is assigned before init so that the
     * observers watch the given path.
     */
    public MultiTenantPluginManager(String baseDirectory) {
        if (baseDirectory != null) {
            this.baseDirectory = baseDirectory;
        }
        init();
    }

    /**
     * Builds the monitor and its observers: in virtual-host mode one jar observer per profile plus
     * a watcher on the datasource properties file, otherwise a single jar observer.
     */
    @Override
    protected void init() {
        if (baseDirectory != null) {
            try {
                // Polls every 20000 ms, that is every 20 seconds, so a dropped jar can take up to
                // that long to be picked up.
                monitor = new FileAlterationMonitor(20000);

                if (HostManager.isVirtualHostEnabled()) {
                    // create a file observer for each profile
                    final Properties profiles = DynamicDataSourceManager.getProfileProperties();
                    // Several entries may name the same profile; the set collapses them so each
                    // profile gets one observer.
                    Set<String> profileSet = new HashSet(profiles.values());
                    for (String profile : profileSet) {
                        // Values containing a comma get no observer.
                        if (profile.contains(",")) {
                            continue;
                        }
                        if (!observers.containsKey(profile)) {
                            try {
                                // The profile is current only around observer creation and is
                                // reset in finally, so a failure cannot leave it set.
                                HostManager.setCurrentProfile(profile);
                                createFileObserver(profile);
                            } finally {
                                HostManager.resetProfile();
                            }
                        }
                    }

                    // Watches only the datasource properties file in the shared base directory, so
                    // the observers are brought back in line whenever the profile list is edited.
                    FileAlterationObserver observer = new FileAlterationObserver(SetupManager.getBaseSharedDirectory(), FileFilterUtils.nameFileFilter("app_datasource.properties"));
                    observer.addListener(new FileAlterationListenerAdaptor() {

                        @Override
                        public void onFileChange(File file) {
                            // check if there is a change in profiles
                            DynamicDataSourceManager.removeProfilesCache();
                            // The cache was dropped just above, so this reads the edited file
                            // rather than the earlier profile list.
                            final Properties profiles = DynamicDataSourceManager.getProfileProperties();
                            Set<String> profileSet = new HashSet(profiles.values());
                            // check current observers
                            Set<String> current = new HashSet(observers.keySet());
                            // Iterates over a copy of the keys because removeFileObserver deletes
                            // entries from observers during the loop.
                            for (String profile : current) {
                                if (!profileSet.contains(profile)) {
                                    // A profile dropped from the file loses its jar observer; its
                                    // Felix container in profileMap is not touched here.
                                    removeFileObserver(profile);
                                }
                            }

                            for (String profile : profileSet) {
                                if (profile.contains(",")) {
                                    continue;
                                }
                                if (!observers.containsKey(profile)) {
                                    try {
                                        HostManager.setCurrentProfile(profile);
                                        // With the new profile made current, this builds and
                                        // starts its container before jar events for that profile
                                        // can arrive.
                                        getOsgiContainer();
                                        createFileObserver(profile);
                                    } finally {
                                        HostManager.resetProfile();
                                    }
                                }
                            }
                        }
                    });
                    monitor.addObserver(observer);
                    LogUtil.info(MultiTenantPluginManager.class.getName(), "Created file observer for app_datasource.properties");
                } else {
                    // Without virtual hosts, a single observer watches the global plugin
                    // directory; it is not stored in observers.
                    createFileObserver(null);
                }

                // Started only after all observers are registered; an exception thrown during
                // setup is logged and leaves the monitor unstarted.
                monitor.start();
            } catch (Exception e) {
                LogUtil.error(MultiTenantPluginManager.class.getName(), e, "UNABLE TO MONITOR SERVER");
            }
        }
    }

    /**
     * Watches a profile's plugin directory in virtual-host mode and the global directory
     * otherwise. For profile "acme" that is <shared>/app_profiles/acme/app_plugins. Requires
     * monitor to be set, so it works only after init has created it.
     */
    public void createFileObserver(final String profile) {
        String dir = baseDirectory;

        if (HostManager.isVirtualHostEnabled() && profile != null) {
            dir = getBaseProfileDirectory(profile);
        }

        // check if directory exists
        if (!new File(dir).exists()) {
            // Creates the directory first so the observer has something to list and later drops
            // are seen.
            new File(dir).mkdirs();
        }

        // Only names ending in .jar are reported, so other files in the directory raise no events.
        FileAlterationObserver observer = new FileAlterationObserver(dir, FileFilterUtils.suffixFileFilter(".jar"));
        observer.addListener(listener);
        monitor.addObserver(observer);
        if (profile != null) {
            observers.put(profile, observer);
            LogUtil.info(MultiTenantPluginManager.class.getName(), "Created file observer for profile - " + profile);
        }
    }

    /**
     * Does nothing for an unknown or null profile; the observer is detached from the monitor
     * before its map entry is removed.
     */
    public void removeFileObserver(final String profile) {
        if (observers.containsKey(profile)) {
            monitor.removeObserver(observers.get(profile));
            observers.remove(profile);
            LogUtil.info(MultiTenantPluginManager.class.getName(), "Removed file observer for profile - " + profile);
        }
    }

    /**
     * Returns baseDirectory as the global plugin directory, which installBundles reads first.
     */
    @Override
    protected String getBaseSharedDirectory() {
        return baseDirectory;
    }

    /**
     * Plugin directory under the non-shared base directory; getUploadDir returns it, so uploads
     * land here rather than in baseDirectory.
     */
    protected String getBaseProfileDirectory() {
        return SetupManager.getBaseDirectory() + File.separator + DIRECTORY_PLUGINS;
    }

    /**
     * Example: profile "acme" gives <shared>/app_profiles/acme/app_plugins, the path that
     * handleFileChange later walks back up to recover "acme".
     */
    protected String getBaseProfileDirectory(String profile) {
        return SetupManager.getBaseSharedDirectory() + File.separator + BASE_PROFILE + File.separator + profile + File.separator + DIRECTORY_PLUGINS;
    }

    /**
     * Runs on the monitor thread. The absolute path is added to filesInProgress so that repeated
     * events for a jar still being installed are skipped, and the path is removed again in finally
     * whatever happens.
     */
    @Override
    protected void handleFileChange(File file) {
        String fullFileName = null;
        try {
            // An event for a jar already being installed returns at once; fullFileName is still
            // null, so finally leaves the other call's entry in place.
            if (filesInProgress.contains(file.getAbsolutePath())) {
                filesInProgress.remove("COMPLETED::" + file.getAbsolutePath());
                LogUtil.debug(PluginManager.class.getName(), "Plugin " + file.getName() + " detected. Skip it due to already in progress installing it.");
                return;
            }
            if (filesInProgress.contains("COMPLETED::" + file.getAbsolutePath())) {
                //lets just remove file from filesInProgress list and return immediately as this is just triggered by upload feature
                filesInProgress.remove("COMPLETED::" + file.getAbsolutePath());
                LogUtil.debug(PluginManager.class.getName(), "Plugin " + file.getName() + " is just installed with upload feature. Skip it.");
                return;
            }

            fullFileName = file.getAbsolutePath();
            LogUtil.debug(PluginManager.class.getName(), "Plugin " + fullFileName + " installing in progress.");

            filesInProgress.add(fullFileName);

            Bundle bundle = null;

            // wait until the file stops growing
            long prevSize = 0;
            // Waits until the jar stops growing. For example, lengths of 1000 and then 1500 after
            // 50 ms loop again, while 1500 and then 1500 break, so a jar still being copied is not
            // installed half-written.
            while (true) {
                prevSize = file.length();
                Thread.sleep(50);

                if (prevSize >= file.length()) {
                    break;
                }
            }

            if (HostManager.isVirtualHostEnabled() && file.getAbsolutePath().contains(BASE_PROFILE)) {
                try {
                    // Assumes the jar sits directly in the profile's plugin directory: for
                    // .../app_profiles/acme/app_plugins/x.jar the parent is app_plugins and its
                    // parent is acme.
                    String profile = file.getParentFile().getParentFile().getName();
                    HostManager.setCurrentProfile(profile);
                    // The location is the file URL, the same form that handleFileDelete passes to
                    // uninstallBundle, so both use the same location for one jar.
                    bundle = installBundle(file.toURI().toURL().toExternalForm());
                    if (bundle != null) {
                        startBundle(bundle);
                        LogUtil.info(MultiTenantPluginManager.class.getName(), "Installed plugin " + file.getName() + " for " + profile);
                    }
                } catch (Exception e) {
                    LogUtil.error(MultiTenantPluginManager.class.getName(), e, "");
                } finally {
                    HostManager.resetProfile();
                }
            } else {
                try {
                    // No profile is set here, so the install runs under whatever profile is
                    // current on this thread.
                    bundle = installBundle(file.toURI().toURL().toExternalForm());
                    if (bundle != null) {
                        startBundle(bundle);
                        LogUtil.info(MultiTenantPluginManager.class.getName(), "Installed plugin " + file.getName() + " for " + HostManager.getCurrentProfile());
                    }
                } catch (Exception e) {
                    LogUtil.error(MultiTenantPluginManager.class.getName(), e, "");
                }
            }
        } catch (Exception ex) {
            LogUtil.error(MultiTenantPluginManager.class.getName(), ex, "");
        } finally {
            if (fullFileName != null) {
                filesInProgress.remove(fullFileName);
                LogUtil.debug(PluginManager.class.getName(), "Plugin " + fullFileName + " installing completed.");
            }
        }
    }

    @Override
    protected void handleFileDelete(File file) {
        // Mirrors handleFileChange: the profile comes from the jar's grandparent directory and is
        // reset in finally.
        if (HostManager.isVirtualHostEnabled() && file.getAbsolutePath().contains(BASE_PROFILE)) {
            try {
                String profile = file.getParentFile().getParentFile().getName();
                HostManager.setCurrentProfile(profile);
                uninstallBundle(file.toURI().toURL().toExternalForm());
                LogUtil.info(MultiTenantPluginManager.class.getName(), "Uninstalled plugin " + file.getName() + " for " + profile);
            } catch (Exception e) {
                LogUtil.error(MultiTenantPluginManager.class.getName(), e, "");
            } finally {
                HostManager.resetProfile();
            }
        } else {
            try {
                uninstallBundle(file.toURI().toURL().toExternalForm());
                LogUtil.info(MultiTenantPluginManager.class.getName(), "Uninstalled plugin " + file.getName() + " for " + HostManager.getCurrentProfile());
            } catch (Exception e) {
                LogUtil.error(MultiTenantPluginManager.class.getName(), e, "");
            }
        }
    }

    @Override
    protected Felix getOsgiContainer() {
        String profile = DynamicDataSourceManager.getCurrentProfile();

        Felix felix = profileMap.get(profile);
        if (felix == null) {
            synchronized (profileMap) {
                felix = profileMap.get(profile);

                if (felix == null) {
                    // get config props
                    Properties config = new Properties();
                    InputStream in = null;
                    try {
                        in = getClass().getClassLoader().getResourceAsStream("config.properties");
                        // Base Felix settings come from config.properties on this class's class
                        // path; an IOException is logged and the framework is then built from the
                        // settings added below.
                        config.load(in);
                    } catch (IOException e) {
                        LogUtil.error(MultiTenantPluginManager.class.getName(), e, "");
                    } finally {
                        try {
                            if (in != null) {
                                in.close();
                            }
                        } catch (IOException ignore) {
                        }
                    }

                    // set log4j.ignoreTCL to true so the felix framework can get the jsdk bundle
                    System.setProperty("log4j.ignoreTCL", "true");

                    // Convert properties to Map<String, Object>
                    Map configMap = new StringMap();
                    configMap.putAll(config);

                    // Each profile gets its own storage. With tmpdir /tmp and profile acme the
                    // storage is /tmp/target/felix-cache/acme; without virtual hosts it is
                    // /tmp/target/felix-cache/cache.
                    String targetCache = "target/felix-cache/";
                    String tempDir = System.getProperty("java.io.tmpdir");
                    String cacheDir = HostManager.isVirtualHostEnabled() ? profile : "cache";
                    File targetDir = new File(tempDir, targetCache);
                    File targetCacheDir = new File(targetDir, cacheDir);
                    targetCacheDir.mkdirs();
                    configMap.put("org.osgi.framework.storage", targetCacheDir.getAbsolutePath());
                    configMap.put("felix.log.level", "0");
                    // onFirstInit is the OSGi setting that wipes the storage when the framework is
                    // first initialised, so each run starts from an empty bundle cache.
                    configMap.put("org.osgi.framework.storage.clean", "onFirstInit");
                    configMap.put("felix.cache.locking", "false");

                    try {
                        // Now create an instance of the framework with
                        // our configuration properties.
                        felix = new Felix(configMap);
                        // Now start Felix instance.
                        felix.start();
                        LogUtil.info(MultiTenantPluginManager.class.getName(), "PluginManager initialized for " + profile);
                    } catch (Exception ex) {
                        LogUtil.error(MultiTenantPluginManager.class.getName(), ex, "Could not create framework for " + profile);
                        // Nothing is cached on failure, so callers get null and the next call for
                        // this profile tries again.
                        return null;
                    }
                    // Stored before refresh, so a nested getOsgiContainer call for this profile
                    // returns this instance instead of building a second one.
                    profileMap.put(profile, felix);
                    refresh();
                }
            }
        }
        return felix;
    }

    @Override
    protected void installBundles() {
        String profile = DynamicDataSourceManager.getCurrentProfile();

        //install global bundles
        String baseDir = getBaseSharedDirectory();
        installBundlesInDirectory(profile, baseDir, true);

        //install per tenant bundle if HostManager.isVirtualHostEnabled()
        if (HostManager.isVirtualHostEnabled()) {
            String profileDir = getBaseProfileDirectory(profile);
            installBundlesInDirectory(profile, profileDir, false);
        }
    }

    /**
     * Installs every bundle found before starting any, so bundles in the same directory that
     * depend on each other can resolve when started. Bundles whose install returns null are
     * skipped.
     */
    protected void installBundlesInDirectory(String profile, String directory, boolean basePlugin) {
        // install bundles in base bundle directory
        Collection<URL> urlList = new ArrayList<URL>();
        File baseDirFile = new File(directory);
        recurseDirectory(urlList, baseDirFile);

        //convert to bundles
        Collection<Bundle> bundleList = new ArrayList<Bundle>();
        for (URL url : urlList) {
            String location = url.toExternalForm();
            Bundle bundle = installBundle(location);
            if (bundle != null) {
                bundleList.add(bundle);

                if (basePlugin) {
                    //add into base plugin set
                    basePluginSet.add(bundle.getSymbolicName());
                }

                LogUtil.info(MultiTenantPluginManager.class.getName(), "Bundle " + bundle.getSymbolicName() + " found for profile " + profile);
            }
        }

        //starts bundle
        for (Bundle bundle : bundleList) {
            startBundle(bundle);
        }
    }

    @Override
    protected String getUploadDir() {
        return getBaseProfileDirectory();
    }

    /**
     * Determines whether the bundle name can be uninstalled
     * @param bundleName
     * @return false if the bundle is a base plugin while virtual hosts are enabled
     */
    @Override
    protected boolean uninstallable(String bundleName) {
        // Names come from basePluginSet, which holds symbolic names only, so a profile bundle that
        // shares a global bundle's symbolic name is refused as well.
        if (HostManager.isVirtualHostEnabled() && basePluginSet.contains(bundleName)) {
            return false;
        }
        return true;
    }

    @Override
    protected Plugin weavePluginAspect(Plugin plugin) throws NoAspectBoundException {
        if (HostManager.isVirtualHostEnabled()) {
            try {
                //weave MultiTenantPluginAspect
                AspectJProxyFactory factory = new AspectJProxyFactory(plugin);
                factory.setProxyTargetClass(true);
                factory.addAspect(Aspects.aspectOf(MultiTenantPluginAspect.class));
                plugin = (Plugin) factory.getProxy();

            } catch (Exception e) {
                LogUtil.error(MultiTenantPluginManager.class.getName(), e, "Disabled plugin (" + plugin.getClass().getName() + ") for security reason.");
                plugin = null;
            }
        }

        return plugin;
    }

    @Override
    protected boolean validateBundle(Bundle bundle) {
        boolean valid = true;

        BundleContext context = getOsgiContainer().getBundleContext();
        ServiceReference[] refs = bundle.getRegisteredServices();
        if (refs != null) {
            for (ServiceReference sr : refs) {
                Object obj = context.getService(sr);
                if (obj instanceof Plugin) {
                    Plugin plugin = (Plugin) obj;
                    valid = verifyTrustedClasses(plugin);
                    break;
                } else {
                    context.ungetService(sr);
                }
            }
        }

        if (!valid) {
            String location = bundle.getLocation();
            uninstallBundle(location);
        }

        return valid;
    }

    /**
     * Loads each trusted class name through the plugin's class loader. If the plugin's own loader
     * defines the class, the bundle carries its own copy and is rejected; a copy from another
     * loader, or a class the plugin cannot see at all, passes.
     */
    protected boolean verifyTrustedClasses(Plugin plugin) {
        Set<String> trustedClasses = MultiTenantSecurityManager.SET_TRUSTED_CLASSES;
        for (String clazz : trustedClasses) {
            try {
                ClassLoader pluginClassLoader = plugin.getClass().getClassLoader();
                ClassLoader testClassLoader = pluginClassLoader.loadClass(clazz).getClassLoader();
                if (testClassLoader == pluginClassLoader) {
                    LogUtil.warn(MultiTenantPluginManager.class.getName(), "Uninstall plugin (" + plugin.getClass().getName() + ") for containing disallowed class " + clazz);
                    return false;
                }
            } catch (ClassNotFoundException ex) {
                //do nothing
            }
        }
        return true;
    }

    /**
     * Shuts down the Felix instances. This should be called when the host
     * application shuts down.
     */
    @Override
    public synchronized void shutdown() {
        try {
            // The monitor is stopped first so that no jar events start installs while the
            // containers are torn down.
            if (monitor != null) {
                monitor.stop();
            }
        } catch (Exception e) {
            LogUtil.error(MultiTenantPluginManager.class.getName(), e, "");
        }
        for (String profile : profileMap.keySet()) {
            try {
                // Making each profile current lets uninstallAll and getOsgiContainer act on that
                // profile's container; a failure for one profile is logged and the loop moves on.
                HostManager.setCurrentProfile(profile);
                uninstallAll(false);
                getOsgiContainer().stop();
            } catch (Exception ex) {
                LogUtil.error(MultiTenantPluginManager.class.getName(), ex, "Could not stop Felix");
            } finally {
                HostManager.resetProfile();
            }
        }
    }

    /**
     * Handles plugin testing from a location
     * @param name The plugin name, used to identify the plugin
     * @param location The location of the plugin
     * @param properties The properties to use for plugin execution
     * @param override Whether the plugin location overrides the existing plugin.
     *                 A plugin installed from the location is uninstalled after testing.
     * @return the result of the plugin execution
     */
    @Override
    public Object testPlugin(String name, String location, Map properties, boolean override) {
        LogUtil.info(MultiTenantPluginManager.class.getName(), "====testPlugin====");

        final Plugin plugin = getPlugin(name);
        final boolean existing = (plugin != null);

        // Installs from location only when it is not blank and the plugin is either absent or
        // override is set; a path that does not exist uploads nothing, and the existing plugin, if
        // any, runs instead.
        if (location != null && location.trim().length() > 0 && (!existing || override)) {
            InputStream in = null;
            try {
                LogUtil.info(MultiTenantPluginManager.class.getName(), " ===install=== ");
                File file = new File(location);
                if (file.exists()) {
                    in = new FileInputStream(file);
                    upload(file.getName(), in);
                }
            } catch (Exception ex) {
                LogUtil.error(MultiTenantPluginManager.class.getName(), ex, "");
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ex) {
                    LogUtil.error(MultiTenantPluginManager.class.getName(), ex, "");
                }
            }
        }

        LogUtil.info(MultiTenantPluginManager.class.getName(), " ===execute=== ");
        Object result = this.execute(name, properties);
        LogUtil.info(MultiTenantPluginManager.class.getName(), "  result: " + result);

        // uninstall plugin if it was installed from the location
        if (location != null && location.trim().length() > 0 && (!existing || override)) {
            LogUtil.info(MultiTenantPluginManager.class.getName(), " ===uninstall=== ");
            // The same test is repeated here, so uninstall runs whenever an install was attempted,
            // even if the upload failed.
            uninstall(name);
        }

        LogUtil.info(MultiTenantPluginManager.class.getName(), "====testPlugin end====");
        return result;
    }

    /**
     * Simple main method to debug using File IO
     * @param args
     */
    public static void main(String[] args) {
        // Debug run: lists plugins, uploads a sample jar by relative path, executes and uninstalls
        // it, refreshes, then runs testPlugin with override; shutdown in finally stops the monitor
        // and every container even if a step throws.
        MultiTenantPluginManager pm = new MultiTenantPluginManager();
        FileInputStream in = null;
        try {
            LogUtil.info(MultiTenantPluginManager.class.getName(), " ===Plugin List=== ");
            for (Plugin p : pm.list()) {
                LogUtil.info(MultiTenantPluginManager.class.getName(), " plugin: " + p.getName() + "; " + p.getClass().getName());
            }

            String samplePluginFile = "../wflow-plugins/wflow-plugin-sample/target/wflow-plugin-sample-3.0-SNAPSHOT.jar";
            String samplePlugin = "org.prinevik.plugin.sample.SamplePlugin";

            try {
                LogUtil.info(MultiTenantPluginManager.class.getName(), " ===Install SamplePlugin=== ");
                File file = new File(samplePluginFile);
                in = new FileInputStream(file);
                pm.upload(file.getName(), in);
            } catch (Exception ex) {
                LogUtil.error(MultiTenantPluginManager.class.getName(), ex, "");
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ex) {
                    LogUtil.error(MultiTenantPluginManager.class.getName(), ex, "");
                }
            }
            LogUtil.info(MultiTenantPluginManager.class.getName(), " ===Plugin List after install=== ");
            for (Plugin p : pm.list()) {
                LogUtil.info(MultiTenantPluginManager.class.getName(), " plugin: " + p.getName() + "; " + p.getClass().getName());
            }

            LogUtil.info(MultiTenantPluginManager.class.getName(), " ===Execute SamplePlugin=== ");
            pm.execute(samplePlugin, null);

            LogUtil.info(MultiTenantPluginManager.class.getName(), " ===Uninstall SamplePlugin=== ");
            pm.uninstall(samplePlugin);

            LogUtil.info(MultiTenantPluginManager.class.getName(), " ===New Plugin List after removal=== ");
            for (Plugin p : pm.list()) {
                LogUtil.info(MultiTenantPluginManager.class.getName(), " plugin: " + p.getName() + "; " + p.getClass().getName());
            }

            pm.refresh();
            LogUtil.info(MultiTenantPluginManager.class.getName(), " ===New Plugin List after refresh=== ");
            for (Plugin p : pm.list()) {
                LogUtil.info(MultiTenantPluginManager.class.getName(), " plugin: " + p.getName() + "; " + p.getClass().getName());
            }

            pm.testPlugin(samplePlugin, samplePluginFile, null, true);
        } finally {
            pm.shutdown();
        }
    }

    /**
     * Starts the container for the current profile as soon as the application context is injected,
     * rather than on first plugin use.
     */
    @Override
    public void setApplicationContext(ApplicationContext appContext) throws BeansException {
        super.setApplicationContext(appContext);
        // wake up osgi container
        getOsgiContainer();
    }

}
