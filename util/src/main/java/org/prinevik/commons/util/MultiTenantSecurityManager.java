package org.prinevik.commons.util;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FilePermission;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.InvalidPathException;
import java.security.Permission;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.felix.framework.BundleWiringImpl;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Installs itself as the JVM security manager and wraps whatever manager was installed before it.
 * Per-tenant file, exec and exit checks apply only while the current thread is marked active and
 * virtual hosts are enabled; everything else goes to the wrapped delegate.
 */
public class MultiTenantSecurityManager extends SecurityManager implements ApplicationContextAware {
    public static final String ADMIN_PROFILE_KEY = "adminProfile";
    private SecurityManager fSecurityManager = null;
    /**
     * Per-thread "active" flag. Because it is inheritable, threads created while it is set start
     * out active as well.
     */
    private static final ThreadLocal active = new InheritableThreadLocal();

    // Whitelist of stack trace entries exempt from the file permission checks.
    // An entry matches either a class name (package + class) or a class method (package + class + method)
    // found in the current stack trace before any frame of a class not loadable from here.
    private static final String[] WHITELIST_FILE_PERMISSIONS = {
        "java.lang.Class",
        "java.security.AccessController.doPrivileged",
        "javax.wsdl.factory.WSDLFactory",
        "org.prinevik.commons.util.LogUtil",
        "org.prinevik.commons.util.DynamicDataSourceManager",
        "org.prinevik.commons.util.MultiTenantDataSource",
        "org.prinevik.commons.util.MultiTenantTomcatDataSource",
        "org.prinevik.commons.util.MultiTenantJdbcAspect",
        "org.prinevik.commons.util.MultiTenantSecurityManager.isAdminProfile",
        "org.prinevik.commons.util.SetupManager",
        "org.prinevik.apps.app.service.AppPluginUtil",
        "org.prinevik.apps.ext.ConsoleWebPlugin.webService",
        "org.prinevik.apps.license.LicenseManager",
        "org.prinevik.itextrenderer.ITextCustomFontResolver",
        "org.prinevik.plugin.base.MultiTenantPluginManager",
        "org.prinevik.plugin.directory.UserSecurityImpl.webService",
        "org.prinevik.workflow.model.service.WorkflowManagerImpl",
        "org.apache.catalina.loader.WebappClassLoader",
        "org.apache.catalina.loader.WebappClassLoaderBase",
        "org.springframework.transaction.jta.JtaTransactionManager",
        "org.xhtmlrenderer.pdf.ITextRenderer",
        "nl.captcha.servlet.CaptchaServletUtil"
    };
    /**
     * Matched by exact string equality against "class" or "class.method" of each stack frame, so
     * entries need the fully qualified name and cannot use prefixes.
     */
    private static final List<String> filePermissionWhitelistClassMethods = Arrays.asList(WHITELIST_FILE_PERMISSIONS);

    // White list for the restricted classes check
    private static final String[] WHITELIST_RESTRICTED_CLASSES = {
        "org.prinevik.commons.util.DynamicDataSourceManager.getProperty",
        "org.prinevik.commons.util.DynamicDataSourceManager.getProperties",
        "org.prinevik.commons.util.DynamicDataSourceManager.getProfileProperties",
        "org.prinevik.commons.util.DynamicDataSourceManager.getCurrentProfile",
        "org.prinevik.commons.util.MultiTenantDataSource",
        "org.prinevik.commons.util.MultiTenantJdbcAspect",
        "org.prinevik.commons.util.MultiTenantSecurityManager.isAdminProfile",
        "org.prinevik.commons.spring.model.AbstractSpringDao",
        "org.prinevik.commons.spring.web.ParameterizedAnnotationMethodHandlerAdapter$ParameterizedPathServletRequest",
        "org.prinevik.apps.app.dao.AbstractVersionedObjectDao",
        "org.prinevik.apps.app.dao.AbstractAppVersionedObjectDao",
        "org.prinevik.commons.util.HostManager.initHost",
        "org.prinevik.apps.app.web.LocalLocaleResolver",
        "org.prinevik.apps.form.dao.FormDataDaoImpl",
        "org.prinevik.apps.license.LicenseManager",
        "org.prinevik.apps.license.LicenseGeneratorTool",
        "org.prinevik.plugin.base.MultiTenantPluginManager",
        "org.prinevik.plugin.directory.UserSecurityImpl",
        "org.prinevik.workflow.model.service.WorkflowManagerImpl",
        "org.prinevik.commons.util.PluginThread.setProfile",
    };
    /**
     * Same exact-match rule as the file whitelist. A class entry exempts every method of that
     * class, while a method entry exempts only that method.
     */
    private static final List<String> restrictedClassWhiteListClassMethods = Arrays.asList(WHITELIST_RESTRICTED_CLASSES);

