package org.prinevik.plugin.sample;

import java.util.Map;

import org.prinevik.plugin.base.Plugin;

/**
 * Sample plugin: greets with the properties it is given.
 */
public class SamplePlugin implements Plugin {

    @Override
    public String getName() {
        return "Sample Plugin";
    }

    @Override
    public Object execute(Map properties) {
        // The map is printed through its toString; a null map prints as null.
        return "Hello from " + getName() + " with properties " + properties;
    }
}
