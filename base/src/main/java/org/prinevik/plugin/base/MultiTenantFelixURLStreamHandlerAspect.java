/*
 * Around each openConnection call on Felix's URLHandlersBundleStreamHandler, this aspect repoints
 * the handler's framework field at the Felix container of the current PluginManager when virtual
 * hosts are enabled, then lets the call proceed. The handler that URL uses for the bundle scheme
 * is found by reading URL's private handler field from a throwaway URL, and it is kept in a static
 * field so that only that shared instance is rewritten. A single aspect instance is created when
 * the class loads and is returned by aspectOf.
 */
package org.prinevik.plugin.base;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLStreamHandler;

import org.apache.felix.framework.Felix;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.prinevik.commons.util.HostManager;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.workflow.util.WorkflowUtil;

/**
 * Aspect to trick Felix into using the correct instance (as a workaround for static URLHandlersBundleStreamHandler) 
 * 
 */
@Aspect
public class MultiTenantFelixURLStreamHandlerAspect {
    
    /**
     * Shared by all calls and stays null until a lookup succeeds, so a failed lookup is retried on
     * the next call.
     */
    private static URLStreamHandler cachedHandler = null;
    
    @Pointcut("execution(* org.apache.felix.framework.URLHandlersBundleStreamHandler.openConnection(..))")
    private void openConnection() {
    }
    
    @Around("openConnection()")
    public final Object openConnectionFelix(ProceedingJoinPoint pjp) throws Throwable {
        if (HostManager.isVirtualHostEnabled()) {
            Object handle = pjp.getTarget();
            // Only the handler registered for bundle URLs is changed; any other handler instance
            // passes straight to proceed.
            if (getCachedHandler() != null && handle.equals(getCachedHandler())) {
                try {
                    PluginManager pluginManager = (PluginManager) WorkflowUtil.getApplicationContext().getBean("pluginManager");
                    if (pluginManager != null && pluginManager.getOsgiContainer() != null) {
                        Felix felix = pluginManager.getOsgiContainer();
                        
                        // Setting m_framework by reflection makes the following proceed resolve
                        // bundle URLs against the current container, and the new value is not put
                        // back afterwards.
                        Field felixField = handle.getClass().getDeclaredField("m_framework");
                        felixField.setAccessible(true);
                        felixField.set(handle, felix);
                    }
                } catch (Exception e) {
                    // A missing bean, field or access right is only logged at debug level, and the
                    // original call still proceeds.
                    LogUtil.debug(MultiTenantFelixURLStreamHandlerAspect.class.getName(), e.getLocalizedMessage());
                }
            }
        }  

        return pjp.proceed();
    }
    
    private URLStreamHandler getCachedHandler() {
        if (cachedHandler == null) {
            try {
                // Building a bundle URL makes URL look up the handler for that scheme; if none is
                // registered the constructor throws, the catch swallows it and the cache stays
                // null.
                URL dummy = new URL("bundle://dummy");
                Field handlerField = URL.class.getDeclaredField("handler");
                handlerField.setAccessible(true);
                cachedHandler = (URLStreamHandler) handlerField.get(dummy);
            } catch (Exception e) {}
        }
        return cachedHandler;
    }
    
    /**
     * Throws NoAspectBoundException carrying the recorded failure if the static initializer could
     * not create the instance.
     */
    public static MultiTenantFelixURLStreamHandlerAspect aspectOf() {
        if (ajc$perSingletonInstance == null) {
            throw new NoAspectBoundException("org.prinevik.plugin.base.MultiTenantFelixURLStreamHandlerAspect", initFailureCause);
        }
        return ajc$perSingletonInstance;
    }
    
    public static boolean hasAspect() {
        return ajc$perSingletonInstance != null;
    }
    
    private static Throwable initFailureCause;
    public static MultiTenantFelixURLStreamHandlerAspect ajc$perSingletonInstance;
    
    static {
        try {
            ajc$perSingletonInstance = new MultiTenantFelixURLStreamHandlerAspect();
        } catch (Throwable e) {
            initFailureCause = e;
        }

    }

}
