/*
 * Declared only for MultiTenantPluginAspect's pointcuts: its platform code is not part of this
 * project. Without the type, Spring drops every advice of the aspect.
 */
package org.prinevik.apps.app.web;

public class PluginWebFilterChain {

    /**
     * MultiTenantPluginAspect's filter chain pointcut names this nested class, so the nested name
     * has to stay as it is.
     */
    public static class VirtualFilterChain {
    }
}
