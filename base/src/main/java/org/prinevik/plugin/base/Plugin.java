package org.prinevik.plugin.base;

import java.util.Map;

/**
 * A plugin, registered by its bundle as an OSGi service under this interface's name.
 */
public interface Plugin {

    /**
     * Plugins are looked up by class name, not by this name.
     */
    String getName();

    /**
     * Properties may be null; the manager passes them on unchanged.
     */
    Object execute(Map properties);
}
