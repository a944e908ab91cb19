/*
 * Holds one property name and its value as a plain bean. Both start null and are set and read only
 * through the accessors.
 */
package org.prinevik.commons.spring.model;

/**
 * A setting: a property and its value.
 */
public class Setting {

    private String property;
    private String value;

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
