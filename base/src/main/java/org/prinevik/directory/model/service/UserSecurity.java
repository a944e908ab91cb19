/*
 * Declared only for MultiTenantPluginAspect's pointcuts: its platform code is not part of this
 * project. Without the type, Spring drops every advice of the aspect.
 */
package org.prinevik.directory.model.service;

/**
 * Subtypes are matched by pluginMethods in the same way as DirectoryManager's subtypes.
 */
public interface UserSecurity {
}