    // White list of callers allowed to activate and deactivate the security manager
    private static final String[] WHITELIST_SECURITY_MANAGER = {
        "org.prinevik.plugin.base.MultiTenantPluginAspect",
        "org.prinevik.commons.util.TestMultiTenantSecurityManager",
        "org.prinevik.apps.form.service.FormServiceImpl",
        "org.prinevik.apps.userview.service.UserviewService",
        "org.prinevik.commons.util.PluginThread.runAdvice",
        "javax.el.BeanELResolver"
    };
    /**
     * Only these callers can switch the per-thread flag. Calls from anywhere else to activate or
     * deactivate have no effect.
     */
    private static final List<String> securityManagerClassMethods = Arrays.asList(WHITELIST_SECURITY_MANAGER);

    /**
     * The classes named in the three whitelists (the class part of each entry). Stack frames are
     * matched by class name, so a plugin must not carry its own class of one of these names.
     */
    public static final Set<String> SET_TRUSTED_CLASSES;

    static {
        Set<String> classes = new HashSet<String>();
        for (String[] whitelist : new String[][] {WHITELIST_FILE_PERMISSIONS, WHITELIST_RESTRICTED_CLASSES, WHITELIST_SECURITY_MANAGER}) {
            for (String entry : whitelist) {
                // an entry ending in a lower case name is class.method
                int dot = entry.lastIndexOf('.');
                classes.add(Character.isLowerCase(entry.charAt(dot + 1)) ? entry.substring(0, dot) : entry);
            }
        }
        SET_TRUSTED_CLASSES = Collections.unmodifiableSet(classes);
    }

    private static final Field target;

    static {
        Field f = null;
        try {
            // Thread keeps its Runnable in a private field, so it is read by reflection. If the
            // field does not exist, target stays null and getTarget will fail with a
            // NullPointerException instead of returning null.
            f = Thread.class.getDeclaredField("target");
            f.setAccessible(true);
        } catch (NoSuchFieldException e) {
            // ignore
        }
        target = f;
    }

