package com.elratix.integration.data;

public enum EventType {
    DATA_EVENT, CONTROL_EVENT;

    /**
     * The event type of that name, or null for an unknown name.
     */
    public static EventType stringToEventType(String name) {
        for (EventType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
