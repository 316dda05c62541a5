package com.elratix.integration.data.customFields;

public enum DataType {
    SMALL_STRING, MEDIUM_STRING, BOOLEAN, DATE, DOUBLE, INTEGER;

    /**
     * The type of that name, or null for an unknown name.
     */
    public static DataType stringToDataType(String name) {
        for (DataType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
