/*
 * Implements KeyValueStore on one private Android SharedPreferences file named by
 * PREFERENCES_NAME, storing each value as a string under its key. The file is opened once in the
 * constructor, and put, get and flush all work on it.
 */
package com.pritavex.sdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

class SharedPrefsStore implements KeyValueStore {

    static final String PREFERENCES_NAME = "TUCPPSharedPreferences";
    private final SharedPreferences preferences;

    /**
     * Throws on a null context instead of leaving preferences unset, so every later call has a
     * file to use.
     */
    protected SharedPrefsStore(Context context) {
        if (context != null) {
            preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        } else {
            throw new RuntimeException("TUCPPSharedPreferences requires valid context to initialize.");
        }
    }

    @Override
    public void put(String topLevelKey, String data) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(topLevelKey, data);
        // apply updates the in-memory copy at once and writes to disk asynchronously, so a
        // following get already sees the value.
        editor.apply();
    }

    @Override
    public String get(String topLevelKey) {
        // A missing key returns "", so an absent key and a stored empty string cannot be told
        // apart.
        return preferences.getString(topLevelKey, "");
    }

    @Override
    public void flush() {
        final SharedPreferences.Editor editor = preferences.edit();
        // clear removes every key in this file, not only those written through put.
        editor.clear();
        editor.apply();
    }

}
