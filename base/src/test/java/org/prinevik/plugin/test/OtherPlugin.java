package org.prinevik.plugin.test;

/**
 * A second plugin class, so two test bundles in one container can be told apart by class name.
 */
public class OtherPlugin extends TestPlugin {
}
