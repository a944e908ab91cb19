/*
 * Switches MultiTenantSecurityManager on and off around intercepted calls, so that security is
 * active while plugin or script code runs and inactive while platform code runs. securityCheck
 * wraps Plugin, DirectoryManager and UserSecurity methods, pluginWebServiceMethods wraps
 * Thread.run, and PluginWebFilterChainMethods wraps the plugin filter chain's doFilter. Each of
 * these three records the state before the call and restores it in a finally block, so nested
 * calls and exceptions leave the caller's state intact. adminProfileMethodCheck rejects
 * HostManager setters and most DynamicDataSourceManager static methods outside the Admin profile.
 */
package org.prinevik.plugin.base;

import java.lang.reflect.Method;

import org.apache.felix.framework.BundleWiringImpl;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.prinevik.commons.util.HostManager;
import org.prinevik.commons.util.MultiTenantSecurityManager;

/**
 * AOP to handle security checks for plugins and other methods used in profile environment.
 * 
 */
@Aspect
public class MultiTenantPluginAspect {

    @Pointcut("execution(* org.prinevik.plugin.base.Plugin+.*(..)) || execution(* org.prinevik.directory.model.service.DirectoryManager+.*(..)) || execution(* org.prinevik.directory.model.service.UserSecurity+.*(..))")
    private void pluginMethods() {
    }

    @Around("pluginMethods()")
    public final Object securityCheck(ProceedingJoinPoint pjp) throws Throwable {
        if (HostManager.isVirtualHostEnabled()) {
            Object result = null;
            
            Object target = pjp.getTarget();
            boolean isOsgi = false;
            boolean beanShell = false;
            if (target != null) {
                ClassLoader classLoader = target.getClass().getClassLoader();
                // A target whose class was loaded by a Felix bundle class loader is treated as
                // plugin code.
                isOsgi = classLoader instanceof BundleWiringImpl.BundleClassLoader;
                // A class whose name contains BeanShell counts only for its executeScript method;
                // any other method on it leaves beanShell false.
                beanShell = target.getClass().getName().contains("BeanShell");
                
                if (beanShell) {
                    MethodSignature signature = (MethodSignature) pjp.getSignature();
                    Method method = signature.getMethod();
                    beanShell = "executeScript".equals(method.getName());
                }
            }
            // Example: an OSGi plugin method called while security is off gets security switched
            // on for the call, and a core DirectoryManager method called while it is on gets it
            // switched off. An OSGi call while security is on, or a core call while it is off,
            // changes nothing.
            boolean secured = isOsgi || beanShell;
            
            boolean isActivated = MultiTenantSecurityManager.isActivated();
            try {
                if (secured && !isActivated) {
                    // enable security if called from plugins/API
                    activate();
                } else if (isActivated && !isOsgi) {
                    // disable security if not called from plugins
                    deactivate();
                }
                
                result = pjp.proceed();
            } finally {
                // Reverses exactly the branch taken before proceed, using the values captured
                // beforehand, so the caller sees its original state even when the call throws.
                if (secured && !isActivated) {
                    deactivate();
                } else if (isActivated && !isOsgi) {
                    activate();
                }
            }
            return result;
        } else {
            return pjp.proceed();
        }
    }
    
    @Pointcut("execution(* java.lang.Thread.run(..))")
    public void pluginThreadCheck() {
    }

    /**
     * Thread bodies run with security active, and it is switched off again afterwards only if this
     * method switched it on. Unlike securityCheck, this does not depend on virtual hosting being
     * enabled.
     */
    @Around("pluginThreadCheck()")
    public final Object pluginWebServiceMethods(ProceedingJoinPoint pjp) throws Throwable {
        Object result = null;
        
        boolean isActivated = MultiTenantSecurityManager.isActivated();
        try {
            if (!isActivated) {
                // enable security if called from plugins/API
                activate();
            }
            result = pjp.proceed();
        } finally {
            if (!isActivated) {
                deactivate();
            }
        }
        return result;
    }
    
    // restricted methods that cannot be run outside of the Admin profile
    @Pointcut("execution(static * org.prinevik.commons.util.HostManager.set*(..)) || "
            + "(execution(static * org.prinevik.commons.util.DynamicDataSourceManager.*(..)) && "
                + "!execution(static * org.prinevik.commons.util.DynamicDataSourceManager.getCurrentProfile(..)) && "
                + "!execution(static * org.prinevik.commons.util.DynamicDataSourceManager.determine*(..)))")
    public void adminProfileMethods() {
    }

    /**
     * getCurrentProfile and determine* are left out of the pointcut, so those methods stay
     * callable from any profile.
     */
    @Around("adminProfileMethods()")
    public final Object adminProfileMethodCheck(ProceedingJoinPoint pjp) throws Throwable {
        if (HostManager.isVirtualHostEnabled()) {
            boolean isActive = MultiTenantSecurityManager.checkRestrictedClassesWhitelist();
            Class clazz = pjp.getSignature().getDeclaringType();

            // The call is refused only when the whitelist check reports active and the current
            // profile is not Admin; in every other case it proceeds.
            if (isActive && !MultiTenantSecurityManager.isAdminProfile()) {
                // do not allow to modify connectionDataSource of other profile
                throw new SecurityException("No permission to access " + clazz.getName());
            }
        }

        return pjp.proceed();
    }
    
    @Pointcut("execution(* org.prinevik.apps.app.web.PluginWebFilterChain.VirtualFilterChain.doFilter(..))")
    public void PluginWebFilterChainCheck() {
    }

    @Around("PluginWebFilterChainCheck()")
    public final void PluginWebFilterChainMethods(ProceedingJoinPoint pjp) throws Throwable {

        // Filters contributed by plugins run with security off. If security was already inactive
        // it is left that way and is not turned on afterwards.
        boolean isActivated = MultiTenantSecurityManager.isActivated();
        try {
            if (isActivated) {
                // if activated, disable and restore later
                deactivate();
            }
            pjp.proceed();
        } finally {
            if (isActivated) {
                activate();
            }
        }
    }

    private void activate() {
        MultiTenantSecurityManager.activate();
    }

    private void deactivate() {
        MultiTenantSecurityManager.deactivate();
    }
    
    /**
     * Throws NoAspectBoundException with the stored initialization failure when no instance
     * exists.
     */
    public static MultiTenantPluginAspect aspectOf() {
        if (ajc$perSingletonInstance == null) {
            throw new NoAspectBoundException("org.prinevik.plugin.base.MultiTenantPluginAspect", initFailureCause);
        }
        return ajc$perSingletonInstance;
    }
    
    public static boolean hasAspect() {
        return ajc$perSingletonInstance != null;
    }
    
    /**
     * Set only if creating the singleton threw; aspectOf passes it along as the cause.
     */
    private static Throwable initFailureCause;
    public static MultiTenantPluginAspect ajc$perSingletonInstance;
    
    static {
        try {
            ajc$perSingletonInstance = new MultiTenantPluginAspect();
        } catch (Throwable e) {
            initFailureCause = e;
        }

    }

}