    /**
     * Returns the Runnable a thread was built with, or null if the field cannot be read or the
     * thread had none.
     */
    private static Runnable getTarget(Thread t) {
        try {
            return (Runnable) target.get(t);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /**
     * Constructor. Keeps the currently installed security manager as delegate.
     */
    public MultiTenantSecurityManager() {
        // keeps pointer and delegates all calls except setSecurityManager
        fSecurityManager = System.getSecurityManager();
    }

    // this method is called from spring after construction
    @Override
    public void setApplicationContext(ApplicationContext ac) throws BeansException {
        try {
            // If the current security manager refuses to be replaced, this instance is never
            // consulted, which is logged as an error.
            System.setSecurityManager(this);
            LogUtil.info(getClass().getName(), "MultiTenantSecurityManager initialized");
        } catch (SecurityException ex) {
            LogUtil.error(getClass().getName(), ex, "MultiTenantSecurityManager not installed: profiles are not confined");
        }
    }

    public static boolean isActivated() {
        // True only when this thread, or the thread it was created from, set the flag. Unset or
        // null counts as inactive.
        return active != null && Boolean.TRUE.equals(active.get());
    }

    public static void activate() {
        // With virtual hosts disabled the flag never changes, so none of the tenant checks can
        // apply.
        if (!HostManager.isVirtualHostEnabled()) {
            return;
        }

        // The check is false when a whitelisted caller is on the stack:
        // only a whitelisted caller may activate the security manager
        if (!checkSecurityManagerWhiteList()) {
            active.set(Boolean.TRUE);
        }
    }

    public static void deactivate() {
        if (!HostManager.isVirtualHostEnabled()) {
            return;
        }

        // only a whitelisted caller may deactivate the security manager
        if (!checkSecurityManagerWhiteList()) {
            active.set(null);
        }
    }

    private static boolean checkSecurityManagerWhiteList() {
        return checkAgainstWhitelist(securityManagerClassMethods);
    }

    /**
     * Returns true when the restricted check should be enforced, meaning the thread is active and
     * no whitelisted frame is on the stack. It returns false when the thread is inactive.
     */
    public static boolean checkRestrictedClassesWhitelist() {
        boolean isActive = active != null && Boolean.TRUE.equals(active.get());
        if (isActive && HostManager.isVirtualHostEnabled()) {
            isActive = checkAgainstWhitelist(restrictedClassWhiteListClassMethods);
        }
        return isActive;
    }

    /**
     * Returns true when tenant file rules should be enforced. A whitelisted frame, including
     * doPrivileged, exempts the call unless a class not loadable from here runs above it.
     */
    public static boolean checkFilePermissionWhitelist() {
        boolean isActive = active != null && Boolean.TRUE.equals(active.get());
        if (isActive && HostManager.isVirtualHostEnabled()) {
            boolean isInternalCall = false;
            for (StackTraceElement elem : Thread.currentThread().getStackTrace()) {
                String className = elem.getClassName();
                String methodName = elem.getMethodName();
                String classMethod = className + "." + methodName;
                if (filePermissionWhitelistClassMethods.contains(className) || filePermissionWhitelistClassMethods.contains(classMethod)) {
                    isInternalCall = true;
                    break;
                }
                try {
                    Class.forName(className);
                } catch (ClassNotFoundException ex) {
                    // class not loadable from here (a plugin's): whitelisted frames further down,
                    // such as the doPrivileged it runs in, do not exempt it
                    break;
                }
            }
            return !isInternalCall;
        } else {
            return isActive;
        }
    }

    /**
     * Checks the current stack trace against a white list.
     *
     * @param whitelist class names or class methods to look for
     * @return false if a whitelisted class or method is found in the stack trace, true otherwise
     */
    private static boolean checkAgainstWhitelist(List whitelist) {
        // Starts from "enforce" and flips to false only on a whitelist match. Hitting a BeanShell
        // frame or a class this loader cannot see keeps enforcement on.
        boolean isActive = true;

        int count = 0;
        for (StackTraceElement elem : Thread.currentThread().getStackTrace()) {
            String className = elem.getClassName();
            String methodName = elem.getMethodName();
            String classMethod = className + "." + methodName;
            if (whitelist.contains(className) || whitelist.contains(classMethod)) {
                // if whitelisted, this is an internal call, set active to false, stop looking through the stacktrace
                isActive = false;
                break;
            } else if ("bsh.Interpreter".equals(className)) {
                // if beanshell, stop looking through the stacktrace
                break;
            }
            // skip the first few entries in the stack; after those every class must be loadable from here
            if (count >= 3) {
                try {
                    Class.forName(className);
                } catch (ClassNotFoundException ex) {
                    // class not loadable from here, treat as not internal
                    return isActive;
                }
            }
            count++;
        }
        return isActive;
    }

    /**
     * Checks whether the file argument is outside the Profile's base directory.
     * Also performs a check with existing security manager if available.
     *
     * @param file file string
     * @param action file action
     * @throws SecurityException throws security exception if check fails
     */
    protected final boolean checkFilePermission(String file, String action) {
        // The literal string "null" is passed through unchecked, the same as a real null.
        if (file == null || "null".equals(file)) {
            return true;
        }

        // Admin profiles bypass the base-directory restriction but not the delegate's
        // FilePermission check.
        if (isAdminProfile()) {
            return true;
        }

        boolean hasPermission = false;
        String basePath = SetupManager.getBaseDirectory();
        // Both paths are normalized and then compared ancestor by ancestor. For example, with base
        // /opt/app, the path /opt/app/x/../y.txt becomes /opt/app/y.txt and its parent matches.
        // /opt/appx/y.txt walks /opt/appx, /opt, / without a match and is rejected. Relative paths
        // are not resolved against the working directory.
        File baseDir = normalize(new File(basePath));
        File dir = normalize(new File(file));
        while (dir != null) {
            if (baseDir.equals(dir)) {
                hasPermission = true;
                break;
            }
            dir = dir.getParentFile();
        }
        if (!hasPermission) {
            throw new SecurityException("File '" + file + "' not within profile base directory");
        }
        FilePermission perm = new FilePermission(file, action);
        // Runs only after the directory test passes. It goes through the overridden
        // checkPermission, so the delegate, if there is one, gets the final say.
        checkPermission(perm);

        return hasPermission;
    }

    // Removes "." and ".." segments so a path cannot climb out of the base directory
    private static File normalize(File file) {
        try {
            // Paths the file system cannot parse are compared unnormalized instead of failing the
            // check.
            return file.toPath().normalize().toFile();
        } catch (InvalidPathException e) {
            return file;
        }
    }

    @Override
    public final void checkExec(String cmd) {
        // In tenant mode non-admin profiles may never exec. Admin profiles in tenant mode skip the
        // delegate entirely.
        if (checkFilePermissionWhitelist()) {
            if (!isAdminProfile()) {
                throw new SecurityException("Exec not allowed in multi-tenancy: " + cmd);
            }
        } else if (fSecurityManager != null) {
            fSecurityManager.checkExec(cmd);
        }
    }

    @Override
    public final void checkExit(int status) {
        // Exit is refused for every tenant-mode caller, admin or not. Outside tenant mode no check
        // is made at all, because exit is not delegated.
        if (checkFilePermissionWhitelist()) {
            throw new SecurityException("Exit not allowed in multi-tenancy: " + status);
        }
    }

    @Override
    public final void checkRead(String file) {
        // In tenant mode the delegate's checkRead is skipped; only checkFilePermission runs. The
        // same split applies to write and delete.
        if (checkFilePermissionWhitelist()) {
            checkFilePermission(file, "read");
        } else if (fSecurityManager != null) {
            fSecurityManager.checkRead(file);
        }
    }

    @Override
    public final void checkWrite(String file) {
        if (checkFilePermissionWhitelist()) {
            checkFilePermission(file, "write");
        } else if (fSecurityManager != null) {
            fSecurityManager.checkWrite(file);
        }
    }

    @Override
    public final void checkDelete(String file) {
        if (checkFilePermissionWhitelist()) {
            checkFilePermission(file, "delete");
        } else if (fSecurityManager != null) {
            fSecurityManager.checkDelete(file);
        }
    }

    //
    // All other methods are forwarded to the delegate security manager
    //
    @Override
    public final void checkPermission(Permission perm) {
        // Blocks replacing this manager even when there is no delegate. This check runs before
        // delegation, so the delegate cannot allow it.
        if (perm.getName().equals("setSecurityManager")) {
            throw new SecurityException("You shall have no other security manager but me!");
        }
        if (fSecurityManager != null) {
            fSecurityManager.checkPermission(perm);
        }
    }

    @Override
    public final ThreadGroup getThreadGroup() {
        return (fSecurityManager == null)
                ? null
                : fSecurityManager.getThreadGroup();
    }

    @Override
    public final Object getSecurityContext() {
        return (fSecurityManager == null)
                ? null
                : fSecurityManager.getSecurityContext();
    }

    @Override
    public final void checkWrite(FileDescriptor fd) {
        if (fSecurityManager != null) {
            fSecurityManager.checkWrite(fd);
        }
    }

    @Override
    public final boolean checkTopLevelWindow(Object window) {
        return (fSecurityManager == null)
                ? true
                : fSecurityManager.checkTopLevelWindow(window);
    }

    @Override
    public final void checkSystemClipboardAccess() {
        if (fSecurityManager != null) {
            fSecurityManager.checkSystemClipboardAccess();
        }
    }

    @Override
    public final void checkSetFactory() {
        if (fSecurityManager != null) {
            fSecurityManager.checkSetFactory();
        }
    }

    @Override
    public final void checkSecurityAccess(String target) {
        if (fSecurityManager != null) {
            fSecurityManager.checkSecurityAccess(target);
        }
    }

    @Override
    public final void checkRead(String file, Object context) {
        if (fSecurityManager != null) {
            fSecurityManager.checkRead(file, context);
        }
    }

    @Override
    public final void checkRead(FileDescriptor fd) {
        if (fSecurityManager != null) {
            fSecurityManager.checkRead(fd);
        }
    }

    @Override
    public final void checkPropertyAccess(String key) {
        if (fSecurityManager != null) {
            fSecurityManager.checkPropertyAccess(key);
        }
    }

    @Override
    public final void checkPropertiesAccess() {
        if (fSecurityManager != null) {
            fSecurityManager.checkPropertiesAccess();
        }
    }

    @Override
    public final void checkPrintJobAccess() {
        if (fSecurityManager != null) {
            fSecurityManager.checkPrintJobAccess();
        }
    }

    @Override
    public final void checkPermission(Permission perm, Object context) {
        if (fSecurityManager != null) {
            fSecurityManager.checkPermission(perm, context);
        }
    }

    @Override
    public final void checkPackageDefinition(String pkg) {
        if (fSecurityManager != null) {
            fSecurityManager.checkPackageDefinition(pkg);
        }
    }

    @Override
    public final void checkPackageAccess(String pkg) {
        if (fSecurityManager != null) {
            fSecurityManager.checkPackageAccess(pkg);
        }
    }

    @Override
    public final void checkMulticast(InetAddress maddr) {
        if (fSecurityManager != null) {
            fSecurityManager.checkMulticast(maddr);
        }
    }

    @Override
    public final void checkMemberAccess(Class<?> clazz, int which) {
        if (fSecurityManager != null) {
            fSecurityManager.checkMemberAccess(clazz, which);
        }
    }

    @Override
    public final void checkListen(int port) {
        if (fSecurityManager != null) {
            fSecurityManager.checkListen(port);
        }
    }

    @Override
    public final void checkLink(String lib) {
        if (fSecurityManager != null) {
            fSecurityManager.checkLink(lib);
        }
    }

    @Override
    public final void checkCreateClassLoader() {
        if (fSecurityManager != null) {
            fSecurityManager.checkCreateClassLoader();
        }
    }

    @Override
    public final void checkConnect(String host, int port, Object context) {
        if (fSecurityManager != null) {
            fSecurityManager.checkConnect(host, port, context);
        }
    }

    @Override
    public final void checkConnect(String host, int port) {
        if (fSecurityManager != null) {
            fSecurityManager.checkConnect(host, port);
        }
    }

    @Override
    public final void checkAwtEventQueueAccess() {
        if (fSecurityManager != null) {
            fSecurityManager.checkAwtEventQueueAccess();
        }
    }

    @Override
    public final void checkAccess(ThreadGroup g) {
        if (fSecurityManager != null) {
            fSecurityManager.checkAccess(g);
        }
    }

    @Override
    public final void checkAccess(Thread t) {
        // Thread access is checked on every call, whether or not this thread is active.
        if (HostManager.isVirtualHostEnabled()) {
            // OSGI plugins may only run their runnables through a PluginThread
            final Runnable r = getTarget(t);
            if (r != null && !(t instanceof PluginThread)) {
                final ClassLoader classLoader = r.getClass().getClassLoader();
                // A Runnable loaded by an OSGi bundle class loader may run only inside a
                // PluginThread, which carries the creator's profile.
                boolean isOsgi = classLoader instanceof BundleWiringImpl.BundleClassLoaderJava5;
                if (isOsgi) {
                    throw new SecurityException("OSGI plugin not allowed to start a thread");
                }
            }
        }
        if (fSecurityManager != null) {
            fSecurityManager.checkAccess(t);
        }

    }

    @Override
    public final void checkAccept(String host, int port) {
        if (fSecurityManager != null) {
            fSecurityManager.checkAccept(host, port);
        }
    }

    public static final boolean isAdminProfile() {
        boolean isAdminProfile = false;
        Properties props = DynamicDataSourceManager.getProfileProperties();
        // The value may list several profiles separated by commas or spaces. For example, "a, b"
        // splits into "a", "" and "b", so "a" and "b" match.
        String adminProfileValue = props.getProperty(ADMIN_PROFILE_KEY);
        if (adminProfileValue != null && !adminProfileValue.isEmpty()) {
            String currentProfile = DynamicDataSourceManager.getCurrentProfile();
            if (!adminProfileValue.contains(",") && !adminProfileValue.contains(" ")) {
                // A single value must match exactly. A null current profile never matches.
                isAdminProfile = currentProfile != null && currentProfile.equals(adminProfileValue);
            } else {
                isAdminProfile = Arrays.asList(adminProfileValue.split(",| ")).contains(currentProfile);
            }
        }
        return isAdminProfile;
    }
}
