package com.pritavex.sdk.framework;

/**
 * Generic interface for a KeyValueStore to abstract away any specifics
 * All Keys and Values are expected to be Strings
 */
interface KeyValueStore {
    /**
     * Keys and values are plain Strings; callers convert other types themselves.
     */
    void put(String key, String value);
    String get(String key);
    void flush();
}
