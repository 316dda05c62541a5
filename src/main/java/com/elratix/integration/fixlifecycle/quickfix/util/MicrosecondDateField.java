/*
 * Holds a ZonedDateTime as a QuickFIX field value under a given tag, with typed get, set and
 * equality helpers over the base field's stored object.
 */
package com.elratix.integration.fixlifecycle.quickfix.util;

import java.time.ZonedDateTime;

import quickfix.Field;

public class MicrosecondDateField extends Field<ZonedDateTime> {

    /**
     * Without a value, the field starts at the current time.
     */
    protected MicrosecondDateField(int field) {
        super(field, ZonedDateTime.now());
    }

    protected MicrosecondDateField(int field, ZonedDateTime value) {
        super(field, value);
    }

    public void setValue(ZonedDateTime value) {
        setObject(value);
    }

    public ZonedDateTime getValue() {
        return (ZonedDateTime)getObject();
    }

    public boolean valueEquals(ZonedDateTime value) {
        return getValue().equals(value);
    }
}
