package com.elratix.integration.data.customFields;

/**
 * One custom field of the configuration: its name, the event field it is filled from, and its type.
 */
public class ConfigNode {

    private String name;

    private String fieldMapping;

    private String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFieldMapping() {
        return fieldMapping;
    }

    public void setFieldMapping(String fieldMapping) {
        this.fieldMapping = fieldMapping;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "ConfigNode [name=" + name + ", fieldMapping=" + fieldMapping + ", type=" + type + "]";
    }
}
