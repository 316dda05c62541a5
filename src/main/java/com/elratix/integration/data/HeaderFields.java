package com.elratix.integration.data;

public enum HeaderFields {
    EVENTCATEGORY, ORIGINATOR_ID, ORIGINATOR_RAW_DATA, PROCESSING_STATE, LAST_EXCEPTION, SOURCE_DESCRIPTION, FEED_CLIENT, ENCODING;

    /**
     * The header field of that name, or null for an unknown name.
     */
    public static HeaderFields headerFieldsToString(String name) {
        for (HeaderFields field : values()) {
            if (field.name().equals(name)) {
                return field;
            }
        }
        return null;
    }
}
