package com.belmenia.sdk;

/**
 * Names where a custom event comes from. Apps may create or extend it with a name of their own.
 */
public class EventSource {

    public static final EventSource SOURCE_CARNIVAL = new EventSource("carnival");

    private final String name;

    public EventSource(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
